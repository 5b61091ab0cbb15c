/*
 * Runs a password-change dialog with four stacked text fields (email, current, new, confirmed
 * password) and a forgotten-password button. Pressing yes first validates the fields locally, then
 * asks the server to check the current password. A 330 reply whose status is OK triggers the
 * actual change request, and a 400 or 410 reply closes the dialog and reports the outcome. Both
 * passwords are sent as SHA-256 hashes. Every error and result is shown in the menu screen's
 * shared yes box, after its loading box is faded out.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnException;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

public class PasswordChangeBox extends YesNoBox {

    private SchnopsnTextfield emailTextfield;
    private SchnopsnTextfield currentPasswordTextfield;
    private SchnopsnTextfield newPasswordTextfield;
    private SchnopsnTextfield confirmPasswordTextfield;
    private SchnopsnTextButton forgot;
    /**
     * Compared against the raw new password before hashing, so "abcd" (length 4) is rejected while
     * "abcde" passes; the value is also inserted into the error message.
     */
    private static int PASSWORD_LENGTH_MINIMUM = 5;

    private MenuScreenDelegate menuScreenDelegate;

    public PasswordChangeBox(GameDelegate gd, MenuScreenDelegate msd) {
        super(gd, 1400, 950);
        menuScreenDelegate = msd;

        setBoxText(TranslationManager.getInstance().translate("txtChangePassword"), "", false);
        getBoxText().setPosition(getWidthH(), getHeight() - 80, Align.top);

        setAutoFadeOut(false);

        forgot = getAssetManager().getSmallTextButton(TranslationManager.translate("btLogonPasswordForgotten"), "png/ui/button_41_up", "png/ui/button_41_down");
        // Only the email is validated here, not the password fields, and the confirmation box is
        // shown right after sending without waiting for any server reply.
        forgot.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (isEmailAddressValid()) {
                    sendResetPassword();
                    displayResetPasswordBox();
                }
            }
        });

        forgot.setWidth(forgot.getWidth() - 40);
        forgot.setHeight(yesButton.getHeight());
        // Sized to the yes button's height and centred horizontally in the box, with its vertical
        // centre level with the yes button's centre.
        forgot.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() / 2, Align.center);

        emailTextfield = makeEmptyTextField();
        emailTextfield.getStyle().isEmail = true;

        currentPasswordTextfield = makeEmptyTextField();
        currentPasswordTextfield.getStyle().isPassword = true;

        newPasswordTextfield = makeEmptyTextField();
        newPasswordTextfield.getStyle().isPassword = true;

        confirmPasswordTextfield = makeEmptyTextField();
        confirmPasswordTextfield.getStyle().isPassword = true;

        // The user cannot edit the email; its text comes only from prefillEmail. Because closing
        // the box empties every field, prefillEmail must be called again before each reuse, or
        // both the yes path and the forgot path fail email validation.
        emailTextfield.setTouchable(Touchable.disabled);
        emailTextfield.setMessageText(TranslationManager.translate("optionEmail"));
        currentPasswordTextfield.setMessageText(TranslationManager.translate("txtCurrentPassword"));
        newPasswordTextfield.setMessageText(TranslationManager.translate("txtNewPassword"));
        confirmPasswordTextfield.setMessageText(TranslationManager.translate("txtConfirmPassword"));

        // Only the confirm field gets an absolute position, 20 above the yes button's top. Each
        // alignToBottom call then places a field relative to the one positioned just before it, so
        // the chain has to run upward in this order.
        confirmPasswordTextfield.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() + 20, Align.bottom);
        alignToBottom(newPasswordTextfield, confirmPasswordTextfield, 20);
        alignToBottom(currentPasswordTextfield, newPasswordTextfield, 20);
        alignToBottom(emailTextfield, currentPasswordTextfield, 20);

        addActor(emailTextfield);
        addActor(currentPasswordTextfield);
        addActor(newPasswordTextfield);
        addActor(confirmPasswordTextfield);
        addActor(forgot);

        // 330: password check result, 400: password change succeeded, 410: password change failed
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{330, 400, 410};
            }

            @Override
            public void actionReceived(int action) {
                // The receiver stays registered while the box is hidden, so replies that arrive
                // when it is not shown are ignored here.
                if (!isVisible()) return;

                if (action == 330) {
                    // A status other than these two strings leaves the box open and shows nothing.
                    String status = MessageReceiver.getInstance().getPasswordStatus();
                    if (status.equals("STATUS_PASS_OK"))
                        sendPasswordChange();
                    else if (status.equals("STATUS_PASS_WRONG"))
                        displayCurrentPasswordCheckFailedBox();
                }

                // Success and failure both close the box and wipe the fields before the result box
                // appears.
                if (action == 400) {
                    onClickedNo();
                    displayPasswordChangeSuccessfullyBox();
                }

                if (action == 410) {
                    onClickedNo();
                    displayPasswordChangeFailedBox();
                }
            }

            @Override
            public String getReceiverName() {
                return "PasswordChangeBox";
            }
        });

        setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes () {
                onClickedYes();
            }

            @Override
            public void no () {
                onClickedNo();
            }
        });

        addCancel();

        updateTime = .2f;
    }

    private SchnopsnTextfield makeEmptyTextField() {
        SchnopsnTextfield newTextField = new SchnopsnTextfield(gameDelegate, "", Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        // The width spans from the no button's left edge to the yes button's right edge, so each
        // field is as wide as the button row.
        newTextField.setSize(yesButton.getX() + yesButton.getWidth() - noButton.getX(), 100);
        newTextField.setMoveActor(this);

        return newTextField;
    }

    public void prefillEmail(String email) {
        emailTextfield.setText(email);
    }

    private void onClickedNo() {
        fadeOut();
        clearFields();
    }

    private void onClickedYes() {
        // Validation failures have already shown their message, so nothing is sent and the box
        // stays open for correction.
        if (isTextfieldInputsValid()) {
            sendPasswordCheck();
        }
    }

    private void sendPasswordCheck() {
        String email = emailTextfield.getText().trim();
        // The current password is hashed before it leaves the client, and the email is trimmed the
        // same way it was during validation.
        String password = SchnopsnUtils.sha256(currentPasswordTextfield.getText());
        long userId = MessageReceiver.getInstance().getMyUser().getId();

        MessageManager.getInstance().sendCheckPassword(password, userId, email);
    }

    private void sendPasswordChange() {
        // The fields are read again when the 330 reply arrives, so whatever text they hold at that
        // moment is hashed and sent, not the text that was validated.
        String currentPassword = SchnopsnUtils.sha256(currentPasswordTextfield.getText());
        String newPassword = SchnopsnUtils.sha256(newPasswordTextfield.getText());
        String localref = SchnopsnSettingsData.getInstance().getLocalref();
        MessageManager.getInstance().sendPasswordChange(localref, currentPassword, newPassword);
    }

    private void sendResetPassword() {
        String email = emailTextfield.getText().trim();

        // Falls back to id 0 when no user is known yet.
        long id = 0;
        if (MessageReceiver.getInstance().getMyUser() != null)
            id = MessageReceiver.getInstance().getMyUser().getId();

        MessageManager.getInstance().sendResetPassword(email, id);
    }

    private boolean isEmailAddressValid() {
        // Turns a thrown validation error into a boolean and shows its message as a side effect,
        // so callers only need to branch.
        try {
            validateEmailAddress();
            return true;
        } catch (SchnopsnException exception) {
            handleSchnopsnError(exception);
            return false;
        }
    }

    private boolean isTextfieldInputsValid() {
        try {
            validateInputs();
            return true;
        } catch (SchnopsnException exception) {
            handleSchnopsnError(exception);
            return false;
        }
    }

    private void validateInputs() throws SchnopsnException {
        // Only the first failing check is reported. For example, an empty field together with
        // mismatched passwords shows just the incomplete-input message.
        validateAllTextFieldNotEmpty();
        validateEmailAddress();
        validateNewPasswordMinimumLength();
        validateNewPasswordEqualsConfirmPassword();
    }

    private void validateAllTextFieldNotEmpty() throws SchnopsnException {
        boolean isInputAnyEmpty = emailTextfield.getText().isEmpty()
                || currentPasswordTextfield.getText().isEmpty()
                || newPasswordTextfield.getText().isEmpty()
                || confirmPasswordTextfield.getText().isEmpty();
        if (isInputAnyEmpty) {
            throw new SchnopsnException(TranslationManager.translate("txtInputIncomplete"));
        }
    }

    private void validateEmailAddress() throws SchnopsnException {
        // The text is trimmed before checking, so surrounding spaces do not make an address
        // invalid.
        if (!Globals.isEmailValid(emailTextfield.getText().trim())) {
            throw new SchnopsnException(TranslationManager.translate("alertTextInvalidEmail"));
        }
    }

    private void validateNewPasswordMinimumLength() throws SchnopsnException {
        // Only the new field is length-checked; the later equality check guarantees the confirm
        // field has the same length.
        if (newPasswordTextfield.getText().length() < PASSWORD_LENGTH_MINIMUM) {
            throw new SchnopsnException(TranslationManager.translate("txtPasswordMinimumLength", PASSWORD_LENGTH_MINIMUM));
        }
    }

    private void validateNewPasswordEqualsConfirmPassword() throws SchnopsnException {
        // The comparison is exact and case-sensitive on the raw text, with no trimming, so a
        // trailing space in one field counts as a mismatch.
        if (!newPasswordTextfield.getText().contentEquals(confirmPasswordTextfield.getText())) {
            throw new SchnopsnException(TranslationManager.translate("txtConfirmedPasswordMismatch"));
        }
    }

    private void handleSchnopsnError(SchnopsnException exception) {
        displayMenuScreenBox(TranslationManager.translate("txtChangePasswordFailed"), exception.getMessage());
    }

    private void displayCurrentPasswordCheckFailedBox() {
        displayMenuScreenBox(TranslationManager.translate("txtChangePasswordFailed"), TranslationManager.translate("alertTextPasswordWrong"));
    }

    private void displayPasswordChangeSuccessfullyBox() {
        displayMenuScreenBox(TranslationManager.translate("txtPasswordChanged"), TranslationManager.translate("txtChangePasswordSuccess"));
    }

    private void displayPasswordChangeFailedBox() {
        displayMenuScreenBox(TranslationManager.translate("txtChangePasswordFailed"), TranslationManager.translate("alertTextPasswordWrong"));
    }

    private void displayResetPasswordBox() {
        String email = emailTextfield.getText().trim();
        displayMenuScreenBox(TranslationManager.translate("btnNewPassword"), TranslationManager.translate("logonPasswordSentDone", email));
    }

    private void displayMenuScreenBox(String title, String message) {
        // The loading box is dismissed first so it does not stay up next to the result.
        menuScreenDelegate.getLoadingBox().fadeOut();

        menuScreenDelegate.getYesBox().setBoxText(title, message);
        menuScreenDelegate.getYesBox().fadeIn();
    }

    public void onBack() {
        SchnopsnLog.v("onBack PasswordChangeBox");
        // Back navigation behaves exactly like the no/cancel action: it fades the box out and
        // wipes all fields.
        onClickedNo();
    }

    private void clearFields() {
        // The email is cleared as well, even though the user cannot retype it.
        emailTextfield.setText("");
        currentPasswordTextfield.setText("");
        newPasswordTextfield.setText("");
        confirmPasswordTextfield.setText("");
    }

}
