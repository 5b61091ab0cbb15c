/*
 * Shows a team's season summary: a marker image with a short status code and the season name, the
 * league start and end dates, and one line on the team's standing or season phase. The constructor
 * creates and places every label once, relative to the given width and height. After that, update
 * only rewrites label texts from a TeamSeason, the player's team and the league standings array,
 * and uses findStanding to find the team's row. The status, name and date labels get no text until
 * update runs.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class SeasonWidget extends SchnopsnActor {
    /**
     * Three-letter status code shown inside the marker; set by update.
     */
    SchnopsnLabel pre;
    SchnopsnLabel preNumber;
    SchnopsnLabel mySeasonStatus;
    SchnopsnLabel seasonStatusFromDate;
    SchnopsnLabel seasonStatusToDate;

    public SeasonWidget(GameDelegate delegate, float width, float height) {
        super(delegate);

        setSize(width, height);

        // The marker is scaled to 37 %, and its scaled width sets both the width of the code
        // labels and the x offset of the date column.
        Image smallDif = new Image(delegate.getAssetManager().getDrawable("png/ui/SeasonMarker"));
        smallDif.setSize(smallDif.getWidth() * 0.37f, smallDif.getHeight() * 0.37f);

        pre = delegate.getAssetManager().getSmallLabel(Color.WHITE);

        preNumber = delegate.getAssetManager().getVerySmallLabelWhite();

        SchnopsnLabel seasonStatusFromDateTitle = delegate.getAssetManager().getMediumLabel(Globals.C_BLACK);
        seasonStatusFromDateTitle.setText(TranslationManager.translate("lblSeasonFrom"));
        seasonStatusFromDateTitle.setWrap(false);

        mySeasonStatus = delegate.getAssetManager().getVerySmallLabel(Globals.C_WHITE);
        mySeasonStatus.setAlignment(Align.left);

        SchnopsnLabel seasonStatusFromDateText = delegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
        seasonStatusFromDateText.setAlignment(Align.left);
        seasonStatusFromDateText.setText(TranslationManager.translate("lblSeasonFrom"));

        seasonStatusFromDate = delegate.getAssetManager().getSmallLabel(Globals.C_WHITE);
        seasonStatusFromDate.setAlignment(Align.left);

        SchnopsnLabel seasonStatusToDateText = delegate.getAssetManager().getSmallLabel(Globals.C_BLACK);
        seasonStatusToDateText.setAlignment(Align.left);
        seasonStatusToDateText.setText(TranslationManager.translate("lblSeasonTo"));

        seasonStatusToDate = delegate.getAssetManager().getSmallLabel(Globals.C_WHITE);
        seasonStatusToDate.setAlignment(Align.left);

        // The +10 lets the marker reach 10 units above the widget's top edge.
        smallDif.setPosition(Globals.EXIT_PAD_X / 2f, getHeight() - smallDif.getHeight() + 10);

        pre.setPosition(Globals.EXIT_PAD_X / 2f, getHeight() - 55);
        pre.setWidth(smallDif.getWidth());
        preNumber.setPosition(Globals.EXIT_PAD_X / 2f, getHeight() - 95);
        preNumber.setWidth(smallDif.getWidth());

        seasonStatusFromDateText.setPosition(Globals.EXIT_PAD_X + smallDif.getWidth() + 5, getHeight() - 30);
        // The caption width is estimated at 21 units per character of translated text, so a
        // 5-character caption gets 105 units, and the date value starts right after it.
        seasonStatusFromDateText.setWidth(seasonStatusFromDateText.getText().length() * 21);
        seasonStatusFromDate.setPosition(seasonStatusFromDateText.getX() + seasonStatusFromDateText.getWidth(), getHeight() - 30);
        // The value width runs from the caption's x to the widget's right edge.
        seasonStatusFromDate.setWidth(width - seasonStatusFromDateText.getX());

        seasonStatusToDateText.setPosition(Globals.EXIT_PAD_X + smallDif.getWidth() + 5, getHeight() - 70);
        seasonStatusToDateText.setWidth(seasonStatusToDateText.getText().length() * 21);
        seasonStatusToDate.setPosition(seasonStatusToDateText.getX() + seasonStatusToDateText.getWidth(), getHeight() - 70);
        seasonStatusToDate.setWidth(width - seasonStatusToDateText.getX());

        // The status line sits below the "to" row and shares the caption column's x.
        mySeasonStatus.setPosition(seasonStatusToDateText.getX(), getHeight() - 110);
        mySeasonStatus.setWidth(width - seasonStatusFromDateText.getX());

        addActor(smallDif);
        addActor(pre);
        addActor(preNumber);
        addActor(seasonStatusFromDateText);
        addActor(seasonStatusFromDate);
        addActor(seasonStatusToDateText);
        addActor(seasonStatusToDate);
        addActor(mySeasonStatus);
    }

    /**
     * Scans the standings in order and returns the first entry whose teamID equals teamID. It
     * returns null for a null array, for no match, or when teamID is null, because
     * Long.equals(null) is false.
     */
    public static JSONObject findStanding(JSONArray leagueStandings, Long teamID) {
        if (leagueStandings != null) {
            for (int k = 0; k < leagueStandings.length(); k++) {
                JSONObject jsonResult = leagueStandings.getJSONObject(k);
                if (Long.valueOf(jsonResult.optLong("teamID")).equals(teamID)) {
                    return jsonResult;
                }
            }
        }
        return null;
    }

    public void update(TeamSeason teamSeason, Team myTeam, JSONArray leagueStandings) {

        // getStatus must be non-null, since it is lowercased here. Any value other than running or
        // finished, including preseason, shows PRE.
        String status = teamSeason.getStatus().toLowerCase();
        if (status.equals("running")) {
            pre.setText("RUN");
        } else if (status.equals("finished")) {
            pre.setText("END");
        } else {
            pre.setText("PRE");
        }

        // A null or empty season name shows N/A.
        if (teamSeason.getSeasonName() != null && !teamSeason.getSeasonName().equals("")) {
            preNumber.setText(teamSeason.getSeasonName());
        } else {
            preNumber.setText("N/A");
        }

        seasonStatusFromDate.setText(SchnopsnUtils.convertDateToFormat(teamSeason.getLeagueStart(), "dd.MM.yy"));
        seasonStatusToDate.setText(SchnopsnUtils.convertDateToFormat(teamSeason.getLeagueEnd(), "dd.MM.yy"));

        if (teamSeason.getStatus().equalsIgnoreCase("RUNNING")
                && teamSeason.getMyLeague() != null) {
            // The line is cleared first, so a rank from an earlier call is not kept when the team
            // is missing from the standings.
            mySeasonStatus.setText("");
            JSONObject teamResult = findStanding(leagueStandings, myTeam.getId());
            if (teamResult != null) {
                // The rank is read as a string and truncated through double to long. For example,
                // "3.0" in a 12-entry array gives "3 / 12", where the divisor is the array length.
                double teamRank = Double.parseDouble(teamResult.optString("rank"));
                String rankString = (long) teamRank + " / " + leagueStandings.length();
                mySeasonStatus.setText(TranslationManager.translate("teamStateRunningIn", teamSeason.getMyLeague().getName(), rankString));
            }
        }
        // These three checks are separate ifs and the statuses exclude each other, so at most one
        // sets the line. For any other status, or RUNNING with no league, the line keeps its
        // previous text.
        if (teamSeason.getStatus().equalsIgnoreCase("PRESEASON")) {
            // The preseason line shows the start as day, month and time, while the date rows use
            // dd.MM.yy.
            mySeasonStatus.setText(TranslationManager.translate("teamStatePreSeason", SchnopsnUtils.convertDateToFormat(teamSeason.getLeagueStart(), "dd.MM HH:mm")));
        }
        if (teamSeason.getStatus().equalsIgnoreCase("FINISHED")) {
            mySeasonStatus.setText(TranslationManager.translate("teamStateSeasonFinished"));
        }
    }
}
