package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A league of a season (level 1 is the top league) with its teams; its standings are a tournament
 * on the hiscore server (tournamentID). Teams not yet known to the receiver are added to its team
 * map, where the league table looks them up. JSON keys: id, level, name, tournamentID, teams.
 */
public class TeamLeague {
    private final Long id;
    private final int level;
    private final String name;
    private final Long tournamentID;
    private final List<Team> teams = new ArrayList<>();

    public TeamLeague(JSONObject jo) {
        id = jo.optLong("id");
        level = jo.optInt("level");
        name = jo.optString("name");
        tournamentID = jo.optLong("tournamentID");
        JSONArray ja = jo.optJSONArray("teams");
        for (int i = 0; ja != null && i < ja.length(); i++) {
            Team team = new Team(ja.getJSONObject(i));
            teams.add(team);
            MessageReceiver.getInstance().getTeams().putIfAbsent(team.getId(), team);
        }
    }

    public Long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public Long getTournamentID() {
        return tournamentID;
    }

    public List<Team> getTeams() {
        return teams;
    }
}
