package com.galmemex.schnopsn.communication.data;

import java.util.List;

/**
 * The ranking of a tournament: the own line, all lines and the friends' lines. Comes from the
 * hiscore server (FluidDataManager) or, filled by Gson, from the general rank reply
 * (rankingtype "tournamentranks"; keys id, myRank, result, friends).
 */
public class XMPPTournamentRank {
    private long id;
    private XMPPResult myRank;
    private List<XMPPResult> result;
    private List<XMPPResult> friends;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public XMPPResult getMyRank() {
        return myRank;
    }

    public void setMyRank(XMPPResult myRank) {
        this.myRank = myRank;
    }

    public List<XMPPResult> getResult() {
        return result;
    }

    public void setResult(List<XMPPResult> result) {
        this.result = result;
    }

    public List<XMPPResult> getFriends() {
        return friends;
    }

    public void setFriends(List<XMPPResult> friends) {
        this.friends = friends;
    }
}
