// Stand-in for the CalTextField library (a text field for Android's native keyboard): libGDX's TextField plus the members the project calls.
package com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

public class CalTextField extends TextField {

    public CalTextField(String text, TextFieldStyle style) {
        super(text, style);
        setPasswordCharacter('*');
        setOnscreenKeyboard(visible -> Gdx.input.setOnscreenKeyboardVisible(visible, keyboardType()));
    }

    private Input.OnscreenKeyboardType keyboardType() {
        TextFieldStyle style = getStyle();
        return style.isPassword ? Input.OnscreenKeyboardType.Password
                : style.isEmail ? Input.OnscreenKeyboardType.Email : Input.OnscreenKeyboardType.Default;
    }

    @Override
    public TextFieldStyle getStyle() {
        return (TextFieldStyle) super.getStyle();
    }

    public void setTextFieldListener(TextFieldListener listener) {
        super.setTextFieldListener(listener == null ? null : (field, c) -> listener.keyTyped(this, c));
    }

    /** Empties the text (the project calls it for that, not to drop listeners). */
    @Override
    public void clear() {
        setText("");
    }

    /** The style's flags are set after construction, so password mode follows them here. */
    @Override
    public void act(float delta) {
        if (isPasswordMode() != getStyle().isPassword) {
            setPasswordMode(getStyle().isPassword);
        }
        super.act(delta);
    }

    public static class TextFieldStyle extends TextField.TextFieldStyle {
        public boolean isEmail;
        public boolean isSimple;
        public boolean isPassword;
        public boolean isEnterClosePossible = true;
    }

    public interface TextFieldListener {
        void keyTyped(CalTextField textField, char c);

        /** A key from the platform's native keyboard. */
        void androidKey();

        /** Enter on the platform's native keyboard. */
        void androidEnter();
    }

    public interface TextFieldFilter extends TextField.TextFieldFilter {
        class DigitsOnlyFilter extends TextField.TextFieldFilter.DigitsOnlyFilter implements TextFieldFilter {
        }
    }
}
