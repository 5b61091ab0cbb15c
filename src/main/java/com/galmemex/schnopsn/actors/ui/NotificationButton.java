/*
 * Combines a two-state button, whose pictures are chosen by the type name, with a
 * NotificationBadge. setText goes straight to the badge, which hides itself on empty text or "0".
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;

/**
 * Icon button with a notification badge at its top right (e.g. SUPPORT: unread support messages).
 */
public class NotificationButton extends SchnopsnActor {
    public static final String SUPPORT = "support";

    private final NotificationBadge badge;

    public NotificationButton(GameDelegate gameDelegate, String type) {
        super(gameDelegate);
        // The type picks both pictures; for example, SUPPORT loads png/ui/support_up and
        // png/ui/support_down.
        Button button = getAssetManager().getButton("png/ui/" + type + "_up", "png/ui/" + type + "_down");
        setSize(button.getWidth(), button.getHeight());
        badge = new NotificationBadge(gameDelegate);
        // The badge is centered on the button's top-right corner, so it sticks partly out of the
        // button.
        badge.setPosition(getWidth(), getHeight(), Align.center);
        addActor(button);
        addActor(badge);
    }

    public void setText(String text) {
        badge.setText(text);
    }
}
