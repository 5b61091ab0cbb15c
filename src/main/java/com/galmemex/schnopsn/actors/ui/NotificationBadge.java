/*
 * Draws the badge picture with a centered label on top, sized to the picture, and shows or hides
 * itself based on the text it is given. Touch is disabled, so taps reach the actor underneath
 * instead of the badge.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * Red dot with a count or short text; hidden while the text is empty or "0".
 */
public class NotificationBadge extends SchnopsnActor {
    private final SchnopsnLabel label;

    public NotificationBadge(GameDelegate gameDelegate) {
        super(gameDelegate);
        Image dot = getAssetManager().getImage("png/ui/badge/notification");
        setSize(dot.getWidth(), dot.getHeight());
        label = getAssetManager().getAlignLabel("", Align.center, Globals.F_SMALL);
        label.setSize(getWidth(), getHeight());
        addActor(dot);
        addActor(label);
        setTouchable(Touchable.disabled);
        // Starts with empty text, so a new badge stays hidden until a count is set.
        setText("");
    }

    public void setText(String text) {
        label.setText(text);
        // Null, empty and "0" all hide the badge, so callers can pass an unread count as text
        // without checking it first.
        setVisible(text != null && !text.isEmpty() && !text.equals("0"));
    }
}
