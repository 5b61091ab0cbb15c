/*
 * Builds the settings screen as two Tables of rows shown one at a time in a single
 * SchnopsnScrollPane; the bottom bar's selection picks the page (0 for the game page, anything
 * else for the online page). Each choice row keeps its own index into a list of value keys. A
 * click moves the index on, writes the value through a setter, saves the preferences and reruns
 * initGlobals; rows marked online also confirm the logon again while logged on. Toggles are
 * choices over the off and on keys, and action rows run a Runnable. Changing the language rebuilds
 * the whole screen.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * The settings: game settings and online settings on two pages, switched in the bottom bar. Each
 * row's button steps through its values; a change is stored at once, and an online setting, like a
 * game setting that the desktop start takes back from the server, also goes to the server with a
 * new logon confirmation.
 */
public class SettingsScreenActor extends MenuScreenActor {
    /**
     * The shared settings object: every row reads its start value here and writes back through its
     * setters.
     */
    private final SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
    private final Table gamePage = new Table();
    private final Table onlinePage = new Table();
    private final BottomSettingsElement bottom;

    public SettingsScreenActor(final GameDelegate gameDelegate) {
        super(gameDelegate);
        disableBottomElement();
        final SchnopsnScrollPane pane = new SchnopsnScrollPane(gamePage);
        // Fills the area above the bottom bar.
        pane.setBounds(0, Globals.BOTTOM_BAR_HEIGHT, getWidth(), getHeight() - Globals.BOTTOM_BAR_HEIGHT);
        // Indexes 1 and 2 put the pane and the bottom bar low in the child order, so boxes
        // appended later with addActor draw over them.
        addActorAt(1, pane);
        bottom = new BottomSettingsElement(gameDelegate) {
            @Override
            public void selectionChanged(ButtonBar bar, int oldSelection, int selected) {
                // Both pages are built once in the constructor, so switching tabs keeps each row's
                // current index.
                pane.setActor(selected == 0 ? gamePage : onlinePage);
            }

            @Override
            public void clickExit() {
                gameDelegate.setScreen(new HomeScreen(gameDelegate));
            }
        };
        addActorAt(2, bottom);

        // The last argument marks a row as online. On the game page that is sounds, music, double
        // tap, auto switch and rest cards; every row on the online page is online.
        toggle(gamePage, "txtSounds", settings.isSoundsOn(), settings::setSoundsOn, true);
        toggle(gamePage, "txtMusic", settings.isMusicOn(), settings::setMusicOn, true);
        toggle(gamePage, "txtVibrate", settings.isVibrateEnabled(), settings::setVibrateEnabled, false);
        choice(gamePage, "txtDeck", Arrays.asList(SchnopsnSettingsData.DECKTYPE_DD, SchnopsnSettingsData.DECKTYPE_DDOLD, SchnopsnSettingsData.DECKTYPE_FR,
                SchnopsnSettingsData.DECKTYPE_MIXED, SchnopsnSettingsData.DECKTYPE_FR2), settings.getDeckType(), settings::setDeckType, false);
        choice(gamePage, "txtBackground", Arrays.asList(SchnopsnSettingsData.BKGND_WOOD, SchnopsnSettingsData.BKGND_CLASSIC, SchnopsnSettingsData.BKGND_GREEN,
                SchnopsnSettingsData.BKGND_STONE), settings.getBkgnd(), settings::setBkgnd, false);
        // Speed is stored as an int but stepped as the strings "1" to "8". A stored speed outside
        // that range matches no entry, so the row starts at "1".
        choice(gamePage, "txtGameSpeed", Arrays.asList("1", "2", "3", "4", "5", "6", "7", "8"), String.valueOf(settings.getGameSpeed()),
                speed -> settings.setGameSpeed(Integer.parseInt(speed)), false);
        toggle(gamePage, "txtCountDirectionUp", settings.isCountDirectionUp(), settings::setCountDirectionUp, false);
        toggle(gamePage, "txtDoubleTap", settings.isDoubleTap(), settings::setDoubleTap, true);
        toggle(gamePage, "txtAutoSwitch", settings.isAutoSwitch(), settings::setAutoSwitch, true);
        toggle(gamePage, "txtAutoAnnounce", settings.isAutoAnnounce(), settings::setAutoAnnounce, false);
        toggle(gamePage, "txtShowRestCards", settings.isShowRestCards(), settings::setShowRestCards, true);
        toggle(gamePage, "txtTurnCard", settings.isTurnCardEnabled(), settings::setTurnCardEnabled, false);
        toggle(gamePage, "txtBummerlCounter", settings.isShowBummerlCounter(), settings::setShowBummerlCounter, false);
        toggle(gamePage, "txtShowGameMessages", settings.isShowGameMessages(), settings::setShowGameMessages, false);
        toggle(gamePage, "txtSaveGameState", settings.isSaveGameState(), settings::setSaveGameState, false);
        // A language other than "de" or "en" starts the row at "de". The setter saves and then
        // swaps in a new SettingsScreen so every text is built in the new language; choice's own
        // save and initGlobals still run after it returns.
        choice(gamePage, "txtLanguage", Arrays.asList("de", "en"), TranslationManager.getLanguage(), language -> {
            settings.setSettingsLanguage(language);
            settings.savePreferences();
            gameDelegate.setScreen(new SettingsScreen(gameDelegate));
        }, false);

        toggle(onlinePage, "txtChatEnabled", settings.isChatenabled(), settings::setChatenabled, true);
        toggle(onlinePage, "txtChallengeEnabled", settings.isChallengeenabled(), settings::setChallengeenabled, true);
        toggle(onlinePage, "txtDoubleStakeEnabled", settings.isDoubleStakeEnabled(), settings::setDoubleStakeEnabled, true);
        toggle(onlinePage, "txtEmojiEnabled", settings.isEmojiEnabled(), settings::setEmojiEnabled, true);
        toggle(onlinePage, "txtShowImage", settings.isShowImage(), settings::setShowImage, true);
        choice(onlinePage, "txtGender", Arrays.asList(SchnopsnSettingsData.GENDER_UNSPECIFIED, SchnopsnSettingsData.GENDER_MALE, SchnopsnSettingsData.GENDER_FEMALE),
                settings.getGender(), settings::setGender, true);

        // Created and centred once here and opened only through the change-password row.
        final PasswordChangeBox passwordChangeBox = new PasswordChangeBox(gameDelegate, menuScreenDelegate);
        alignToCenter(passwordChangeBox);
        addActor(passwordChangeBox);
        // The row exists only if an email was stored when the screen was built; the email is read
        // again on each click.
        if (SchnopsnUtils.isFilled(settings.getEmail())) {
            action(onlinePage, "txtChangePassword", () -> {
                passwordChangeBox.prefillEmail(settings.getEmail());
                passwordChangeBox.fadeIn();
            });
        }
        // Opens the inherited logon box.
        action(onlinePage, "existingAccount", logon::fadeIn);
        // Desktop only; every click creates, centres and adds a new LoginDesktop box.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            action(onlinePage, "txtDesktopCode", () -> {
                LoginDesktop desktop = new LoginDesktop(gameDelegate, 1400, 800, 1, true);
                alignToCenter(desktop);
                addActor(desktop);
                desktop.fadeIn();
            });
        }
        // Nothing happens until the user confirms: only yes sends the delete request and goes back
        // to the home screen.
        action(onlinePage, "deleteUserTitle", () -> yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("deleteUserTitle"),
                TranslationManager.translate("deleteUserText"), new InfoBoxListener() {
                    @Override
                    public void yes() {
                        MessageManager.getInstance().sendDeleteUser();
                        gameDelegate.setScreen(new HomeScreen(gameDelegate));
                    }
                }, "Settings.deleteUser"));
    }

    /**
     * Maps a boolean onto the keys txtOff and txtOn. For a true value the index starts at 1; a
     * click wraps it to 0 and calls the setter with false.
     */
    private void toggle(Table page, String key, boolean value, final Consumer<Boolean> setter, boolean online) {
        choice(page, key, Arrays.asList("txtOff", "txtOn"), value ? "txtOn" : "txtOff", text -> setter.accept(text.equals("txtOn")), online);
    }

    /**
     * A row: the setting's name and a button that shows the translated value and steps to the
     * next one on each click.
     */
    private void choice(Table page, String key, final List<String> values, String value, final Consumer<String> setter, final boolean online) {
        // A one-element array lets the click lambda update the index. A value not in the list
        // gives indexOf -1, which becomes 0.
        final int[] index = {Math.max(0, values.indexOf(value))};
        SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_WHITE);
        label.setText(TranslationManager.translate(key));
        label.setAlignment(Align.left);
        // The name takes a 1000-wide first cell; the button fills the second column and ends the
        // row.
        page.add(label).width(1000).padTop(20);
        page.add(button(TranslationManager.translate(values.get(index[0])), button -> {
            // Steps in a cycle: with five deck types, index 4 goes back to 0.
            index[0] = (index[0] + 1) % values.size();
            button.setText(TranslationManager.translate(values.get(index[0])));
            setter.accept(values.get(index[0]));
            // Every click is saved and the globals reapplied at once, so nothing depends on
            // leaving the screen.
            settings.savePreferences();
            settings.initGlobals();
            // When not logged on, only the local store changes.
            if (online && MessageManager.getInstance().isLoggedOn()) MessageManager.getInstance().confirmLogon();
        })).padTop(20).row();
    }

    private void action(Table page, String key, final Runnable action) {
        // Action rows span both columns.
        page.add(button(TranslationManager.translate(key), button -> action.run())).colspan(2).padTop(20).row();
    }

    /**
     * The click hands the button itself to the callback, so choice can change its text.
     */
    private SchnopsnTextButton button(String text, final Consumer<SchnopsnTextButton> clicked) {
        final SchnopsnTextButton button = getAssetManager().getSmallTextButton(text, "png/ui/button_41_up", "png/ui/button_41_down");
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clicked.accept(button);
            }
        });
        return button;
    }

    /**
     * Selects the bottom bar's second entry, which selectionChanged maps to the online page.
     */
    public void clickOnlineTab() {
        bottom.select(1);
    }
}
