/*
 * A CreditButton with the given listener that is updated with the value 200 on construction.
 */
package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;

public class AddEmojiButton extends CreditButton {

    public AddEmojiButton(GameDelegate gd, CreditButtonListener listener) {
        super(gd, listener);
        update(200);
    }
}
