package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Shown while an application to a team is pending: wait for the answer, or withdraw the
 * application (the server's answer, action 590, frees the league box again).
 */
public class TeamExistingRequestBox extends TextButtonBox {
    private Team team;

    public TeamExistingRequestBox(GameDelegate gameDelegate) {
        super(gameDelegate, TranslationManager.translate("teamDenyCancelButton"), TranslationManager.translate("btnOK"));
    }

    public void fadInWithTeam(Team team) {
        this.team = team;
        setBoxText(TranslationManager.translate("titleAppliedTeam"), TranslationManager.translate("teamDenyText", team.getTeamName()));
        fadeIn();
    }

    @Override
    public void onYes() {
        super.onYes();
        MessageManager.getInstance().sendLeaveTeam(team.getId());
    }
}
