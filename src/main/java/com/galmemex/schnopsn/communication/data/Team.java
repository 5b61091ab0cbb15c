/*
 * Holds one team as read from JSON and sorts team lists by a search column. The constructor
 * accepts either a message that wraps the team under "team" or the team object itself. It reads
 * the scalar fields with defaults for absent keys and builds the member, applicant, chat, history
 * and credit history lists from optional arrays. When a member entry carries userInfo, TeamMember
 * pushes that user into the receiver's user cache, so building a Team has that side effect. Most
 * fields are final, but chat, history and credit history can be replaced or extended later.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A team. Built from a team message (the team object under "team") or from a bare team object
 * (team lists, league tables). myStatus is the player's own status in it (0 owner, 1 admin,
 * 2 member, 4 applicant, -1 none). JSON keys: id, name, code, profileURL, myStatus, balance,
 * averageELO, totalWorldRank, teamScore, rank, lastSeasonRank, creationTimestamp, editAllowed,
 * playedSeasons, nMembers, allowInviteFriends, searchingForMembers, teamInfo, members, applications,
 * chat, history, credithistory.
 */
public class Team {
    private final Long id;
    private final String teamName;
    private final String teamCode;
    private final String profileURL;
    private final int myStatus;
    /**
     * The value is read as a double and narrowed to float, so a balance beyond about seven
     * significant digits loses precision, and an absent key gives 0.
     */
    private final Float balance;
    private final Long averageELO;
    private final Long totalWorldRank;
    private final Long teamScore;
    private final int rank;
    /**
     * A value of 0 or below means the team was unranked last season, and both sortTeams and
     * lastSeasonRankString treat it that way.
     */
    private final int lastSeasonRank;
    private final long creationTimestamp;
    private final long editAllowed;
    private final int playedSeasons;
    private final int nMembers;
    private final boolean allowInviteFriends;
    private final boolean searchingForMembers;
    private final String teamInfo;
    private final List<TeamMember> members = new ArrayList<>();
    private final List<TeamMember> applications = new ArrayList<>();
    /**
     * Unlike members and applications, this reference is not final: appendChat adds to it and
     * setChat can swap it.
     */
    private List<TeamChat> chat = new ArrayList<>();
    private List<TeamHistory> history = new ArrayList<>();
    private List<TeamCreditHistory> credithistory = new ArrayList<>();

