package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * The result of a finished bummerl (message BummerlResult): the own user after the game, whether
 * the player won, the bummerl points of both sides and the Elo and credit changes.
 * JSON keys: me (user), won, myPoints, opponentPoints, eloChange, creditChange.
 */
public class XMPPBummerlResult {
    private final XMPPUser me;
    private final boolean won;
    private final int myPoints;
    private final int opponentPoints;
    private final long eloChange;
    private final long creditChange;

    public XMPPBummerlResult(JSONObject jo) {
        JSONObject jme = jo.optJSONObject("me");
        me = jme != null ? new XMPPUser(jme) : null;
        won = jo.optBoolean("won");
        myPoints = jo.optInt("myPoints");
        opponentPoints = jo.optInt("opponentPoints");
        eloChange = jo.optLong("eloChange");
        creditChange = jo.optLong("creditChange");
    }

    public XMPPUser getMe() {
        return me;
    }

    public boolean isWon() {
        return won;
    }

    public int getMyPoints() {
        return myPoints;
    }

    public int getOpponentPoints() {
        return opponentPoints;
    }

    public long getEloChange() {
        return eloChange;
    }

    public long getCreditChange() {
        return creditChange;
    }
}
