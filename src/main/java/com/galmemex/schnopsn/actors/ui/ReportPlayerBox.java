/*
 * Places three reason check buttons with labels and a comment field of at most 150 characters in a
 * YesNoBox. updateUser must run before each showing: it stores the reported user, clears the
 * checks and the comment, and puts the user's name in the title. onYes sends the user id, the
 * comment and the three flags through MessageManager, lets the base box finish, then queues a
 * thank-you in the screen's shared yes box.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Reports a player to the team: what is wrong (chat, name, picture) and a comment. Yes sends the
 * report and thanks, no closes.
 */
public class ReportPlayerBox extends YesNoBox {
    private final Button chat;
    private final Button name;
    private final Button image;
    private final SchnopsnTextfield comment;
    /**
     * Set by updateUser; onYes reads its id, so a user must be set before the box is answered yes.
     */
    private XMPPUser user;

    public ReportPlayerBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1300, 860);
        this.menuScreenDelegate = menuScreenDelegate;
        // The reason rows sit at y 520, 420 and 320, 100 apart, above the comment field at 170.
        chat = addReason("reportReasonChat", 520);
        name = addReason("reportReasonName", 420);
        image = addReason("reportReasonImage", 320);
        comment = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("reportComment"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        comment.setSize(getWidth() - 240, 100);
        comment.setPosition(120, 170);
        comment.setMaxLength(150);
        comment.setMoveActor(this);
        addActor(comment);
    }

    private Button addReason(String key, float y) {
        // Each reason is a button whose checked state onYes sends as one flag.
        Button check = getAssetManager().getButton("png/ui/check_up", "png/ui/check_down", "png/ui/check_down");
        check.setPosition(120, y);
        SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_DARK);
        label.setText(TranslationManager.translate(key));
        label.setSize(getWidth() - 400, check.getHeight());
        alignToLeft(check, label, 40);
        addActor(check);
        addActor(label);
        return check;
    }

    public void updateUser(XMPPUser user) {
        this.user = user;
        chat.setChecked(false);
        name.setChecked(false);
        image.setChecked(false);
        comment.setText("");
        setBoxText(TranslationManager.translate("reportPlayerTitle", user.getName()), TranslationManager.translate("reportPlayerText"), true);
    }

    @Override
    public void onYes() {
        // The report goes out first with the current field values; then the base class handles
        // yes, and the thank-you is queued in the shared yes box instead of this one.
        MessageManager.getInstance().sendReportUser(user.getId(), comment.getText(), chat.isChecked(), name.isChecked(), image.isChecked());
        super.onYes();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("reportSentTitle"),
                TranslationManager.translate("reportSentText"), null, "ReportPlayerBox.sent");
    }
}
