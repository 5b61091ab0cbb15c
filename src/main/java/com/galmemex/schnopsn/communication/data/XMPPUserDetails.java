/*
 * Builds a user's profile either from a userdetails JSON object in one constructor pass, or as a
 * shell holding only a user id whose setters then fill bummerlWon, creditsWonTotal and topElo.
 * Nested parts are handed on: ratings to XMPPUserRating, both bummerl histories to
 * XMPPFinishedBummerl through bummerls(), and the tournament statistics to
 * XMPPTournamentUserStats. The Formatted getters turn the raw numbers and dates into display text,
 * so screens can read a field either raw or formatted.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The profile statistics of a user (outer object of a userdetails message). The profile counts as
 * loaded only when both dates are present. Lists that the message leaves out stay null. JSON keys:
 * registeredSince, lastLogon (ms), bummerlPlayed, bummerlWon, creditsWonTotal, topElo,
 * bestDailyTournamentRank, bestWeeklyTournamentRank, bestMonthlyTournamentRank, worldRank,
 * fairnessRating (-1 none), won, played, creditsPlusMinus, eloPlusMinus, allowRating, allowReport,
 * ratings, bummerlHistory, bummerlHistoryVsMe, tournamentStats.
 */
public class XMPPUserDetails {
    /**
     * The only final field; the JSON constructor takes it from the nested userInfo object, not
     * from the outer one.
     */
    private final long userId;
    /**
     * Null until registeredSince is sent; formatDate shows "-" for null.
     */
    private Date dateRegisteredSince;
    private Date dateLastLogonTime;
    private int bummerlPlayed;
    private long bummerlWon;
    private long creditsWonTotal;
    private long topElo;
    private int bestDailyTournamentRank;
    private int bestWeeklyTournamentRank;
    private int bestMonthlyTournamentRank;
    private int worldRank;
    /**
     * -1 marks no rating; this initializer also covers the id-only constructor, which never sets
     * the field.
     */
    private int fairnessRating = -1;
    private long won;
    private long played;
    private long creditsPlusMinus;
    private long eloPlusMinus;
    private boolean allowRating;
    private boolean allowReport;
    private List<XMPPUserRating> ratings;
    private List<XMPPFinishedBummerl> bummerlHistory;
    private List<XMPPFinishedBummerl> bummerlHistoryVsMe;
    private XMPPTournamentUserStats tournamentStats;

    /**
     * Empty details of a user, to be filled with the achievement values.
     */
    public XMPPUserDetails(long userId) {
        // Every other field keeps its Java default (0, false or null) apart from fairnessRating at
        // -1, so the dates, lists and tournament stats are null here.
        this.userId = userId;
    }

    public XMPPUserDetails(JSONObject jo) {
        JSONObject info = jo.optJSONObject("userInfo");
        // Without a userInfo object the id is 0.
        userId = info != null ? info.optLong("id") : 0;
        // has() tells a missing date from a timestamp of 0, which would otherwise become the 0 ms
        // date instead of staying null.
        if (jo.has("registeredSince")) {
            dateRegisteredSince = new Date(jo.optLong("registeredSince"));
        }
        if (jo.has("lastLogon")) {
            dateLastLogonTime = new Date(jo.optLong("lastLogon"));
        }
        bummerlPlayed = jo.optInt("bummerlPlayed");
        bummerlWon = jo.optLong("bummerlWon");
        creditsWonTotal = jo.optLong("creditsWonTotal");
        topElo = jo.optLong("topElo");
        bestDailyTournamentRank = jo.optInt("bestDailyTournamentRank");
        bestWeeklyTournamentRank = jo.optInt("bestWeeklyTournamentRank");
        bestMonthlyTournamentRank = jo.optInt("bestMonthlyTournamentRank");
        worldRank = jo.optInt("worldRank");
        // The explicit default keeps -1 when fairnessRating is absent, the same as the field
        // initializer.
        fairnessRating = jo.optInt("fairnessRating", -1);
        won = jo.optLong("won");
        played = jo.optLong("played");
        creditsPlusMinus = jo.optLong("creditsPlusMinus");
        eloPlusMinus = jo.optLong("eloPlusMinus");
        allowRating = jo.optBoolean("allowRating");
        allowReport = jo.optBoolean("allowReport");
        JSONArray jr = jo.optJSONArray("ratings");
        // ratings stays null without the key, but an empty array gives an empty list, so callers
        // can tell "not sent" from "none".
        if (jr != null) {
            ratings = new ArrayList<>();
            for (int i = 0; i < jr.length(); i++) {
                ratings.add(new XMPPUserRating(jr.getJSONObject(i)));
            }
        }
        bummerlHistory = bummerls(jo.optJSONArray("bummerlHistory"));
        bummerlHistoryVsMe = bummerls(jo.optJSONArray("bummerlHistoryVsMe"));
        JSONObject stats = jo.optJSONObject("tournamentStats");
        if (stats != null) {
            tournamentStats = new XMPPTournamentUserStats(stats);
        }
    }