    public Team(JSONObject jo) {
        JSONObject t = jo.optJSONObject("team");
        if (t == null) {
            t = jo;
        }
        id = t.optLong("id");
        teamName = t.optString("name");
        teamCode = t.optString("code");
        profileURL = t.optString("profileURL", null);
        myStatus = t.optInt("myStatus", -1);
        balance = (float) t.optDouble("balance", 0);
        averageELO = t.optLong("averageELO");
        totalWorldRank = t.optLong("totalWorldRank");
        teamScore = t.optLong("teamScore");
        rank = t.optInt("rank");
        lastSeasonRank = t.optInt("lastSeasonRank");
        creationTimestamp = t.optLong("creationTimestamp");
        editAllowed = t.optLong("editAllowed");
        playedSeasons = t.optInt("playedSeasons");
        allowInviteFriends = t.optBoolean("allowInviteFriends");
        searchingForMembers = t.optBoolean("searchingForMembers");
        teamInfo = t.optString("teamInfo");
        JSONArray ja = t.optJSONArray("members");
        // The null check sits in each loop condition, so a missing array leaves its list empty
        // instead of failing.
        for (int i = 0; ja != null && i < ja.length(); i++) {
            members.add(new TeamMember(ja.getJSONObject(i)));
        }
        ja = t.optJSONArray("applications");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            applications.add(new TeamMember(ja.getJSONObject(i)));
        }
        // This is read after members is filled, so an absent nMembers falls back to the parsed
        // member count, and a team list entry with neither key gives 0.
        nMembers = t.optInt("nMembers", members.size());
        ja = t.optJSONArray("chat");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            chat.add(new TeamChat(ja.getJSONObject(i)));
        }
        ja = t.optJSONArray("history");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            history.add(new TeamHistory(ja.getJSONObject(i)));
        }
        ja = t.optJSONArray("credithistory");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            credithistory.add(new TeamCreditHistory(ja.getJSONObject(i)));
        }
    }

    /**
     * Sorts by one of the team search columns: name, members, creation, seasons, lastSeason (an
     * unranked last season sorts last when ascending).
     */
    public static void sortTeams(List<Team> teams, String sort, Boolean ascending) {
        Comparator<Team> cmp;
        // A switch on a String throws NullPointerException when sort is null, so sort must be set.
        switch (sort) {
            case "members":
                cmp = Comparator.comparingInt(t -> t.nMembers);
                break;
            case "creation":
                cmp = Comparator.comparingLong(t -> t.creationTimestamp);
                break;
            case "seasons":
                cmp = Comparator.comparingInt(t -> t.playedSeasons);
                break;
            case "lastSeason":
                // Ranks of 0 or less map to Integer.MAX_VALUE, so ranks 3, 0 and 1 sort ascending
                // as 1, 3, then the unranked team; reversed, the unranked team comes first.
                cmp = Comparator.comparingInt(t -> t.lastSeasonRank > 0 ? t.lastSeasonRank : Integer.MAX_VALUE);
                break;
            default:
                // Any other key, "name" included, compares names lower-cased with the default
                // locale, so upper and lower case do not change the order.
                cmp = Comparator.comparing(t -> t.teamName.toLowerCase());
        }
        // A null ascending counts as ascending. Collections.sort is stable, so teams that compare
        // equal keep their incoming order in both directions.
        Collections.sort(teams, ascending == null || ascending ? cmp : cmp.reversed());
    }

    public String lastSeasonRankString() {
        // This gives "3." for rank 3 and "-" for 0 or any negative rank.
        return lastSeasonRank > 0 ? lastSeasonRank + "." : "-";
    }

    /**
     * The line is added to whatever list chat refers to now, so after setChat it lands in the list
     * that was passed in.
     */
    public void appendChat(TeamChat line) {
        chat.add(line);
    }

    public Long getId() {
        return id;
    }

    public String getTeamName() {
        return teamName;
    }

    public String getTeamCode() {
        return teamCode;
    }

    public String getProfileURL() {
        return profileURL;
    }

    public int getMyStatus() {
        return myStatus;
    }

    public Float getBalance() {
        return balance;
    }

    public Long getAverageELO() {
        return averageELO;
    }

    public Long getTotalWorldRank() {
        return totalWorldRank;
    }

    public Long getTeamScore() {
        return teamScore;
    }

    public int getRank() {
        return rank;
    }

    public long getCreationTimestamp() {
        return creationTimestamp;
    }

    public long getEditAllowed() {
        return editAllowed;
    }

    public int getPlayedSeasons() {
        return playedSeasons;
    }

    public int getnMembers() {
        return nMembers;
    }

    public boolean isAllowInviteFriends() {
        return allowInviteFriends;
    }

    public boolean isSearchingForMembers() {
        return searchingForMembers;
    }

    public String getTeamInfo() {
        return teamInfo;
    }

    public List<TeamMember> getMembers() {
        return members;
    }

    public List<TeamMember> getApplications() {
        return applications;
    }

    public List<TeamChat> getChat() {
        return chat;
    }

    /**
     * The reference is stored without copying, so later changes to the passed list show through
     * getChat and appendChat.
     */
    public void setChat(List<TeamChat> chat) {
        this.chat = chat;
    }

    public List<TeamHistory> getHistory() {
        return history;
    }

    public void setHistory(List<TeamHistory> history) {
        this.history = history;
    }

    public List<TeamCreditHistory> getCredithistory() {
        return credithistory;
    }

    public void setCredithistory(List<TeamCreditHistory> credithistory) {
        this.credithistory = credithistory;
    }
}
