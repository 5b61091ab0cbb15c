/*
 * Shows a team in an Info panel: the team image and a two-row stats table sit in the header, and
 * the members are listed in the scroll pane below. fadeIn(team) draws the given team at once,
 * shows loading and requests the team's status. When action 560 arrives while the panel is
 * visible, show draws the team with the same ID from the receiver's team map and loading hides.
 * show rebuilds both tables from scratch each time.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamMember;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * A team's profile: picture, name and figures in the header, the members below (a tap opens the
 * player's profile). It shows the team it is given at once and asks the server for the full team
 * (action 560 brings it).
 */
public class TeamStatusInfo extends Info {
    private final TeamImage teamImage;
    private final Table stats = new Table();
    private final Table members = new Table();
    /**
     * The last team shown. Its ID selects the update on action 560, and it is null until the first
     * fadeIn.
     */
    private Team team;

    public TeamStatusInfo(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);
        initMiddleHeaderLabel("");
        colorSpriteHeader.setVisible(true);
        // The height is set to the header's y so the member list fits below the header.
        scrollPane.setHeight(colorSpriteHeader.getY());
        teamImage = new TeamImage(gameDelegate, 240, 240, null);
        // Left-aligned at the exit padding and vertically centred on the header.
        teamImage.setPosition(Globals.EXIT_PAD_X, colorSpriteHeader.getY() + colorSpriteHeader.getHeight() / 2, Align.left);
        // The stats fill the header to the right of the image, with padElement on each side.
        stats.setBounds(teamImage.getRight() + padElement, colorSpriteHeader.getY(), getWidth() - teamImage.getRight() - 2 * padElement, colorSpriteHeader.getHeight());
        addActor(teamImage);
        addActor(stats);
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{560};
            }

            @Override
            public void actionReceived(int action) {
                // Action 560 is ignored when no team has been shown yet, when the map has no entry
                // for its ID, or when the panel is hidden.
                Team update = team == null ? null : MessageReceiver.getInstance().getTeams().get(team.getId());
                if (isVisible() && update != null) {
                    show(update);
                    fadeOutLoading();
                }
            }

            @Override
            public String getReceiverName() {
                return "TeamStatusInfo";
            }
        });
    }

    public void fadeIn(Team team) {
        show(team);
        super.fadeIn();
        fadeInLoading();
        // Requested after the given team is drawn, so the panel has content while the answer is
        // pending.
        MessageManager.getInstance().sendTeamStatus(team.getId());
    }

    private void show(Team team) {
        this.team = team;
        titleLabel.setText(team.getTeamName());
        teamImage.update(team);
        // Cleared because show runs again on each update. Each row holds three name/value pairs,
        // in two rows.
        stats.clear();
        stat("txtNumMembers", String.valueOf(team.getnMembers()));
        stat("lblAvgElo", String.valueOf(team.getAverageELO()));
        stat("lblTeamScore", String.valueOf(team.getTeamScore()));
        stats.row();
        stat("lblWorldRankScore", String.valueOf(team.getTotalWorldRank()));
        stat("teamProfileLastSeasonRank", team.lastSeasonRankString());
        // The creation timestamp is formatted as day.month.year.
        stat("lblTeamAge", SchnopsnUtils.convertDateToFormat(team.getCreationTimestamp(), "dd.MM.yyyy"));

        members.clear();
        for (TeamMember member : team.getMembers()) {
            XMPPUser user = MessageReceiver.getInstance().getUserInfo(member.getUser());
            // Members whose user info the receiver does not have are left out.
            if (user != null) {
                members.add(memberRow(user, member.getStatus())).row();
            }
        }
        updateTable(members);
    }

    private void stat(String key, String value) {
        // Each stat is two cells, name and value, both left-aligned and growing with the table
        // width.
        stats.add(getAssetManager().getAlignLabel(TranslationManager.translate(key), Align.left, Globals.F_VERY_SMALL_SHADOW)).left().expandX().fillX();
        stats.add(getAssetManager().getAlignLabel(value, Align.left, Globals.F_SMALL_SHADOW)).left().expandX().fillX();
    }

    /**
     * Owner (status 0) and admin (1) carry their icon.
     */
    private SchnopsnActor memberRow(XMPPUser user, int status) {
        SchnopsnActor row = new SchnopsnActor(gameDelegate);
        // The row is BAR_HEIGHT + 20 high, leaving 10 above and 10 below the vertically centred
        // image.
        row.setSize(getWidth() - padElement, Globals.BAR_HEIGHT + 20);
        ProfileImage image = new ProfileImage(gameDelegate, profileImageListener, (int) Globals.BAR_HEIGHT, "TeamStatusInfo");
        image.addNameLabel(Align.left, 20, Globals.F_SMALL, Globals.C_WHITE);
        image.update(user);
        image.setPosition(padElement, row.getHeightH(), Align.left);
        row.addActor(image);
        // Any other status gets no icon.
        if (status == 0 || status == 1) {
            Image icon = getAssetManager().getImage(status == 0 ? "png/ui/icon_owner" : "png/ui/icon_admin");
            // The icon is centred at 60% of the row width; the ELO label below spans 70% to 95%,
            // right-aligned.
            icon.setPosition(row.getWidth() * 0.6f, row.getHeightH(), Align.center);
            row.addActor(icon);
        }
        SchnopsnLabel elo = getAssetManager().getAlignLabel(TranslationManager.translate("txtElo") + " " + user.getElo(), Align.right, Globals.F_SMALL_SHADOW);
        elo.setBounds(row.getWidth() * 0.7f, 0, row.getWidth() * 0.25f, row.getHeight());
        row.addActor(elo);
        // A 2-high line at the row's bottom separates the rows.
        row.addActor(getAssetManager().getBoxRect(row.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM));
        return row;
    }
}
