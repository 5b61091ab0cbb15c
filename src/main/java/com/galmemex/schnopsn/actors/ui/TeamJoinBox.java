/*
 * A yes/no dialog that applies to join a team, either with an invitation code typed by the user or
 * for a given team whose own code is used. Each of the two fade-in methods sets which of the code
 * field, team image and team name are visible and whether currentTeam is set. On yes, it sends the
 * application with the message text and the chosen code, calls the onTeamRequested hook and
 * closes.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

public class TeamJoinBox extends YesNoBox {

    /**
     * Null in code mode; when set, its team code replaces whatever is in the code field.
     */
    Team currentTeam;
    TeamImage image;
    private SchnopsnLabel teamName;
    private SchnopsnTextfield codeTextField;
    private SchnopsnTextfield messageTextField;
    public TeamJoinBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000, 720);

        this.setBoxText(TranslationManager.translate("textTitleTeamJoinBox"), "", false);
        getBoxText().setPosition(getWidthH(), getHeight() - 80, Align.top);

        // The team image has a null listener, so it is only for display.
        image = new TeamImage(gameDelegate, 100, 100, null);

        float posY = getHeight() - 320;


        teamName = gameDelegate.getAssetManager().getMediumLabel(Globals.C_DARK);
        teamName.setAlignment(Align.left);
        codeTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationCode"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        codeTextField.setSize(800,120);
        codeTextField.setPosition(100, posY);

        image.setPosition(100, posY);
        // The team name sits to the right of the image, 50 units above its bottom edge, in the
        // place the code field holds in code mode.
        teamName.setPosition(220,50 + posY, Align.bottomLeft);

        messageTextField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("lblLigaInvitationMessage"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        messageTextField.setSize(800,120);
        // The application message is limited to 27 characters.
        messageTextField.setMaxLength(27);

        messageTextField.setPosition(100, posY - 150);

        addActor(codeTextField);
        addActor(messageTextField);

        // Image and name stay hidden until fadeInWithTeam shows them.
        image.setVisible(false);
        teamName.setVisible(false);
        addActor(image);
        addActor(teamName);

        addCancel();

    }

    public void fadeInWithCode(){
        getBoxText().setText(TranslationManager.translate("textTitleTeamJoinBox"), "");
        codeTextField.setVisible(true);
        image.setVisible(false);
        teamName.setVisible(false);
        // Clearing the team here keeps a team from an earlier fadeInWithTeam from overriding the
        // typed code.
        currentTeam = null;
        super.fadeIn();

    }

    /**
     * The code field is hidden and the team's image and name are shown instead; onYes will send
     * this team's own code.
     */
    public void fadeInWithTeam(Team team){
        super.fadeIn();
        getBoxText().setText(TranslationManager.translate("textTitleTeamJoinBoxSpecific"), "");
        this.currentTeam = team;
        codeTextField.setVisible(false);
        image.update(team);
        image.setVisible(true);
        teamName.setVisible(true);
        teamName.setText(team.getTeamName());

    }

    public String getCodeText() {
        return codeTextField.getText();
    }

    public String getMessageText() {
        return messageTextField.getText();
    }

    @Override
    public void onYes() {

        String code = codeTextField.getText();

        if (currentTeam != null) {
            code = currentTeam.getTeamCode();
        }
        // The message text is sent in both modes; the last argument is always null here.
        MessageManager.getInstance().sendTeamApply(
                messageTextField.getText(),
                code, null);
        onTeamRequested();
        fadeOut();
        super.onYes();
    }

    /**
     * Empty hook called after the application is sent and before the box fades out, for overriding
     * classes to react.
     */
    public void onTeamRequested() {
    }
}
