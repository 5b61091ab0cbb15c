/*
 * Lists the teams that are looking for members as a sortable table, with a button to join by code
 * and an ask button on each row. fadeIn sends the request for the list, and the table is only
 * filled when reaction 780 arrives. The listener for that reaction, and each click on a header
 * label, call updateTableData. That method rebuilds every row from MessageReceiver's list of
 * searching teams, sorted by currentSort. When the TeamJoinBox calls onTeamRequested, the whole
 * center fades out.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FindTeamCenter extends Info {
    Table teamsTable;
    /**
     * The sort key used when a 780 refresh arrives. It must be one of the keys put into
     * sortOrders, because updateTableData unboxes sortOrders.get(sort), and a missing key would
     * give null.
     */
    String currentSort = "name";
    /**
     * Holds, for each sort key, the order flag that will be passed to Team.sortTeams on the next
     * rebuild. updateTableData flips the flag after each use.
     */
    Map<String, Boolean> sortOrders = new HashMap<>();
    private SchnopsnLabel title;
    Button joinTeamButton;
    private YesBox yesBox;
    private TeamJoinBox teamJoinBox;

    public FindTeamCenter(final GameDelegate baseGame, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(baseGame, profileImageListener, menuScreenDelegate);
        yesBox = new YesBox(baseGame);
        yesBox.setPosition(getWidthH(), getHeightH(), Align.center);

        // These keys match the sort strings used by the header labels in getDetailTitleElement.
        // Every column starts with true, so the first sort on a column uses true and the second
        // uses false.
        sortOrders.put("name", true);
        sortOrders.put("members", true);
        sortOrders.put("creation", true);
        sortOrders.put("seasons", true);
        sortOrders.put("lastSeason", true);

        addActor(yesBox);
        title = initMiddleHeaderLabel("");
        title.setText(TranslationManager.translate("findTeamCenterTitle"));

        // The anonymous subclass links the box back to this view, so a sent join request closes
        // the search list through teamRequestSent.
        teamJoinBox = new TeamJoinBox(baseGame) {
            @Override
            public void onTeamRequested() {
                FindTeamCenter.this.teamRequestSent();
            }
        };

        joinTeamButton = getAssetManager().getBigTextButton(TranslationManager.translate("btJoinTeam"), "png/ui/button_31_up", "png/ui/button_31_down");
        joinTeamButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                teamJoinBox.fadeInWithCode();
            }
        });
        joinTeamButton.setPosition(Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topLeft);
        addActor(joinTeamButton);

        teamJoinBox.setPosition(getWidthH(), getHeightH(), Align.center);
        teamJoinBox.setAutoFadeOut(false);
        addActor(teamJoinBox);

        teamsTable = new Table();

        // Registered once per instance, in the constructor. Reaction 780 is the only one this view
        // rebuilds on.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{780};
            }

            @Override
            public void actionReceived(int reaction) {
                if (reaction == 780) {
                    // currentSort is passed here so a refresh keeps the column the user last
                    // clicked. Because every rebuild flips that column's flag, consecutive
                    // refreshes alternate the order. For example, a first 780 sorts "name" with
                    // true and stores false, so a second 780 sorts "name" with false.
                    updateTableData(currentSort);
                }
            }

            @Override
            public String getReceiverName() {
                return "FindTeamCenter";
            }
        });
    }

    private void updateTableData(String sort) {
        List<Team> allTeams = MessageReceiver.getInstance().getSearchingTeams();
        SchnopsnLog.v("Updating Search talbe with " + allTeams.size() + " teams");
        // The old rows are dropped and the header row goes in first, so the team rows always come
        // after it.
        teamsTable.clear();
        teamsTable.add(getDetailTitleElement()).row();
        // The list from getSearchingTeams is handed to sortTeams and then iterated, so the rows
        // follow whatever order sortTeams leaves that list in.
        Team.sortTeams(allTeams, sort, sortOrders.get(sort));
        // next click on the same column reverses the order
        sortOrders.put(sort, !sortOrders.get(sort));
        for (Team t : allTeams) {
            teamsTable.add(getTeamCell(t));
            teamsTable.row();
        }
        updateTable(teamsTable);
        fadeOutLoading();
    }

    private void teamRequestSent() {
        fadeOut();
    }

    /**
     * The same label is returned so the call can sit inline inside Table.add. The listener
     * captures the sort key it was given.
     */
    SchnopsnLabel labelListener(SchnopsnLabel label, final String sort) {
        label.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // currentSort is set before the rebuild, so later 780 refreshes reuse this column.
                currentSort = sort;
                updateTableData(sort);
            }
        });

        return label;
    }

    /**
     * Builds the header row. The column widths are 0.31, 0.11, 0.13, 0.13, 0.16 and 0.11 of the
     * row width, 0.95 in all. The last column is an empty label over the ask-button column, and it
     * has no sort listener.
     */
    public SchnopsnActor getDetailTitleElement() {
        Table detailTitle = new Table();
        detailTitle.setSize(getWidth() - padElement, Globals.BAR_HEIGHT);
        float width = detailTitle.getWidth();
        detailTitle.add(labelListener(getAssetManager().getAlignLabel(TranslationManager.translate("lblTeamName"), Align.left, Globals.F_SMALL), "name")).size(width * 0.31f, Globals.BAR_HEIGHT);
        detailTitle.add(labelListener(getAssetManager().getAlignLabel(TranslationManager.translate("lblTeamAge"), Align.center, Globals.F_VERY_SMALL_SHADOW), "creation")).size(width * 0.11f, Globals.BAR_HEIGHT);
        detailTitle.add(labelListener(getAssetManager().getAlignLabel(TranslationManager.translate("txtNumMembers"), Align.center, Globals.F_VERY_SMALL_SHADOW), "members")).size(width * 0.13f, Globals.BAR_HEIGHT);
        detailTitle.add(labelListener(getAssetManager().getAlignLabel(TranslationManager.translate("lblTeamSeasons"), Align.center, Globals.F_VERY_SMALL_SHADOW), "seasons")).size(width * 0.13f, Globals.BAR_HEIGHT);
        detailTitle.add(labelListener(getAssetManager().getAlignLabel(TranslationManager.translate("teamProfileLastSeasonRank"), Align.center, Globals.F_VERY_SMALL_SHADOW), "lastSeason")).size(width * 0.16f, Globals.BAR_HEIGHT);
        detailTitle.add(getAssetManager().getAlignLabel("", Align.center, Globals.F_VERY_SMALL_SHADOW)).size(width * 0.11f, Globals.BAR_HEIGHT);

        return getTableWithBackground(detailTitle);
    }

    /**
     * Builds one 135-high row for team t. An inner table of BAR_HEIGHT holds the image, name,
     * creation date, member count, seasons, last-season rank and ask button. Their widths are
     * 0.05+0.26+0.09+0.14+0.09+0.14+0.14 = 0.91, and the left pads add 0.015+6×0.01 = 0.075. A
     * trailing expanding container takes whatever width is left.
     */
    private SchnopsnActor getTeamCell(final Team t) {
        SchnopsnActor teamCell = new SchnopsnActor(gameDelegate);

        teamCell.setSize(getWidth() - padElement, 135);
        Table teamTable = new Table();
        teamTable.setSize(teamCell.getWidth(), Globals.BAR_HEIGHT);
        float width = teamTable.getWidth();

        Color nameColor = Color.WHITE;

        // highlight the user's own team
        Team mtt = MessageReceiver.getInstance().getCurrentTeam();
        // The colour only changes when the user has a current team. Teams are matched by id, not
        // by object identity.
        if (t != null && mtt != null)
            if (t.getId().equals(mtt.getId()))nameColor = Color.GREEN;

        // Clicking the team image opens that team's profile through the menu delegate.
        TeamImage teamImage = new TeamImage(gameDelegate, 100, 100, new TeamImageListener() {
            @Override
            public void clicked(Team team, int buttonID) {
                menuScreenDelegate.showTeamProfile(team);
            }
        });
        teamImage.update(t);
        teamImage.setNameLimit(24);
        teamTable.add(teamImage).padLeft(0.015f * width).align(Align.right).width(0.05f * width).fill();

        String lastSeasonRank = t.lastSeasonRankString();
        // The creation timestamp is read as milliseconds since the epoch. SimpleDateFormat formats
        // it in the default time zone, so 0 becomes 01.01.1970 when the zone is UTC.
        Date date = new Date(t.getCreationTimestamp());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        String currentDateString = simpleDateFormat.format(date);

        Button askButton = getAssetManager().getSmallTextButton(TranslationManager.translate("btnAskTeam"), "png/ui/button_21_up", "png/ui/button_21_down");
        // The ask button opens the join box already set to this row's team, unlike the top-left
        // button, which opens it for a code.
        askButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                teamJoinBox.fadeInWithTeam(t);
            }
        });
        teamTable.add(getAssetManager().getAlignLabel(t.getTeamName(), Align.left, Globals.F_SMALL_SHADOW, nameColor)).padLeft(0.01f * width).align(Align.left).width(0.26f * width).fill();
        teamTable.add(getAssetManager().getVerySmallAlignLabel(currentDateString, Align.center)).padLeft(0.01f * width).align(Align.left).width(0.09f * width).fill();
        teamTable.add(getAssetManager().getAlignLabel(t.getnMembers() + "", Align.center, Globals.F_SMALL_SHADOW)).padLeft(0.01f * width).align(Align.left).width(0.14f * width).fill();
        teamTable.add(getAssetManager().getAlignLabel(t.getPlayedSeasons() + "", Align.center, Globals.F_SMALL_SHADOW)).padLeft(0.01f * width).align(Align.left).width(0.09f * width).fill();
        teamTable.add(getAssetManager().getAlignLabel(lastSeasonRank, Align.center, Globals.F_SMALL_SHADOW)).padLeft(0.01f * width).align(Align.left).width(0.14f * width).fill();
        teamTable.add(askButton).padLeft(0.01f * width).align(Align.left).width(0.14f * width).fill();

        teamTable.add(new SchnopsnContainer()).expand();

        teamCell.addActor(teamTable);
        // Align.left places the table's left-middle point at the cell's vertical centre, which
        // centres the BAR_HEIGHT table inside the 135-high cell.
        teamTable.setPosition(0, teamCell.getHeight() / 2, Align.left);
        // A 2-high strip as wide as the cell separates this row from the next.
        teamCell.addActor(getAssetManager().getBoxRect(teamCell.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));
        return teamCell;
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        // The list is only requested here. Rows appear later, when the 780 listener runs
        // updateTableData.
        MessageManager.getInstance().sendSearchingTeamList();
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
    }
}
