/*
 * A YesBox whose hooks make image yes and no buttons instead of the OK text button. The
 * placeButtons override creates the no button; it runs from YesBox's constructor, so noButton
 * exists before this constructor's body. onNo answers the current listener's no and always fades
 * out, whatever autoFadeOut is set to, which then shows the next queued message.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;

/**
 * Question box: a YesBox with a no button as well. No (or back, triggerNo) answers the listener's
 * no and shows the next queued message.
 */
public class YesNoBox extends YesBox {

    protected Actor noButton;

    public YesNoBox(GameDelegate gameDelegate) {
        this(gameDelegate, WIDTH, HEIGHT);
    }

    public YesNoBox(GameDelegate gameDelegate, int width, int height) {
        super(gameDelegate, width, height);
    }

    @Override
    protected Actor createYesButton() {
        return getAssetManager().getButton("png/ui/button_yes_up", "png/ui/button_yes_down");
    }

    protected Actor createNoButton() {
        return getAssetManager().getButton("png/ui/button_no_up", "png/ui/button_no_down");
    }

    @Override
    protected void placeButtons() {
        noButton = createNoButton();
        noButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                onNo();
            }
        });
        addActor(noButton);
        // Yes sits at the bottom right and no at the bottom left, each 40 units from the edges.
        yesButton.setPosition(getWidth() - 40, 40, Align.bottomRight);
        noButton.setPosition(40, 40, Align.bottomLeft);
    }

    public void addBoxTextQueueAndFadeIn(String title, String text, InfoBoxListener listener) {
        // The tag is null here, so getTag returns null while this message is shown.
        addBoxTextQueueAndFadeIn(title, text, listener, null);
    }

    /**
     * layoutText false leaves the text where the caller puts it (getBoxText().setPosition).
     */
    public void setBoxText(String title, String text, boolean layoutText) {
        boxText.setText(title, text);
        if (layoutText) {
            boxText.setPosition(getWidthH(), getHeight() - 50, Align.top);
        }
    }

    public void onNo() {
        // As in onYes, the listener is read before fadeOut replaces the current message.
        InfoBoxListener listener = getAnswerListener();
        fadeOut();
        if (listener != null) listener.no();
    }

    public void triggerNo() {
        onNo();
    }
}
