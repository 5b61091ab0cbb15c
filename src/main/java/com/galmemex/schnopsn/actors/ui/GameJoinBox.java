/*
 * Asks the user for a private game code in a yes/no dialog. Yes sends the code as a private match
 * request and calls onLoading, and fadeOut unregisters the reaction listener and resets the text
 * field. On reaction 510, a status match type of "NOPRIVATEGAME" calls onNoGameFound. onLoading
 * and onNoGameFound do nothing here and are meant to be overridden.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class GameJoinBox extends YesNoBox {
    private SchnopsnTextfield textField;
    /**
     * Added to MessageReceiver in the constructor and again on each onYes with a code, and removed
     * on fadeOut.
     */
    IMessageActionReceiver receiver;

    public GameJoinBox(GameDelegate baseGame, MenuScreenDelegate menuScreenDelegate) {
        super(baseGame, 1000, 800);
        this.menuScreenDelegate = menuScreenDelegate;

        textField = new SchnopsnTextfield(baseGame, TranslationManager.translate("textTextfieldJoinGame"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        textField.getStyle().isSimple = true;
        textField.setSize(getWidth() - 150, 100);
        textField.setPosition(getWidthH(), 300, Align.bottom);
        textField.setMoveActor(this);
        setBoxText(TranslationManager.translate("textTitleJoinGame"), TranslationManager.translate("textBodyJoinGame"), false);
        getBoxText().setPosition(getWidthH(), getHeight() - 100, Align.top);

        addActor(textField);
        setAutoFadeOut(false);

        addCancel();
        receiver = new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{510};
            }

            @Override
            public void actionReceived(int reaction) {
                if (reaction == 510) {
                    // Any exception raised while reading the status is logged rather than passed
                    // on to the caller of actionReceived.
                    try {
                        String matchMakerStatus = MessageReceiver.getInstance().getStatusMatchType();
                        // A null status, or any status other than "NOPRIVATEGAME", is ignored.
                        if (matchMakerStatus != null) {
                            if (matchMakerStatus.equals("NOPRIVATEGAME")) {
                                SchnopsnLog.v("Type:" + matchMakerStatus);
                                onNoGameFound();
                            }
                        }
                    } catch (Exception e) {
                        SchnopsnLog.iStrange("Exception at actionReceived :" + SchnopsnUtils.stackTraceToString(e));
                    }
                }
            }

            @Override
            public String getReceiverName() {
                return "LigaBox";
            }
        };

        MessageReceiver.getInstance().addActionReceiver(receiver);
    }

    @Override
    public void onYes() {
        textField.closeKeyboard();
        // With empty text nothing is sent and the box stays open. The keyboard is closed in either
        // case.
        if (!textField.getText().equals("")) {
            // The receiver is added again here because fadeOut removes it.
            MessageReceiver.getInstance().addActionReceiver(receiver);
            MessageManager.getInstance().sendMatchPrivate(textField.getText());
            onLoading(textField.getText());
        }
    }

    /**
     * An empty hook, called when reaction 510 reports "NOPRIVATEGAME".
     */
    public void onNoGameFound(){

    }

    /**
     * An empty hook, called with the entered code right after the request is sent.
     */
    public void onLoading(String text){

    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // After this removal the box gets reaction 510 again only once onYes sends a code.
        if (receiver != null) MessageReceiver.getInstance().removeActionReceiver(receiver);
        // The text field is cleared and its keyboard closed, so reopening the box starts with an
        // empty field.
        if (textField != null) {
            textField.reset();
            textField.closeKeyboard();
        }
    }

}
