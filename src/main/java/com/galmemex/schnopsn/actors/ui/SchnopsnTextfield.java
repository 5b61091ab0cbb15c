/*
 * Wraps a CalTextField from the asset manager, forwards its typing, enter and click events to an
 * optional SchnopsnTextFieldListener, and follows the on-screen keyboard frame by frame in act.
 * When the field gains stage keyboard focus, act waits until the delegate reports a nonzero
 * keyboard height. It then brings the field to front and, if a move actor was set, animates that
 * actor up so the field sits above the keyboard. When focus or the height goes away, act reports
 * done, puts the actor back and hides the keyboard. The boolean flags and keyboardHeightGotten
 * form the state shared by act and the listeners.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.calanti.androidnativekeyboardinputtest.libgdxModified_1_9_3.CalTextField;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

public class SchnopsnTextfield extends SchnopsnActor {
    private final ExtendedSchnopsnTextfield textField;
    private SchnopsnTextFieldListener schnopsnTextFieldListener;
    /**
     * Static, so one value is shared by every instance: -1 until the first doWithDelay call, then
     * 2 or 0.1, and 0.1 for every call after that.
     */
    static float delay = -1;

    private boolean isFocus;
    private boolean waitForKeyboardHeight;
    private boolean isMoveParent;
    private Actor moveActor;
    private boolean gotKeyboardHeight;
    private final float moveY = 0;
    /**
     * -1 means no resting position has been captured yet; the first lift sets it and
     * resetMoveActor clears it again.
     */
    private float originalY = -1;

    private float pad = 20;
    private boolean isEnterClosePossible = true;
    private boolean isCloseKeyboard = true;
    private boolean isEnter = false;

    /**
     * Height last used to place the field, or 0 when none; act compares new heights against it to
     * spot a keyboard that grows while open.
     */
    private float keyboardHeightGotten = 0;

    public SchnopsnTextfield(GameDelegate delegate, String messageText, String name, Color color) {
        super(delegate);
        waitForKeyboardHeight = false;
        gotKeyboardHeight = false;

        textField = gameDelegate.getAssetManager().getTextField(name, 1, color, gameDelegate.getAndroidTextInputInterface(), gameDelegate.getIOSTextFieldInterface());
        textField.setTextFieldListener(new CalTextField.TextFieldListener() {
            @Override
            public void keyTyped(CalTextField textField, char c) {
                if (schnopsnTextFieldListener != null) schnopsnTextFieldListener.typed();
                // Every key reaches typed first, and enter arrives as either '\r' or '\n'; isEnter
                // stays set until act passes it to done when the session ends.
                if (c == '\r' || c == '\n') {
                    SchnopsnLog.v("ENTER PRESSED");

                    String text = textField.getText();
                    isEnter = true;
                    if (schnopsnTextFieldListener != null) schnopsnTextFieldListener.enter();
                    // With closing disabled, a non-blank entry such as "hi" only clears the field
                    // so the next line can be typed, while a blank entry like "  " still closes
                    // the keyboard.
                    if (isEnterClosePossible || text.trim().length() == 0) {
                        SchnopsnLog.v("Hiding keyboard");
                        getStage().unfocusAll();
                        delegate.hideKeyboard(false);
                    } else {
                        textField.clear();
                    }
                }
            }

            @Override
            public void androidKey() {
                if (schnopsnTextFieldListener != null) schnopsnTextFieldListener.typed();
            }

            @Override
            public void androidEnter() {
                SchnopsnLog.v("androidEnter");
                isEnter = true;
                if (schnopsnTextFieldListener != null) schnopsnTextFieldListener.enter();
                if (!isEnterClosePossible) {
                    textField.clear();
                }
            }
        });

        textField.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (schnopsnTextFieldListener != null) schnopsnTextFieldListener.clicked();
            }
        });

        textField.setMessageText(messageText);

        addActor(textField);

        updateTime = 0.4f;
        isFocus = false;
        isMoveParent = false;
    }

    @Override
    public void act(float delta) {
        super.act(delta);

        // A height of 0 is read as "no keyboard shown", both for starting and for ending a focus
        // session.
        float height = gameDelegate.getKeyboardHeight();

        if (!waitForKeyboardHeight) {
            // Focus has just arrived: start waiting for a height instead of positioning at once,
            // because the keyboard may not be measured yet.
            if (getStage().getKeyboardFocus() == textField && !isFocus) {
                waitForKeyboardHeight = true;
                gotKeyboardHeight = false;
                keyboardHeightGotten = 0;
            }
            //there is no focus but there was one
            if ((getStage().getKeyboardFocus() != textField || height == 0) && isFocus) {
                waitForKeyboardHeight = false;
                gotKeyboardHeight = false;
                // done gets isEnter so the listener can tell a close by enter from any other
                // dismissal; the flag is then reset for the next session.
                if (schnopsnTextFieldListener != null) schnopsnTextFieldListener.done(isEnter);
                isEnter = false;
                keyboardHeightGotten = 0;


                // Dropping stage focus stops the focus-gained branch above from starting a new
                // wait on the next frame. Focus that went to another field stays with it.
                if (getStage().getKeyboardFocus() == textField) getStage().setKeyboardFocus(null);
                isFocus = false;
                SchnopsnLog.i("hiding keyboard isMoveParent " + isMoveParent + " isCloseKeyboard " + isCloseKeyboard);
                // The move actor goes back only when closing the keyboard is allowed to undo the
                // lift.
                if (isMoveParent && isCloseKeyboard) {
                    resetMoveActor();
                }
                gameDelegate.hideKeyboard(true);
            }
        }

        //Wait until the keyboard reports a height
        if (waitForKeyboardHeight) {
            // The wait ends on the first nonzero height, and gotKeyboardHeight makes the
            // positioning below run in this same frame.
            if (height != 0) {
                waitForKeyboardHeight = false;
                gotKeyboardHeight = true;
            }
        }

        //The keyboard height grew while it was already open
        if (height > 0) {
            // Re-positions only on growth to a height below Globals.HEIGHT after an earlier height
            // was stored, e.g. 600 then 700; a shrinking height triggers nothing here.
            if (keyboardHeightGotten > 0 && height > keyboardHeightGotten && height < Globals.HEIGHT) {
                SchnopsnLog.i("Keyboard height increased from " + keyboardHeightGotten + " to " + height);
                gotKeyboardHeight = true;
            }
        }

        if (gotKeyboardHeight) {
            isFocus = true;
            SchnopsnLog.i("gotKeyboardHeight " + height);
            // One-shot trigger: cleared at once, so positioning runs once per new height rather
            // than every frame.
            gotKeyboardHeight = false;
            keyboardHeightGotten = height;

            toFront();

            if (isMoveParent) {
                // Captured only on the first lift, so a later lift after the keyboard grew keeps
                // the actor's true resting y.
                if (originalY == -1) {
                    originalY = moveActor.getY();
                    SchnopsnLog.v("OriginalY set to " + originalY);
                }
                Vector2 vector;

                // Turns the screen point Globals.HEIGHT - height into stage coordinates, subtracts
                // the field's offset from the move actor's origin, and maps the result into the
                // parent's space. Example: a line at stage y 800 with the field 150 above the
                // actor's origin gives a target y of 650.
                vector = getStage().screenToStageCoordinates(new Vector2(0, Globals.HEIGHT - height));
                vector = vector.sub(textField.localToStageCoordinates(new Vector2(0, 0)).sub(moveActor.localToStageCoordinates(new Vector2(0, 0))));
                vector = moveActor.getParent().stageToLocalCoordinates(vector);

                // Moves only upward; if the field already clears the keyboard, the actor stays
                // where it is.
                if (vector.y > originalY) {
                    moveActor.addAction(Actions.moveTo(moveActor.getX(), vector.y, 0.15f, Interpolation.fade));
                }
            }
        }
    }

    /**
     * Animates back to the captured y and marks it uncaptured, so the next lift records the
     * position afresh.
     */
    public void resetMoveActor() {
        SchnopsnLog.v("resetMoveActor to OriginalY " + originalY);
        moveActor.addAction(Actions.moveTo(moveActor.getX(), originalY, 0.15f, Interpolation.fade));
        originalY = -1;
    }


    public void setInitText(String text) {
        textField.setMessageText(text);
    }

    public CalTextField.TextFieldStyle getStyle() {
        return textField.getStyle();
    }

    /**
     * Runs r after a pause that is 2 seconds (0.1 on iOS) the first time any instance calls it,
     * and 0.1 seconds after that.
     */
    private void doWithDelay(RunAction r) {
        if (delay == -1) {
            if (Globals.isIOS()) delay = 0.1f;
            else delay = 2;
        } else {
            delay = 0.1f;
        }
        addAction(Actions.sequence(Actions.delay(delay), r));
    }

    /**
     * Focus is set on the stage before popup so the next act can start the keyboard-height wait.
     */
    public void popupKeyboard() {
        keyboardFocus(getStage());
        textField.popup();
    }


    public boolean isEmptyText() {
        String s = textField.getText();
        return textField.getText().equals("");
    }

    /**
     * Dropping focus here lets the next act end an active session and call done.
     */
    public void reset() {
        textField.setText("");
        getStage().setKeyboardFocus(null);
        gameDelegate.hideKeyboard(false);
    }

    public void setSchnopsnTextFieldListener(SchnopsnTextFieldListener schnopsnTextFieldListener) {
        this.schnopsnTextFieldListener = schnopsnTextFieldListener;
    }


    public String getText() {
        return textField.getText();
    }


    public void setText(String text) {
        textField.setText(text);
    }

    public void setLabelText(String text) {
        textField.setMessageText(text);
    }

    @Override
    public void setSize(float width, float height) {
        super.setSize(width, height);
        textField.setSize(width, height);
    }

    public void setMoveActor(Actor moveActor) {
        isMoveParent = true;
        this.moveActor = moveActor;
    }

    public void closeKeyboard() {
        gameDelegate.hideKeyboard(false);
        if (getStage() != null) getStage().setKeyboardFocus(null);
    }

    public void setFocusTraversal(boolean focusTraversal) {
        textField.setFocusTraversal(focusTraversal);
    }

    public void showOnscreenKeyboard(boolean b) {
        textField.getOnscreenKeyboard().show(b);
    }

    public void setAlignment(int alignment) {
        textField.setAlignment(alignment);
    }

    public void setTextFieldFilter(CalTextField.TextFieldFilter tffDecimal) {
        textField.setTextFieldFilter(tffDecimal);
    }

    public void setMaxLength(int length) {
        textField.setMaxLength(length);
    }

    public float getMoveY() {
        return 0;
    }

    public void setPad(float pad) {
        this.pad = pad;
    }

    public void setMessageText(String text) {
        textField.setMessageText(text);
    }

    /**
     * Also copied into the text field's style, so the field's own enter handling follows the same
     * rule.
     */
    public void setEnterClosePossible(boolean isPossible) {
        isEnterClosePossible = isPossible;
        if (textField != null && textField.getStyle() != null) {
            textField.getStyle().isEnterClosePossible = isPossible;
        }
    }

    public void setCloseKeyboard(boolean isCloseKeyboard) {
        this.isCloseKeyboard = isCloseKeyboard;
    }


    /**
     * True only once a keyboard height has arrived, not as soon as focus is gained.
     */
    public boolean isFocus() {
        return isFocus;
    }

    public void keyboardFocus(Stage stage) {
        textField.keyboardFocus(stage, textField);
    }
}
