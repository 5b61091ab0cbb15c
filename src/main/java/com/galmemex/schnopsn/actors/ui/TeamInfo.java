/*
 * Shows one team's season in a scrolling info panel as two switchable tables: a list of games and
 * a player ranking. A tab bar picks the view, and each view builds its rows lazily from the team
 * games the message receiver holds under the team id, then marks itself populated so switching
 * back reuses the rows. Action 720 clears both populated flags and the paging index, then rebuilds
 * whichever view is selected. fadeIn must store the team and league before a table is built,
 * because the builders and titles read them. The games table grows in pages of 20 rows as the list
 * is panned near its bottom.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Cell;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamGame;
import com.galmemex.schnopsn.communication.data.TeamGames;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class TeamInfo extends Info {

    private final SchnopsnLabel title;
    private final Table gamesTable;
    private final Table playerTable;
    /**
     * Set once a table's rows are built so that switching tabs does not rebuild them; action 720
     * sets both back to false.
     */
    boolean gamesTablePopulated = false;
    /**
     * True while the games view is shown; the scroll listener pages in more games only in that
     * case.
     */
    boolean gamesTableView = true;
    /**
     * Count of game rows already added, which is also the list index where the next page of 20
     * starts.
     */
    int lastGamesTableIndex = 0;
    boolean playerTablePopulated = false;
    private ButtonBar barViews;
    private Team team;
    /**
     * Holds the activeSeason passed to fadeIn and is used only as an argument for the title text.
     */
    private long league;
    private SeasonWidget seasonWidget;

    public TeamInfo(final GameDelegate gameDelegate,
                    final ProfileImageListener profileImageListener,
                    final MenuScreenDelegate menuScreenDelegate) {

        super(gameDelegate, profileImageListener, menuScreenDelegate);

        title = initMiddleHeaderLabel("");
        gamesTable = new Table();
        updateTable(gamesTable);
        playerTable = new Table();
        updateTable(playerTable);

        /* Tab Bar */
        barViews = new ButtonBar(gameDelegate);
        barViews.addButton("png/ui/teammatches_up", "png/ui/teammatches_down");
        barViews.addButton("png/ui/teamplayers_up", "png/ui/teamplayers_down");
        // Index 0 is the games tab and 1 the players tab, matching the order of the addButton
        // calls; reselecting the current tab does nothing.
        barViews.setBarListener(new ButtonBarListener() {
            @Override
            public void selectionChanged(ButtonBar buttonBar, int oldIndex, int selectedIndex) {
                if (selectedIndex != oldIndex) {
                    if (selectedIndex == 0) {
                        tableGames();
                    }
                    if (selectedIndex == 1) {
                        tablePlayer();
                    }
                }
            }
        });
        barViews.select(0);

        /* Season Widget*/
        seasonWidget = new SeasonWidget(gameDelegate, 500, 100);
        addActor(seasonWidget);
        seasonWidget.setPosition(10, getHeight() - 100);

        // The tab bar is placed left of the exit button at 2.5 times the exit button's width,
        // level with the top colour bar.
        barViews.setPosition(exit.getX() - (exit.getWidth() * 5) / 2, colorSpriteTop.getY() + 8);
        addActor(barViews);

        Button infoButton = getAssetManager().getButton("png/ui/bt_team_info_up", "png/ui/bt_team_info_down");
        infoButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Reads the team field when clicked, so it opens the profile of the last team
                // given to fadeIn.
                menuScreenDelegate.showTeamProfile(team);
            }
        });
        infoButton.setPosition(barViews.getX() - (barViews.getWidth() * 5) / 2, colorSpriteTop.getY() + 8);
        addActor(infoButton);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // team season games received
                return new int[]{720};
            }

            @Override
            public void actionReceived(int action) {

                // Both flags are cleared so that each view rebuilds from the newly received data;
                // the index goes back to 0 or paging would start past the first rows.
                // fadeOutLoading then hides the loading indicator that fadeIn showed.
                if (action == 720) {
                    playerTablePopulated = false;
                    gamesTablePopulated = false;
                    lastGamesTableIndex = 0;
                    SchnopsnLog.i("TEAM SEASON GAMES RECEIVED");
                    if (barViews.getSelectedIndex() == 1) {
                        tablePlayer();
                    } else {
                        tableGames();
                    }

                    fadeOutLoading();
                }
            }

            @Override
            public String getReceiverName() {
                return "gamesTable";
            }
        });

        arrangeButtons();
        scrollPane.setSchnopsnScrollPaneListener(new SchnopsnScrollPaneListener() {
            @Override
            public void pan(float x, float y) {
                // Each pan event past 85% of the vertical scroll range appends the next page; once
                // every game is shown, further calls add no rows.
                if (scrollPane.getScrollPercentY() > 0.85) {
                    if (gamesTableView) {
                        addToGamesTable();
                    }
                }
            }
        });

    }

    /**
     * Switches to the ranking view, building its rows only if they are not already populated, then
     * shows it with a title made from the team name and league.
     */
    public void tablePlayer() {
        gamesTableView = false;

        if (!playerTablePopulated) {
            clearPlayerTable();
            setUpPlayerTable();
        }

        updateTableAndTitle(playerTable, TranslationManager.translate("teamInfoTitlePlayer", team.getTeamName(), league));
    }

    /**
     * Switches to the games view the same way, building the header and first page only when the
     * table is not populated.
     */
    public void tableGames() {
        gamesTableView = true;

        if (!gamesTablePopulated) {
            clearGamesTable();
            setUpTable();
        }

        updateTableAndTitle(gamesTable, TranslationManager.translate("teamInfoTitle", team.getTeamName(), league));
    }


    /**
     * The player table is marked populated even when no games are cached for the team, in which
     * case it stays empty, without a header, until action 720 clears the flag.
     */
    private void setUpPlayerTable() {
        TeamGames teamGames = MessageReceiver.getInstance().getTeamGames().get(team.getId());
        XMPPUser user;

        if (teamGames != null) {

            playerTable.add(getPlayersTitleElement()).row();

            for (XMPPResult xmppResult : teamGames.getRanks()) {
                user = MessageReceiver.getInstance().getUserInfo(xmppResult.getUserSchnopsn());
                // Ranked players whose user info is not cached get no row.
                if (user != null) {
                    playerTable.add(getPlayersElement(user, xmppResult)).row();
                }
            }
        }
        layoutTable(playerTable);
        playerTablePopulated = true;
    }

    /**
     * Walks the whole game list while counting and adds only the games whose position lies in the
     * window from lastGamesTableIndex up to 20 further. User info is looked up for both players
     * but not checked for null here.
     */
    private void addToGamesTable() {
        TeamGames teamGames = MessageReceiver.getInstance().getTeamGames().get(team.getId());
        XMPPUser user;
        XMPPUser otherUser;

        if (teamGames != null && teamGames.getGames() != null) {
            // Example: with 25 games and 20 already shown, positions 20 to 24 are added and the
            // index becomes 25; a further call matches no position and adds nothing.
            int maxIndex = lastGamesTableIndex + 20;
            int count = 0;
            for (TeamGame teamGame : teamGames.getGames()) {

                if (count >= lastGamesTableIndex && count < maxIndex) {

                    user = MessageReceiver.getInstance().getUserInfo(teamGame.getMyUser());
                    otherUser = MessageReceiver.getInstance().getUserInfo(teamGame.getOtherUser());

                    gamesTable.add(getGamesElement(user, otherUser,
                            teamGame.getTimestamp(),
                            teamGame.getMyScore(),
                            teamGame.getOtherScore(),
                            teamGame.getMyTournamentScore(),
                            teamGame.getOtherTeam())).row();

                    lastGamesTableIndex++;
                }
                count++;
            }
        }
    }

    /**
     * The header row comes first, then the first page; layoutTable runs here once, after that page
     * is added.
     */
    private void setUpTable() {
        gamesTable.add(getGamesTitleElement()).row();
        addToGamesTable();
        layoutTable(gamesTable);
        gamesTablePopulated = true;
    }

    public void updateTableAndTitle(Table table, String title) {
        this.title.setText(title);
        updateTable(table);
    }


    /**
     * The six column widths add up to the full header width (0.22 + 0.22 + 0.24 + 0.11 + 0.10 +
     * 0.11 = 1.00), in the same order as the cells in getGamesElement.
     */
    public SchnopsnActor getGamesTitleElement() {
        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        final float FULL_WIDTH = table.getWidth();

        Cell cell = table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtPlayer"), Align.left));
        cell.size(FULL_WIDTH * 0.22f, table.getHeight());

        cell = table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtOpponent"), Align.left));
        cell.size(FULL_WIDTH * 0.22f, table.getHeight());

        cell = table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTeam"), Align.left));
        cell.size(FULL_WIDTH * 0.24f, table.getHeight());

        cell = table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTime"), Align.center));
        cell.size(FULL_WIDTH * 0.11f, table.getHeight());

        cell = table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtResult"), Align.center));
        cell.size(FULL_WIDTH * 0.10f, table.getHeight());

        cell = table.add(getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTournamentPoints"), Align.center));
        cell.size(FULL_WIDTH * 0.11f, table.getHeight());

        return getTableWithBackground(table);
    }

    /**
     * The five column widths add up to the full width (0.3 + 0.15 + 0.22 + 0.15 + 0.18 = 1.00), in
     * the same order as the cells in getPlayersElement.
     */
    public SchnopsnActor getPlayersTitleElement() {
        Table table = new Table();
        table.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        final float FULL_WIDTH = table.getWidth();

        SchnopsnLabel label = getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtPlayer"), Align.left);
        Cell cell = table.add(label);
        cell.size(FULL_WIDTH * 0.3f, table.getHeight());

        label = getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("txtTournamentTableScore"), Align.center);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.15f, table.getHeight());

        label = getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("playWinRatio"), Align.center);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.22f, table.getHeight());

        label = getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("toZero"), Align.center);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.15f, table.getHeight());

        label = getAssetManager().getVerySmallAlignLabel(TranslationManager.translate("balance"), Align.center);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.18f, table.getHeight());

        return getTableWithBackground(table);
    }

    /**
     * Builds one game row: profile image and name for each of the two users, then the opposing
     * team's image and name, the game time, the score and the tournament score, with a thin
     * separator line along the row.
     */
    public SchnopsnActor getGamesElement(XMPPUser user,
                                         XMPPUser otherUser,
                                         Long timestamp,
                                         Long myScore,
                                         Long otherScore,
                                         Long myTournamentScore,
                                         Long otherTeam) {

        // A new SimpleDateFormat is made for each row; it renders the Long timestamp as epoch
        // milliseconds.
        DateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);
        actor.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        final float FULL_WIDTH = actor.getWidth();

        Table table = new Table();
        table.setSize(actor.getWidth(), actor.getHeight());
        Cell cell;
        final float FULL_WIDTH_TABLE = table.getWidth();
        // The avatar is 4.5% of the row width, cast down to whole pixels.
        final int IMAGE_SIZE = (int) (FULL_WIDTH_TABLE * 0.045f);


        /* USER */
        ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, IMAGE_SIZE, "TeamInfo.getGamesElement");
        profileImage.initNameLabelVerySmall();
        profileImage.update(user);
        profileImage.cutLongLabel();
        table.add(profileImage);
        cell = table.add(profileImage.getLabel()).size(FULL_WIDTH * 0.16f, Globals.BAR_HEIGHT);
        // Each name label gets a left pad of half a percent of the row width.
        cell.padLeft(0.01f * FULL_WIDTH / 2);

        /* OTHER USER */
        profileImage = new ProfileImage(gameDelegate, profileImageListener, IMAGE_SIZE, "TeamInfo.getGamesElement");
        profileImage.initNameLabelVerySmall();
        profileImage.update(otherUser);
        profileImage.cutLongLabel();
        table.add(profileImage);
        cell = table.add(profileImage.getLabel()).size(FULL_WIDTH * 0.16f, Globals.BAR_HEIGHT);
        cell.padLeft(0.01f * FULL_WIDTH / 2);


        TeamImage teamImage = new TeamImage(gameDelegate, 90, 90, new TeamImageListener() {

            @Override
            public void clicked(Team team, int listPos) {
                menuScreenDelegate.showTeamProfile(team);
            }
        });
        // The team is looked up by the otherTeam id; if it is absent and the opponent's user
        // record has a positive team id, that id is used instead.
        Team team1 = MessageReceiver.getInstance().getTeams().get(otherTeam);
        if (team1 == null && otherUser != null) {
            Long myTeam = otherUser.getTeam();

            if (myTeam != null && myTeam > 0) {
                SchnopsnLog.v("Trying to correct team with " + myTeam);
                team1 = MessageReceiver.getInstance().getTeams().get(myTeam);
            }
        }


        // If no team is found, this row gets no team image or team name cell, so its later cells
        // start further left than the header columns.
        if (team1 != null) {
            teamImage.update(team1);
            String teamName = team1.getTeamName();
            // Names longer than 21 characters are cut to their first 21 characters, so a
            // 30-character name shows only 21.
            if (team1.getTeamName().length() > 21) {
                teamName = team1.getTeamName().substring(0, 21);
            }

            Cell cellAct = table.add(teamImage).padLeft(FULL_WIDTH * 0);
            cellAct.align(Align.right).width(FULL_WIDTH_TABLE * 0.045f).fill();

            cell = table.add(getAssetManager().getVerySmallAlignLabel(teamName, Align.left));
            cell.padLeft(0.01f * FULL_WIDTH / 2);
            cell.align(Align.left).width(FULL_WIDTH * 0.19f).fill();

        } else {
            SchnopsnLog.v("Team not found for User " + (otherUser != null ? otherUser.getId() : null));
        }

        cell = table.add(getAssetManager().getVerySmallAlignLabel(formatter.format(timestamp), Align.center));
        cell.size(FULL_WIDTH * 0.11f, Globals.BAR_HEIGHT);

        // The result reads as the two scores joined by a colon, for example 7 and 3 give "7:3".
        cell = table.add(getAssetManager().getVerySmallAlignLabel(myScore + ":" + otherScore, Align.center));
        cell.size(FULL_WIDTH * 0.10f, Globals.BAR_HEIGHT);

        cell = table.add(getAssetManager().getVerySmallAlignLabel(String.valueOf(myTournamentScore), Align.center));
        cell.size(FULL_WIDTH * 0.10f, Globals.BAR_HEIGHT);

        actor.addActor(table);
        // The table's left edge is set at the row's left, and it is centred vertically on the
        // row's height.
        table.setPosition(0, actor.getHeight() / 2, Align.left);

        // A 2-pixel strip across the whole row width serves as the row separator.
        actor.addActor(getAssetManager().getBoxRect(actor.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));

        return actor;
    }

    /**
     * Builds one ranking row for a player: avatar and name, then tournament score, the played and
     * won ratio from SchnopsnUtils, the to-zero count and the plus and minus balance.
     */
    public SchnopsnActor getPlayersElement(XMPPUser user, XMPPResult result) {
        SchnopsnActor actor = new SchnopsnActor(gameDelegate);
        actor.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        final float FULL_WIDTH = actor.getWidth();

        Table table = new Table();
        table.setSize(actor.getWidth(), actor.getHeight());

        final int IMAGE_SIZE = (int) (table.getWidth() * 0.05f);
        final float FULL_WIDTH_TABLE = table.getWidth();

        ProfileImage profileImage = new ProfileImage(gameDelegate, profileImageListener, IMAGE_SIZE, "TeamInfo.getGamesElement");
        profileImage.initNameLabelSmall(Color.WHITE);
        profileImage.update(user);
        profileImage.cutLongLabel();
        table.add(profileImage);

        Cell cell = table.add(profileImage.getLabel()).size(FULL_WIDTH * 0.24f, Globals.BAR_HEIGHT);
        // Unlike the game rows, the name pad here is a full percent of the table width.
        cell.padLeft(0.01f * FULL_WIDTH_TABLE);

        SchnopsnLabel label = getAssetManager().getAlignLabel(String.valueOf(result.getScore()), Align.center, Globals.F_SMALL);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.15f, Globals.BAR_HEIGHT);

        String game = SchnopsnUtils.ratioString(result.getBummerlsPlayed(), result.getBummerlsWon());

        label = getAssetManager().getAlignLabel(game, Align.center, Globals.F_SMALL);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.22f, Globals.BAR_HEIGHT);

        label = getAssetManager().getAlignLabel(String.valueOf(result.getWonschneider()), Align.center, Globals.F_SMALL);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.15f, Globals.BAR_HEIGHT);

        label = getAssetManager().getAlignLabel(result.getScoreplus() + ":" + result.getScoreminus(), Align.center, Globals.F_SMALL);
        cell = table.add(label);
        cell.size(FULL_WIDTH * 0.18f, Globals.BAR_HEIGHT);

        actor.addActor(table);
        table.setPosition(0, actor.getHeight() / 2, Align.left);

        actor.addActor(getAssetManager().getBoxRect(actor.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));


        return actor;
    }

    /**
     * The team and league must be stored before the view is built, because both table builders and
     * titles read them. The view that matches the selected tab is rebuilt, and the loading
     * indicator stays visible until action 720 arrives.
     */
    public void fadeIn(Team team1, TeamSeason teamSeasonInfo, JSONArray teamSeasons, int activeSeason) {
        this.team = team1;
        this.league = activeSeason;
        seasonWidget.update(teamSeasonInfo, team1, teamSeasons);

        if (barViews.getSelectedIndex() == 1) {
            tablePlayer();
        } else {
            tableGames();
        }

        fadeInLoading();
        super.fadeIn();

        // The inherited tab bar stops taking touches while this panel is shown.
        tabBar.setTouchable(Touchable.disabled);
    }

    /**
     * Both tables lose their rows here, while the populated flags keep their values.
     */
    @Override
    public void fadeOut() {

        clearGamesTable();
        clearPlayerTable();

        if (titleLabel != null) {
            titleLabel.setVisible(false);
        }
        super.fadeOut();
    }

    /**
     * The table's content is passed to the inherited dispose first, then clear removes all its
     * rows and cells.
     */
    private void clearGamesTable() {
        dispose(gamesTable, "TeamInfo.gamesTable");
        gamesTable.clear();
    }

    private void clearPlayerTable() {
        dispose(playerTable, "TeamInfo.playerTable");
        playerTable.clear();
    }

    public SchnopsnLabel getTitleLabel() {
        return titleLabel;
    }

    public void setTitleLabel(SchnopsnLabel titleLabel) {
        this.titleLabel = titleLabel;
    }

}
