/*
 * An 800 by 1000 Box using Globals.BOX_ROUND, with a cancel control added on construction.
 */
package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.utility.Globals;

public class UserDataSheet extends Box {

    public UserDataSheet(GameDelegate gd) {
        super(gd, 800, 1000, Globals.BOX_ROUND);
        addCancel();
    }
}
