/*
 * Parses the statistics object in one pass in the constructor. The participated and full-games
 * counts of each period are read directly, each period's top-finish object goes through tops(),
 * and each rankhist entry becomes an XMPPTournamentUserRank in array order. The fields are set
 * once, and the getters hand out the maps and the list themselves, so a caller that changes them
 * changes this object.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user's tournament statistics per period (daily, weekly, monthly): tournaments taken part in,
 * tournaments with all games played, and how often the user finished in the top 200, 100, 50, 10,
 * 5 and 1. JSON keys: dailyParticipated, dailyFullGames, dailyStats ({"200":n,...}), the same for
 * weekly and monthly, and rankhist (array of XMPPTournamentUserRank).
 */
public class XMPPTournamentUserStats {
    /**
     * These values are both the keys of every period map and the JSON key names looked up; adding
     * one here adds an entry to all three maps.
     */
    private static final long[] TOPS = {200, 100, 50, 10, 5, 1};

    private final int dailyParticipated;
    private final int dailyFullGames;
    private final Map<Long, Long> dailyStats;
    private final int weeklyParticipated;
    private final int weeklyFullGames;
    private final Map<Long, Long> weeklyStats;
    private final int monthlyParticipated;
    private final int monthlyFullGames;
    private final Map<Long, Long> monthlyStats;
    /**
     * Created empty here, so it stays empty rather than null when rankhist is missing.
     */
    private final List<XMPPTournamentUserRank> rankhist = new ArrayList<>();

    public XMPPTournamentUserStats(JSONObject jo) {
        dailyParticipated = jo.optInt("dailyParticipated");
        dailyFullGames = jo.optInt("dailyFullGames");
        // optJSONObject gives null when the key is absent, and tops() turns that null into a map
        // of zeros.
        dailyStats = tops(jo.optJSONObject("dailyStats"));
        weeklyParticipated = jo.optInt("weeklyParticipated");
        weeklyFullGames = jo.optInt("weeklyFullGames");
        weeklyStats = tops(jo.optJSONObject("weeklyStats"));
        monthlyParticipated = jo.optInt("monthlyParticipated");
        monthlyFullGames = jo.optInt("monthlyFullGames");
        monthlyStats = tops(jo.optJSONObject("monthlyStats"));
        JSONArray hist = jo.optJSONArray("rankhist");
        if (hist != null) {
            for (int i = 0; i < hist.length(); i++) {
                // Entries are added in the order of the array.
                rankhist.add(new XMPPTournamentUserRank(hist.getJSONObject(i)));
            }
        }
    }

    /**
     * Every top count is present; a missing one counts 0.
     */
    private static Map<Long, Long> tops(JSONObject jo) {
        Map<Long, Long> map = new HashMap<>();
        for (long top : TOPS) {
            // Example: dailyStats {"10":3} gives 200→0, 100→0, 50→0, 10→3, 5→0, 1→0, since the
            // long key 10 is looked up as the string "10"; a null object gives six zeros.
            map.put(top, jo == null ? 0L : jo.optLong(String.valueOf(top)));
        }
        return map;
    }

    public int getDailyParticipated() {
        return dailyParticipated;
    }

    public int getDailyFullGames() {
        return dailyFullGames;
    }

    public Map<Long, Long> getDailyStats() {
        return dailyStats;
    }

    public int getWeeklyParticipated() {
        return weeklyParticipated;
    }

    public int getWeeklyFullGames() {
        return weeklyFullGames;
    }

    public Map<Long, Long> getWeeklyStats() {
        return weeklyStats;
    }

    public int getMonthlyParticipated() {
        return monthlyParticipated;
    }

    public int getMonthlyFullGames() {
        return monthlyFullGames;
    }

    public Map<Long, Long> getMonthlyStats() {
        return monthlyStats;
    }

    public List<XMPPTournamentUserRank> getRankhist() {
        return rankhist;
    }
}