    /**
     * Same null-versus-empty rule as ratings; entries keep the array order.
     */
    private static List<XMPPFinishedBummerl> bummerls(JSONArray ja) {
        if (ja == null) {
            return null;
        }
        List<XMPPFinishedBummerl> list = new ArrayList<>();
        for (int i = 0; i < ja.length(); i++) {
            list.add(new XMPPFinishedBummerl(ja.getJSONObject(i)));
        }
        return list;
    }

    private static String formatDate(Date d) {
        return d == null ? "-" : SchnopsnUtils.convertDateWithFormat(d, "dd.MM.yyyy");
    }

    private static String formatRank(int rank) {
        // Example: 12 gives "12.", and a rank that was not sent, read as 0, gives "0.".
        return rank + ".";
    }

    public long getUserId() {
        return userId;
    }

    public Date getDateRegisteredSince() {
        return dateRegisteredSince;
    }

    public Date getDateLastLogonTime() {
        return dateLastLogonTime;
    }

    public String getRegisteredSinceFormatted() {
        return formatDate(dateRegisteredSince);
    }

    public String getLastLogonTimeFormatted() {
        return formatDate(dateLastLogonTime);
    }

    public int getBummerlPlayed() {
        return bummerlPlayed;
    }

    /**
     * Boxed parameter: passing null throws NullPointerException when it is unboxed into the long
     * field.
     */
    public void setBummerlWon(Long bummerlWon) {
        this.bummerlWon = bummerlWon;
    }

    public String getBummerlWonFormatted() {
        // Passes the played count first and the won count second.
        return SchnopsnUtils.ratioString(bummerlPlayed, bummerlWon);
    }

    public int getCreditsWonTotal() {
        // Narrowed to int here, while getCreditsFormatted() prints the full long value.
        return (int) creditsWonTotal;
    }

    public void setCreditsWonTotal(Long creditsWonTotal) {
        this.creditsWonTotal = creditsWonTotal;
    }

    public String getCreditsFormatted() {
        // Plain decimal digits of the long, with no grouping.
        return String.valueOf(creditsWonTotal);
    }

    public int getTopElo() {
        // Narrowed to int like getCreditsWonTotal(); getTopEloFormatted() uses the full long.
        return (int) topElo;
    }

    public void setTopElo(Long topElo) {
        this.topElo = topElo;
    }

    public String getTopEloFormatted() {
        return String.valueOf(topElo);
    }

    public int getBestDailyTournamentRank() {
        return bestDailyTournamentRank;
    }

    public String getBestDailyTournamentRankFormatted() {
        return formatRank(bestDailyTournamentRank);
    }

    public int getBestWeeklyTournamentRank() {
        return bestWeeklyTournamentRank;
    }

    public String getBestWeeklyTournamentRankFormatted() {
        return formatRank(bestWeeklyTournamentRank);
    }

    public int getBestMonthlyTournamentRank() {
        return bestMonthlyTournamentRank;
    }

    public String getBestMonthlyTournamentRankFormatted() {
        return formatRank(bestMonthlyTournamentRank);
    }

    public int getWorldRank() {
        return worldRank;
    }

    public String getWorldRankFormatted() {
        return formatRank(worldRank);
    }

    public int getFairnessRating() {
        return fairnessRating;
    }

    public long getWon() {
        return won;
    }

    public long getPlayed() {
        return played;
    }

    public long getCreditsPlusMinus() {
        return creditsPlusMinus;
    }

    public long getEloPlusMinus() {
        return eloPlusMinus;
    }

    public boolean isAllowRating() {
        return allowRating;
    }

    public boolean isAllowReport() {
        return allowReport;
    }

    public List<XMPPUserRating> getRatings() {
        return ratings;
    }

    public List<XMPPFinishedBummerl> getBummerlHistory() {
        return bummerlHistory;
    }

    public List<XMPPFinishedBummerl> getBummerlHistoryVsMe() {
        return bummerlHistoryVsMe;
    }

    public XMPPTournamentUserStats getTournamentStats() {
        return tournamentStats;
    }
}
