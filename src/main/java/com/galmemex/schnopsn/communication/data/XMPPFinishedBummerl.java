package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

/**
 * A finished bummerl in a user's history, seen from that user: the opponent, the bummerl points,
 * the credit and Elo changes, the tournament (0 for none) and, when recorded, the game history
 * (the action string GameManagerReplay plays back) with the user's side in it (myIndex, 0 or 1).
 * JSON keys: opponent (user object), timestamp (ms), myPoints, oppPoints, creditChange, eloMine,
 * eloChangeMine, gameHist, myIndex, tournamentId.
 */
public class XMPPFinishedBummerl {
    private final XMPPUser opponent;
    private final String date;
    private final String time;
    private final String myPoints;
    private final String oppPoints;
    private final int creditChange;
    private final long eloMine;
    private final long eloChangeMine;
    private final String gameHist;
    private final long myIndex;
    private final long tournamentId;

    public XMPPFinishedBummerl(JSONObject jo) {
        JSONObject jop = jo.optJSONObject("opponent");
        opponent = jop != null ? new XMPPUser(jop) : new XMPPUser();
        Date when = new Date(jo.optLong("timestamp"));
        date = SchnopsnUtils.convertDateWithFormat(when, "dd.MM.yyyy");
        time = SchnopsnUtils.convertDateWithFormat(when, "HH:mm");
        myPoints = jo.optString("myPoints");
        oppPoints = jo.optString("oppPoints");
        creditChange = jo.optInt("creditChange");
        eloMine = jo.optLong("eloMine");
        eloChangeMine = jo.optLong("eloChangeMine");
        gameHist = jo.optString("gameHist", null);
        myIndex = jo.optLong("myIndex");
        tournamentId = jo.optLong("tournamentId");
    }

    public XMPPUser getOpponent() {
        return opponent;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getMyPoints() {
        return myPoints;
    }

    public String getOppPoints() {
        return oppPoints;
    }

    public int getCreditChange() {
        return creditChange;
    }

    public long getEloMine() {
        return eloMine;
    }

    public long getEloChangeMine() {
        return eloChangeMine;
    }

    public String getGameHist() {
        return gameHist;
    }

    public long getMyIndex() {
        return myIndex;
    }

    public long getTournamentId() {
        return tournamentId;
    }
}
