/*
 * Declares the callbacks a menu screen offers the boxes and panels it holds. There are getters for
 * the shared dialog boxes, fade calls that show or hide them, and screen changes such as opening a
 * chat, a team profile or a replay. A box keeps a reference to this delegate and calls back
 * through it instead of reaching into the screen.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.Actor;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPUser;

import java.util.LinkedList;

/**
 * What the boxes and panels of a menu screen may ask of the screen (its shared boxes, panels and
 * screen changes). MenuScreenActor implements it.
 */
public interface MenuScreenDelegate {
    Login getLoginDialog();

    void startReplayGame(XMPPFinishedBummerl bummerl, XMPPUser match, long replayId);

    void showTeamProfile(Team team);

    void inviteEmail();

    TournamentInfo getTournamentInfo();

    WaitBox getWaitBox();

    YesBox getYesBox();

    YesNoBox getYesNoBox();

    /**
     * The loading box is typed as a YesBox, so callers get the same text and fade calls as the yes
     * box.
     */
    YesBox getLoadingBox();

    void updateMessageCenter();

    void switchToChat(XMPPUser user);

    LinkedList<Actor> getAllVisibleActors();

    boolean checkFreeCredits(int credits, int stake);

    void fadeInIAP();

    void fadeInLoadingBox();

    void fadeInLigaBox();

    void fadeInFindTeam();

    /**
     * The answer comes back later through the given listener, not as a return value.
     */
    void consentBox(ConsentResultListener listener);

    void fadeInAchievement(XMPPArchievement achievement, XMPPUser user);

    void fadeOutBoxes();

    void fadeInHiscore(String id);
}
