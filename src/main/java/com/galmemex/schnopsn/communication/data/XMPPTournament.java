package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * A tournament as the tournament list sends it. mode: 1 week, 2 day, 3 private, 4 month,
 * 5 toughness. round is the id of the current playing round (sent with match/tournament and
 * matched against NewDeck.tournament). JSON keys: id, name, description, mode, round, cost,
 * joined, playedBummerl, rank, icon, creator (user object, private tournaments), end (ms).
 * A tournament built from a user's past rank is not playable and remembers that rank.
 */
public class XMPPTournament {
    private final long id;
    private final String name;
    private String description;
    private final int mode;
    private long round;
    private long cost;
    private boolean joined;
    private int playedBummerl;
    private String rank;
    private String icon;
    private XMPPUser creator;
    private long lEnd;
    private boolean playable;
    private XMPPTournamentUserRank rankFrom;

    public XMPPTournament(JSONObject jo) {
        id = jo.optLong("id");
        name = jo.optString("name");
        description = jo.optString("description");
        mode = jo.optInt("mode");
        round = jo.optLong("round");
        cost = jo.optLong("cost");
        joined = jo.optBoolean("joined");
        playedBummerl = jo.optInt("playedBummerl");
        rank = jo.optString("rank");
        icon = jo.optString("icon", null);
        JSONObject jc = jo.optJSONObject("creator");
        if (jc != null) {
            creator = new XMPPUser(jc);
        }
        lEnd = jo.optLong("end");
    }

    public XMPPTournament(XMPPTournamentUserRank userRank) {
        id = userRank.getTournamentID();
        name = userRank.tournamentName();
        mode = userRank.getMode();
        rank = userRank.getRank();
        rankFrom = userRank;
    }

    /**
     * Display order of the modes: day, week, month, toughness, private.
     */
    public static int sortOrder(int mode) {
        switch (mode) {
            case 2:
                return 0;
            case 1:
                return 1;
            case 4:
                return 2;
            case 5:
                return 3;
            case 3:
                return 4;
            default:
                return 5;
        }
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public int getMode() {
        return mode;
    }

    public long getRound() {
        return round;
    }

    public long getCost() {
        return cost;
    }

    public boolean isJoined() {
        return joined;
    }

    public int getPlayedBummerl() {
        return playedBummerl;
    }

    public void setPlayedBummerl(long playedBummerl) {
        this.playedBummerl = (int) playedBummerl;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getIcon() {
        return icon;
    }

    public XMPPUser getCreator() {
        return creator;
    }

    public long getlEnd() {
        return lEnd;
    }

    public boolean isPlayable() {
        return playable;
    }

    public void setPlayable(boolean playable) {
        this.playable = playable;
    }

    public XMPPTournamentUserRank getRankFrom() {
        return rankFrom;
    }
}
