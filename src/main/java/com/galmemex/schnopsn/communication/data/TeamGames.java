/*
 * Parses a team's season games and member results: the constructor walks the games and ranks
 * arrays, builds a TeamGame or XMPPResult per element and appends them in array order to two lists
 * created with the object.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A team's games and member results in a season (message seasongames). JSON keys: team, games,
 * ranks (XMPPResult lines).
 */
public class TeamGames {
    private final Long team;
    private final List<TeamGame> games = new ArrayList<>();
    private final List<XMPPResult> ranks = new ArrayList<>();

    public TeamGames(JSONObject jo) {
        team = jo.optLong("team");
        // A missing array leaves its list empty rather than null, so callers can iterate without a
        // null check.
        JSONArray jg = jo.optJSONArray("games");
        if (jg != null) {
            for (int i = 0; i < jg.length(); i++) {
                games.add(new TeamGame(jg.getJSONObject(i)));
            }
        }
        JSONArray jr = jo.optJSONArray("ranks");
        if (jr != null) {
            for (int i = 0; i < jr.length(); i++) {
                ranks.add(new XMPPResult(jr.getJSONObject(i)));
            }
        }
    }

    public Long getTeam() {
        return team;
    }

    public List<TeamGame> getGames() {
        return games;
    }

    public List<XMPPResult> getRanks() {
        return ranks;
    }
}
