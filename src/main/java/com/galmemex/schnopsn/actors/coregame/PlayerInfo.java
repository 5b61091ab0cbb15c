/*
 * Builds a player panel from a profile image, a name label and a points label, and keeps the point
 * count as an int beside the text it shows. The update methods fill the image and name from the
 * own user, another user or the computer player. setPoints is the one place that writes the count
 * and rewrites its label, and addPoints and resetPoints go through it. The name label's text is
 * also the source for getPlayerName.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.ProfileImage;
import com.galmemex.schnopsn.actors.ui.ProfileImageListener;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * A player at the table: picture, name and the game points of the bummerl (to 7). Online the
 * picture opens the player's profile.
 */
public class PlayerInfo extends SchnopsnActor {

    private final ProfileImage image;
    private final SchnopsnLabel name;
    private final SchnopsnLabel points;
    private int pointNum;

    public PlayerInfo(GameDelegate gameDelegate, ProfileImageListener profileImageListener, boolean online) {
        super(gameDelegate);
        setSize(420, 120);
        image = new ProfileImage(gameDelegate, profileImageListener, 110, "PlayerInfo");
        image.setPosition(0, 5);
        // Only online panels take touches on the image, so offline the profile listener gets no
        // touch from it.
        image.setTouchable(online ? Touchable.enabled : Touchable.disabled);
        addActor(image);
        name = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        name.setSize(290, 60);
        name.setEllipsis(true);
        name.setPosition(125, 60);
        addActor(name);
        points = gameDelegate.getAssetManager().getSmallLabel(Globals.C_VERY_LIGHT);
        points.setSize(290, 50);
        points.setAlignment(Align.left);
        points.setPosition(125, 5);
        addActor(points);
        // Starts the count at 0 so the points label has text from the start.
        setPoints(0);
    }

    public void updatePlayerInfoMe() {
        image.updateMe();
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        // Falls back to the player name from the settings when getMyUser returns null.
        name.setText(me != null ? me.getName() : SchnopsnSettingsData.getInstance().getPlayername());
    }

    public void updatePlayerInfo(XMPPUser user) {
        image.update(user);
        name.setText(user.getName());
    }

    public void updateComputer() {
        image.updateComputer();
        name.setText(SchnopsnSettingsData.getInstance().getAIName());
    }

    /** The computer plays for this player from now on. */
    public void setNameToPlayerAI() {
        String text = getPlayerName();
        // The suffix check keeps repeated calls from appending " (AI)" twice. The name is read
        // back from the label, so it follows whichever update ran last.
        if (!text.endsWith(" (AI)")) name.setText(text + " (AI)");
    }

    public String getPlayerName() {
        return name.getText().toString();
    }

    public int getPointNum() {
        return pointNum;
    }

    public void setPoints(int pointNum) {
        this.pointNum = pointNum;
        points.setText(TranslationManager.translate("txtPoints") + ": " + pointNum);
    }

    public void addPoints(int add) {
        setPoints(pointNum + add);
    }

    public void resetPoints() {
        setPoints(0);
    }
}
