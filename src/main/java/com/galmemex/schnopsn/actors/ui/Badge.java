/*
 * Each badge is a tinted square image with a short centred label. The type chosen at construction
 * decides, in update, how user data becomes text and colour. update stores the user, so later
 * userUpdated calls can fetch that user's latest data by id, and getStatusText can read its
 * status. onBadgeUpdate is an empty hook that subclasses override to react after each update.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IUserUpdateReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Small tag about a user: CLIENT (the app version the user plays with, "AI" for the computer),
 * GENDER, FLAG (country) or STATUS (online state by colour).
 */
public class Badge extends SchnopsnActor implements IUserUpdateReceiver {
    public static final int CLIENT = 0;
    public static final int GENDER = 1;
    public static final int FLAG = 2;
    public static final int STATUS = 3;
    private static final float SIZE = 80;

    private final int type;
    private final Image image;
    private final SchnopsnLabel label;
    private XMPPUser user;

    public Badge(GameDelegate gameDelegate, int type) {
        super(gameDelegate);
        this.type = type;
        image = getAssetManager().getImage("png/ui/badge/user");
        label = getAssetManager().getAlignLabel("", Align.center, Globals.F_VERY_SMALL_SHADOW);
        addActor(image);
        addActor(label);
        // setSize triggers sizeChanged, which sizes the image and label to match.
        setSize(SIZE, SIZE);
    }

    public Badge(GameDelegate gameDelegate, int type, XMPPUser user) {
        this(gameDelegate, type);
        // update reads fields of the user right away, so this constructor needs a non-null user.
        update(user);
    }

    public void scaleSize(float scale) {
        setSize(SIZE * scale, SIZE * scale);
    }

    @Override
    protected void sizeChanged() {
        image.setSize(getWidth(), getHeight());
        label.setSize(getWidth(), getHeight());
    }

    public void update(XMPPUser user) {
        this.user = user;
        String text;
        Color color;
        if (type == GENDER) {
            String gender = user.getGender() == null ? "" : user.getGender();
            // Only the first letter counts: "Male" and "M" both give "M". Anything else, including
            // an empty or null gender, gives "-".
            text = gender.startsWith("M") ? "M" : gender.startsWith("F") ? "F" : "-";
            color = text.equals("M") ? new Color(0.3f, 0.5f, 0.85f, 1) : text.equals("F") ? new Color(0.85f, 0.4f, 0.6f, 1) : Color.GRAY;
        } else if (type == FLAG) {
            // A null country or "OTHERS" shows "-"; longer codes are cut to three characters, so
            // "AUSTRIA" becomes "AUS".
            String country = user.getCountry() == null || user.getCountry().equals("OTHERS") ? "-" : user.getCountry();
            text = country.length() > 3 ? country.substring(0, 3) : country;
            color = new Color(0.35f, 0.35f, 0.45f, 1);
        } else if (type == STATUS) {
            text = "";
            // Online and busy is yellow, online otherwise is green, and offline or no status is
            // grey.
            color = isOnline() ? (user.getStatus() == XMPPUser.STATUS_BUSY ? Globals.C_YELLOW : Globals.C_GREEN) : Color.GRAY;
        } else {
            // The final else handles CLIENT and also any unknown type value.
            text = user.isHuman() ? "v" + user.getVersion() : "AI";
            color = new Color(0.4f, 0.4f, 0.4f, 1);
        }
        label.setText(text);
        image.setColor(color);
        onBadgeUpdate();
    }

    private boolean isOnline() {
        int status = user.getStatus();
        return status != XMPPUser.STATUS_OFFLINE && status != XMPPUser.STATUS_NONE;
    }

    public String getStatusText() {
        // Empty before any update and for users who are offline or have no status.
        return user != null && isOnline() ? TranslationManager.translate("statusOnline") : "";
    }

    /**
     * Called after each update; a status badge's owner refreshes its text here.
     */
    public void onBadgeUpdate() {
    }

    /**
     * Takes the user's newest data from the message receiver.
     */
    @Override
    public void userUpdated() {
        if (user != null) {
            // If the receiver has no data for this id, the badge redraws with the user it already
            // holds.
            XMPPUser fresh = MessageReceiver.getInstance().getUserInfo(user.getId());
            update(fresh != null ? fresh : user);
        }
    }
}
