package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

/**
 * One bummerl the player played in a tournament, filled by Gson (keys opponentInfo, timestamp in
 * ms, mypoints, otherpoints, end, tscore).
 */
public class XMPPBummerl {
    private XMPPUser opponentInfo;
    private long timestamp;
    private String mypoints;
    private String otherpoints;
    private String end;
    private String tscore;

    public XMPPUser getOpponentInfo() {
        return opponentInfo;
    }

    public String dateDisplay() {
        return SchnopsnUtils.convertDateWithFormat(new Date(timestamp), "dd.MM.yyyy");
    }

    public String timeDisplay() {
        return SchnopsnUtils.convertDateWithFormat(new Date(timestamp), "HH:mm");
    }

    public String getMypoints() {
        return mypoints;
    }

    public String getOtherpoints() {
        return otherpoints;
    }

    public String getEnd() {
        return end;
    }

    public String getTscore() {
        return tscore;
    }
}
