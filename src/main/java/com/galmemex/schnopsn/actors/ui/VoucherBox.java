/*
 * A YesNoBox with a code field whose yes button leaves the box open, because autoFadeOut is off.
 * onYes registers the receiver only when it actually sends a code. The receiver removes itself on
 * a 190 or on a coupon error and then calls the matching hook. fadeOut also removes it and empties
 * the field, so a reopened box starts empty with no receiver left over.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.SchnopsnError;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Box for redeeming a voucher code. OK sends the typed code and calls onLoading; the credit change
 * that books the voucher (190) calls onCodeYes, an error answer to the code (230) onCodeError.
 * Callers override the three hooks.
 */
public class VoucherBox extends YesNoBox {
    private final SchnopsnTextfield codeField;
    /**
     * A single instance is kept so the same object can be added in onYes and removed later.
     */
    private final IMessageActionReceiver receiver;

    public VoucherBox(GameDelegate gameDelegate) {
        super(gameDelegate, 1000, 800);
        codeField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("code"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        codeField.getStyle().isSimple = true;
        codeField.setSize(getWidth() - 150, 100);
        // The field's bottom edge sits 300 units up; the text is placed 100 below the top.
        codeField.setPosition(getWidthH(), 300, Align.bottom);
        codeField.setMoveActor(this);
        // Passing false skips the default text layout, because the next line sets the position
        // explicitly.
        setBoxText(TranslationManager.translate("code"), TranslationManager.translate("textBodyVoucher"), false);
        getBoxText().setPosition(getWidthH(), getHeight() - 100, Align.top);
        addActor(codeField);
        setAutoFadeOut(false);
        addCancel();

        receiver = new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{190, 230};
            }

            @Override
            public void actionReceived(int action) {
                // The error is read first but matters only for 230; any 190 counts as success.
                SchnopsnError error = MessageReceiver.getInstance().getLastError();
                if (action == 190) {
                    // The receiver removes itself so that later credit changes do not call
                    // onCodeYes again.
                    MessageReceiver.getInstance().removeActionReceiver(this);
                    onCodeYes();
                } else if (error != null && "Coupon".equals(error.getResponseTo())) {
                    SchnopsnLog.v("Voucher refused: " + error.getMessage());
                    MessageReceiver.getInstance().removeActionReceiver(this);
                    onCodeError();
                }
            }

            @Override
            public String getReceiverName() {
                return "VoucherBox";
            }
        };
    }

    /**
     * An empty field sends nothing; the box stays open until the answer.
     */
    @Override
    public void onYes() {
        String code = codeField.getText().trim();
        // The keyboard closes even when the field is empty and nothing is sent.
        codeField.closeKeyboard();
        if (!code.isEmpty()) {
            SchnopsnLog.logScreen("VOUCHER_SEND");
            // The receiver is registered before the code is sent, so the answer cannot arrive
            // before anyone is listening.
            MessageReceiver.getInstance().addActionReceiver(receiver);
            MessageManager.getInstance().sendCouponCode(code);
            onLoading();
        }
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // Removing the receiver here also covers a close, for example by cancel, before the answer
        // arrives.
        MessageReceiver.getInstance().removeActionReceiver(receiver);
        codeField.setText("");
        codeField.closeKeyboard();
    }

    public void onLoading() {
    }

    public void onCodeYes() {
    }

    public void onCodeError() {
    }
}
