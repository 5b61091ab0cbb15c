/*
 * A 1300×720 YesNoBox holding one text field for e-mail addresses; each fadeIn empties the field.
 * onYes splits the text into addresses, checks each with Globals.isEmailValid, and sends all of
 * them in a single request to MessageManager. It then closes the box and confirms through the
 * menu's yes box.
 */
package com.galmemex.schnopsn.actors.ui;

import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites friends by e-mail: one or more addresses (separated by commas or spaces). Yes sends the
 * invitation when every address is valid, else says which is not and stays open.
 */
public class InviteEmailBox extends YesNoBox {
    private final SchnopsnTextfield mails;

    public InviteEmailBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1300, 720);
        this.menuScreenDelegate = menuScreenDelegate;
        setBoxText(TranslationManager.translate("inviteEmailTitle"), TranslationManager.translate("inviteEmailText"), true);
        mails = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("emailAdress"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        mails.setSize(getWidth() - 240, 100);
        mails.setPosition(120, 200);
        mails.setMoveActor(this);
        addActor(mails);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();
        mails.setText("");
    }

    @Override
    public void onYes() {
        List<String> list = new ArrayList<>();
        for (String mail : mails.getText().trim().split("[,;\\s]+")) {
            if (!Globals.isEmailValid(mail)) {
                // The rejected address is added on its own line, unless it is empty, in which case
                // only the message is shown.
                menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("alertTxtInvalidEmail"),
                        TranslationManager.translate("alertTextInvalidEmail") + (mail.isEmpty() ? "" : "\n" + mail), null, "InviteEmailBox.invalid");
                // The first invalid address stops the loop before anything is sent or closed, so
                // the box stays open with the text kept.
                return;
            }
            list.add(mail);
        }
        MessageManager.getInstance().sendFriendsInvite(list);
        // The base yes handling runs only after the invitation request has been sent.
        super.onYes();
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("inviteEmailTitle"),
                TranslationManager.translate("inviteEmailSentText"), null, "InviteEmailBox.sent");
    }
}
