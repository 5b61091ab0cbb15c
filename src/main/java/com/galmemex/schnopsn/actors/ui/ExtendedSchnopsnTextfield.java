package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Stage;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;

/**
 * The text field inside a SchnopsnTextfield.
 */
public class ExtendedSchnopsnTextfield extends CalTextField {

    public ExtendedSchnopsnTextfield(String text, TextFieldStyle style) {
        super(text, style);
    }

    /**
     * Opens the on-screen keyboard for this field.
     */
    public void popup() {
        getOnscreenKeyboard().show(true);
    }

    public void keyboardFocus(Stage stage, ExtendedSchnopsnTextfield field) {
        stage.setKeyboardFocus(field);
    }
}
