package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

/**
 * Asks a new player for a name before the first logon (action 710). OK stores the name and goes
 * on with the logon; a name needs two characters and must pass the bad-name check.
 */
public class NameBox extends YesBox {
    private final SchnopsnTextfield nameField;

    public NameBox(GameDelegate gameDelegate) {
        this(gameDelegate, "textBodyEnterName");
    }

    protected NameBox(GameDelegate gameDelegate, String textKey) {
        super(gameDelegate, 1100, 700);
        setBoxText(TranslationManager.translate("textTitleEnterName"), TranslationManager.translate(textKey));
        setAutoFadeOut(false);
        nameField = new SchnopsnTextfield(gameDelegate, TranslationManager.translate("txtName"), Globals.F_MEDIUM, Globals.C_TRANSPARENT_LIGHT);
        nameField.getStyle().isSimple = true;
        nameField.setSize(getWidth() - 150, 100);
        nameField.setPosition(getWidthH(), yesButton.getY() + yesButton.getHeight() + 40, Align.bottom);
        nameField.setMoveActor(this);
        addActor(nameField);
    }

    @Override
    public void onYes() {
        String name = nameField.getText().trim();
        if (name.length() < 2 || SchnopsnUtils.isBadName(name)) {
            nameField.reset();
            nameField.setInitText(TranslationManager.translate("textTitleEnterName"));
            return;
        }
        nameField.closeKeyboard();
        fadeOut();
        SchnopsnSettingsData.getInstance().setPlayername(name);
        SchnopsnSettingsData.getInstance().savePreferences();
        sendName();
    }

    /**
     * The logon waited for the name (MessageManager skips the woohoo request while it asks).
     */
    protected void sendName() {
        MessageManager.getInstance().sendWoohooEnabledRequest();
    }
}
