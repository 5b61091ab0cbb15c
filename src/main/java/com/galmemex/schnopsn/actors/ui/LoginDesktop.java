/*
 * Shows a box that asks for a desktop code, checks it with the server through MessageManager, and
 * on success stores the returned settings and user and opens the home screen. checkCode first
 * tries the saved code quietly and shows the box only when that check fails. testValid is the
 * shared path for both the saved code and the typed code: it asks the server, turns the reply into
 * a status from 0 to 3 with parseJson, and on status 3 saves the code and starts a quick logon.
 * The OK button's click handler maps the same status numbers to an error dialog, a cleared field
 * or a screen change.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

public class LoginDesktop extends Box {

    private final SchnopsnLabel title;
    private final SchnopsnLabel topLabel;
    private final SchnopsnTextButton button;
    private final SchnopsnTextfield codeField;

    /**
     * When change is true the box uses the change-code texts, and a tap on the black background
     * fades it out.
     */
    public LoginDesktop (final GameDelegate gameDelegate, float width, float height, int edgeBorder, boolean change) {
        super(gameDelegate, width, height, edgeBorder);

        title = getAssetManager().getBigLabel(Globals.C_BLACK);
        title.setSize(getWidth() - 130, 100.0f);
        title.setPosition(getWidthH(), getHeight() - 70, Align.top);
        if (change) {
            title.setText(TranslationManager.translate("desktopCodeChangeTitle"));
        } else {
            title.setText(TranslationManager.translate("desktopCodeTitle"));
        }
        addActor(title);

        topLabel = getAssetManager().getMediumLabel(Globals.C_DARK);
        topLabel.setSize(getWidth() - 130, 100.0f);
        topLabel.setPosition(getWidthH(), getHeight() - 220, Align.top);
        if (change) {
            topLabel.setText(TranslationManager.translate("desktopCodeChangeDetails"));
        } else {
            topLabel.setText(TranslationManager.translate("desktopCodeDetails"));
        }
        addActor(topLabel);

        codeField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("code"), Globals.F_BIG, Globals.C_TRANSPARENT_LIGHT);
        codeField.getStyle().isSimple = true;
        codeField.setPosition(getWidth() * 0.275f, getHeight() - 565, Align.top);
        codeField.setSize(getWidth() * 0.45f, 125);
        codeField.setAlignment(Align.center);
        addActor(codeField);

        button = getAssetManager().getBigTextButton(TranslationManager.translate("btnOK"), "png/ui/button_21_up", "png/ui/button_21_down");
        button.setPosition(getWidthH(), getHeight() - 600, Align.top);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // testValid has already saved the code and started the quick logon when it returns
                // 3, so the cases below only update the UI.
                int ret = testValid(codeField.getText());

                switch (ret) {
                    case 0:     // no answer from server
                        gameDelegate.getMenuScreenDelegate().getYesBox().setBoxText(TranslationManager.translate("textTitleError"), TranslationManager.translate("txtNoInternet"));
                        gameDelegate.getMenuScreenDelegate().getYesBox().fadeIn();
                        break;
                    case 1:     // wrong code
                    // A wrong code and a malformed reply are treated the same way: the typed text
                    // is cleared and the wrong-code hint is shown as the field's placeholder.
                    case 2:     // Error getting data
                        codeField.reset();
                        codeField.setInitText(TranslationManager.translate("desktopWrongCode"));
                        break;
                    case 3:
                        //correct code --> login
                        fadeOut();
                        gameDelegate.setScreen(new HomeScreen(gameDelegate));
                        break;
                }
            }
        });
        addActor(button);

        if (change) {
            blackBg.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    fadeOut();
                }
            });
        }

        // The constructor ends faded out, so the box is shown only when a later call fades it in.
        fadeOut();
    }

    public void checkCode() {
        fadeInLoading();

        // This may be null if no code was saved, and it is still sent to the server check.
        String code = SchnopsnSettingsData.getInstance().getDesktopCode();

        // Only whether a code exists is logged, never the code itself.
        SchnopsnLog.v("DESKTOP CODE IS " + (code != null ? "SET" : "NOT SET"));

        // Any status other than 3 (no reply, wrong code or bad data) shows the box with the
        // default placeholder. The loading overlay is hidden on both branches.
        if (testValid(code) != 3) {
            codeField.setInitText(TranslationManager.translate("code"));
            fadeIn();
            fadeOutLoading();
        }
        else {
            fadeOutLoading();
        }
    }

    private int testValid(String code) {

        // A null reply means no answer; parseJson maps it to status 0.
        JSONObject json = MessageManager.getInstance().checkDesktopCode(code);

        int ret = parseJson(json);

        System.out.println("RETURN VALUE: " + ret);

        // Only status 3 has side effects. Statuses 0, 1 and 2 are returned unchanged.
        switch (ret) {
            case 1:     // wrong code
            case 2:     // Error getting data
            case 0:
                break;
            case 3:
                SchnopsnLog.v("Setting Desktop Code");
                // The code is stored so that a later checkCode can read it back with
                // getDesktopCode.
                SchnopsnSettingsData.getInstance().setDesktopCode(code);
                MessageManager.getInstance().quickLogon();
                break;
        }

        return ret;
    }

    private int parseJson(JSONObject json) {
        if (json == null) {
            return 0;
        }

        // A null reply gives 0 and a reply without "success" gives 2. For example,
        // {"success":false} gives 1, while success true gives 3 only after the settings and user
        // are saved.
        if (json.has("success")) {
            boolean success = json.getBoolean("success");

            if (success) {

                JSONObject jsonObjectSettings = json.getJSONObject("settings");
                saveSettingsFromJSON(jsonObjectSettings);
                String localid = json.getString("localid");
                JSONObject jsonObjectUser = json.getJSONObject("user");
                saveUserFromJSON(jsonObjectUser, localid);
                return 3;       // all codes OK
            } else {
                return 1;       // wrong code
            }
        } else {
            return 2;           // error getting data
        }
    }

    private void saveSettingsFromJSON(JSONObject settings) {
        try {
            SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();

            // Missing keys fall back to defaults: sounds, ads and music off, and difficulty 2. If
            // any setter throws, the error is logged and the settings after it are not applied.
            data.setSoundsOn(settings.optBoolean("soundsOn", false));
            data.setAdEnabled(settings.optBoolean("adsEnabled", false));
            data.setMusicOn(settings.optBoolean("musicOn", false));
            data.setDoubleTap(settings.optBoolean("doubleTap"));
            data.setShowRestCards(settings.optBoolean("showRestCards"));
            data.setAiDifficulty(settings.optInt("difficulty", 2));
            data.setAutoSwitch(settings.optBoolean("autoSwitch"));

        } catch (Exception e) {
            SchnopsnLog.e(e);
        }
    }

    private void saveUserFromJSON(JSONObject jsonObjectUser, String localid) {
        SchnopsnLog.v("Save user from JSON");
        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();

        data.setServerUserID(jsonObjectUser.getLong("id"));
        data.setLocalref(localid);
        XMPPUser myXmppUser = new XMPPUser(jsonObjectUser);
        // The stored and cached profile image are cleared and image display is turned on, so the
        // previous user's picture is not kept.
        SchnopsnSettingsData.deleteImage();
        SchnopsnSettingsData.getInstance().setShowImage(true);
        SchnopsnSettingsData.getInstance().setMyImageCached(null);

        // This runs last, after the server user ID and local reference for the new user have been
        // written.
        MessageManager.getInstance().changeUser(myXmppUser, localid, 3, true);
    }
}
