/*
 * Builds a yes/no box with three checkbox rows and an info text field. The last two rows and the
 * field are visible only to admins, and for others the box is 450 high instead of 900. setTeam
 * copies the team's invite flag, search flag and info text into the controls. Yes sends either the
 * admin settings or only the push flag, then asks for the team status and fades out.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * The team settings. Everyone chooses whether the team's news are pushed to them; an admin also
 * whether members may invite friends, whether the team looks for members, and the team's info
 * text. Yes sends them and asks for the team again.
 */
public class TeamSettingsBox extends YesNoBox {
    private final boolean admin;
    private final Button pushes;
    private final Button allowInvite;
    private final Button searching;
    private final SchnopsnTextfield info;

    public TeamSettingsBox(GameDelegate gameDelegate, boolean admin) {
        super(gameDelegate, 1200, admin ? 900 : 450);
        this.admin = admin;
        setBoxText(TranslationManager.translate("titleTeamSettings"), "");
        // Rows step down 130 at a time from 220 below the top. At height 900 that puts them at
        // 680, 550 and 420, and the field at 260.
        float y = getHeight() - 220;
        pushes = addCheck("lblTeamPushes", y, true);
        allowInvite = addCheck("lblTeamAllowInvite", y - 130, admin);
        searching = addCheck("lblTeamSearching", y - 260, admin);
        // Start values. setTeam does not touch pushes, so it keeps whatever state it has.
        pushes.setChecked(true);
        searching.setChecked(true);
        info = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblTeamInfo"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        info.setSize(1000, 100);
        info.setPosition(100, y - 420);
        info.setMaxLength(100);
        info.setMoveActor(this);
        info.setVisible(admin);
        addActor(info);
    }

    /**
     * The label is 110 high starting at y. The check is right-aligned 100 from the right edge and
     * centred on the label's height at y + 55.
     */
    private Button addCheck(String key, float y, boolean visible) {
        SchnopsnLabel label = getAssetManager().getAlignLabel(TranslationManager.translate(key), Align.left, Globals.F_MEDIUM, Globals.C_BLACK);
        label.setBounds(100, y, 800, 110);
        Button check = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        check.setPosition(getWidth() - 100, y + 55, Align.right);
        label.setVisible(visible);
        check.setVisible(visible);
        addActor(label);
        addActor(check);
        return check;
    }

    public void setTeam(Team team) {
        allowInvite.setChecked(team.isAllowInviteFriends());
        searching.setChecked(team.isSearchingForMembers());
        info.setText(team.getTeamInfo());
    }

    @Override
    public void onYes() {
        if (admin) {
            // The info text is trimmed before it is sent.
            MessageManager.getInstance().sendTeamSettingsAdmin(pushes.isChecked(), allowInvite.isChecked(), searching.isChecked(), info.getText().trim());
        } else {
            MessageManager.getInstance().sendTeamSettingsUser(pushes.isChecked());
        }
        // Sent after the settings, so the requested status follows the change.
        MessageManager.getInstance().sendTeamStatus();
        super.onYes();
        fadeOut();
    }
}
