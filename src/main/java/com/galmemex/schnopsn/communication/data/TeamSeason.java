package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A team season (message season, the object under "season"). status is PRESEASON, RUNNING or
 * FINISHED; myLeague is the league of the own team; myRanks are the own team members' results.
 * A short reply leaves out leagues and ranks; they are then kept from the previous object of the
 * same season. JSON keys: id, name, status, start, end (ms), costCredits, allowJoin, allowPlay,
 * prevSeason, leagues, myLeague (league id), myRanks (XMPPResult lines).
 */
public class TeamSeason {
    private final Long id;
    private final String seasonName;
    private final String status;
    private final Date leagueStart;
    private final Date leagueEnd;
    private final float costCredits;
    private final boolean allowJoin;
    private final boolean allowPlay;
    private final Integer prevSeason;
    private List<TeamLeague> leagues = new ArrayList<>();
    private TeamLeague myLeague;
    private List<XMPPResult> myRanks;

    public TeamSeason(JSONObject payload, TeamSeason previous) {
        JSONObject s = payload.getJSONObject("season");
        id = s.optLong("id");
        seasonName = s.optString("name");
        status = s.optString("status");
        leagueStart = new Date(s.optLong("start"));
        leagueEnd = new Date(s.optLong("end"));
        costCredits = (float) s.optDouble("costCredits", 0);
        allowJoin = s.optBoolean("allowJoin");
        allowPlay = s.optBoolean("allowPlay");
        prevSeason = s.has("prevSeason") ? s.optInt("prevSeason") : null;
        boolean keep = previous != null && id.equals(previous.id);
        JSONArray jl = s.optJSONArray("leagues");
        if (jl != null) {
            for (int i = 0; i < jl.length(); i++) {
                leagues.add(new TeamLeague(jl.getJSONObject(i)));
            }
        } else if (keep) {
            leagues = previous.leagues;
        }
        long my = s.optLong("myLeague");
        for (TeamLeague league : leagues) {
            if (league.getId() == my) {
                myLeague = league;
            }
        }
        JSONArray jr = s.optJSONArray("myRanks");
        if (jr != null) {
            myRanks = new ArrayList<>();
            for (int i = 0; i < jr.length(); i++) {
                myRanks.add(new XMPPResult(jr.getJSONObject(i)));
            }
        } else if (keep) {
            myRanks = previous.myRanks;
        }
    }

    /**
     * The own team's results keyed by user id.
     */
    public Map<Long, XMPPResult> myRankMap() {
        Map<Long, XMPPResult> map = new HashMap<>();
        if (myRanks != null) {
            for (XMPPResult r : myRanks) {
                map.put(r.getUserSchnopsn(), r);
            }
        }
        return map;
    }

    public Long getId() {
        return id;
    }

    public String getSeasonName() {
        return seasonName;
    }

    public String getStatus() {
        return status;
    }

    public Date getLeagueStart() {
        return leagueStart;
    }

    public Date getLeagueEnd() {
        return leagueEnd;
    }

    public float getCostCredits() {
        return costCredits;
    }

    public boolean isAllowJoin() {
        return allowJoin;
    }

    public boolean isAllowPlay() {
        return allowPlay;
    }

    public Integer getPrevSeason() {
        return prevSeason;
    }

    public List<TeamLeague> getLeagues() {
        return leagues;
    }

    public TeamLeague getMyLeague() {
        return myLeague;
    }

    public List<XMPPResult> getMyRanks() {
        return myRanks;
    }
}
