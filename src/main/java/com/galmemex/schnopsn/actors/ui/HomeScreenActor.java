/*
 * Builds the main menu as a scene2d actor: a logo, a two-by-two grid of mode buttons, a top bar of
 * settings, help and account buttons, a high-score panel, a premium crown and an instant-play
 * credit button. Every mode button ends in goToScreenCheck, which opens the training and settings
 * screens directly and puts every other target behind checks for logon, consent, locked and
 * deleted accounts. Server events reach a receiver registered in the constructor, keyed by
 * reaction codes, and change visibility, dialogs and logon state. Logon is retried by the
 * base-class timer through onUpdateTime until reaction 270 sets the shared isQuickLogon flag, and
 * app focus events drive the app-open ad check in openAd.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.HelpshiftListener;
import com.galmemex.schnopsn.NativeCallbackListener;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.GameScreen;
import com.galmemex.schnopsn.screens.LoginScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Main menu root actor; the constructor creates and places every child, so the order of addActor
 * calls there is also the drawing order, with later actors on top.
 */
@SuppressWarnings("Convert2Lambda")
public class HomeScreenActor extends MenuScreenActor {
    /**
     * Static and package-visible, so it is shared by every instance and survives a rebuilt home
     * screen; this class only ever sets it to true, on reaction 270, and while it is false
     * onUpdateTime keeps calling logon and goToScreenCheck treats an unknown user as an error.
     */
    static boolean isQuickLogon;
    private final SchnopsnTextButton game;
    private final SchnopsnTextButton online;
    private final SchnopsnTextButton tournament;
    private final SchnopsnTextButton training;
    private final SchnopsnTextButton liga;
    private final NotificationButton help;
    private final Button settings;
    private final Button account;
    private final Image box;
    private final Image logo;
    private final Image premiumImage;
    private final SchnopsnActor buttons;
    private final Table table;
    private final SchnopsnLabel premiumLabel;
    private final DifficultyBox difficultyBox;
    private final HiscoreElement hiscore;
    private final InfoBoxListener exitGameListener;
    private final SchnopsnLabel schnopsnLabel;
    private final SchnopsnLabel boxBody;
    private final ChangeNameBox cnb;
    /**
     * Whether the training screen should resume the saved offline game; written by the continue
     * dialog and the training click path, and read only when goToScreenCheck builds the
     * GameScreen.
     */
    private boolean isRestore = false;
    /**
     * Milliseconds at which the app last went to the background; it starts at 0, so a focus event
     * before any background event gives openAd a very large idle time.
     */
    private long openAdTime = 0;
    /**
     * Starts a game at the last stake straight from the menu; its visibility is decided only by
     * checkInstantPlayButtonVisible.
     */
    private CreditButton instantPlayButton;
    private Image dummyBottom;


    /**
     * Creates all children, wires their listeners, registers the server-event receiver and starts
     * logon; the help count callback and the receiver read help and boxBody, which are assigned
     * later in this constructor, so they depend on being called after construction finishes.
     */
    public HomeScreenActor(final GameDelegate gameDelegate) {
        super(gameDelegate);
        updateTime = 5;
        enableConnectionErrorBox = false;
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        //Init Button;
        gameDelegate.getGameListener().getHelpshiftNotificationCount(new HelpshiftListener() {
            @Override
            public void helpshiftUpdated(int count) {
                help.setText(String.valueOf(count));
            }
        });
        game = getAssetManager().getBigTextButton(TranslationManager.translate("btTextPlay"), "png/home/play_up", "png/home/play_down");
        online = getAssetManager().getBigTextButton(TranslationManager.translate("statusOnline"), "png/home/online_up", "png/home/online_down");
        tournament = getAssetManager().getBigTextButton(TranslationManager.translate("btTextTournament"), "png/home/tournament_up", "png/home/tournament_down");
        training = getAssetManager().getBigTextButton(TranslationManager.translate("btTextSingleplayer"), "png/home/training_up", "png/home/training_down");
        liga = getAssetManager().getBigTextButton(TranslationManager.translate("btnLiga"), "png/ui/button_21_up", "png/ui/button_21_down");
        ((SchnopsnTextButtonStyle) game.getStyle()).dxLabel = 20;
        ((SchnopsnTextButtonStyle) online.getStyle()).dxLabel = 20;
        ((SchnopsnTextButtonStyle) tournament.getStyle()).dxLabel = 40;
        ((SchnopsnTextButtonStyle) training.getStyle()).dxLabel = 20;

        help = new NotificationButton(gameDelegate, NotificationButton.SUPPORT);
        settings = getAssetManager().getButton("png/ui/settings_up", "png/ui/settings_down");

        account = getAssetManager().getButton("png/ui/at_sign_up", "png/ui/at_sign_down");

        box = gameDelegate.getAssetManager().getImage("png/ui/box1");
        addActor(box);
        float logoScale;
        // Hungarian, Romanian, Slovene, Croatian, English and Slovak each get their own logo at
        // scale 1.3; any other language falls back to the default logo at 1.15, and this scale
        // feeds the layout factor computed below.
        if (TranslationManager.getLanguage().equals("hu")) {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo_hu");
            logoScale = 1.3f;
        } else if (TranslationManager.getLanguage().equals("ro")) {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo_ro");
            logoScale = 1.3f;
        } else if (TranslationManager.getLanguage().equals("sl")) {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo_sl");
            logoScale = 1.3f;
        } else if (TranslationManager.getLanguage().equals("ro")) {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo_ro");
            logoScale = 1.3f;
        } else if (TranslationManager.getLanguage().equals("hr")) {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo_hr");
            logoScale = 1.3f;
        } else if (TranslationManager.getLanguage().equals("en")) {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo_en");
            logoScale = 1.3f;
        } else if (TranslationManager.getLanguage().equals("sk")) {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo_sk");
            logoScale = 1.3f;
        } else {
            logo = gameDelegate.getAssetManager().getImage("png/home/logo");
            logoScale = 1.15f;
        }
        // A centered origin makes any later scaling or rotation pivot on the middle of the logo.
        logo.setOrigin(logo.getWidth() / 2, logo.getHeight() / 2);

        premiumImage = gameDelegate.getAssetManager().getImage("png/ui/badge/shop/crown");
        premiumImage.setY(getHeightH(), Align.center);
        // The crown is shrunk to 70% first and its origin set afterwards, so the origin is the
        // center of the reduced size.
        premiumImage.setSize(premiumImage.getWidth() * 0.7f, premiumImage.getHeight() * 0.7f);
        premiumImage.setOrigin(premiumImage.getWidth() / 2, premiumImage.getHeight() / 2);

        // Hidden reaction on the logo: the counter belongs to this one listener, and once it
        // passes 7 (the eighth click) the jump and sound play and the count starts over, so every
        // eighth click repeats it.
        logo.addListener(new ClickListener() {
            int counter = 0;

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                counter++;
                if (counter > 7) {
                    counter = 0;
                    // Up by 150 units in 0.2 s, then down by 150 with a bounce, so the logo ends
                    // exactly at its layout position.
                    logo.addAction(Actions.sequence(
                            Actions.moveBy(0, 150, 0.2f, Interpolation.fade),
                            Actions.moveBy(0, -150, 0.2f, Interpolation.bounceOut)
                            ));
                    // The sound is scheduled on this actor with the same 0.2 s delay as the upward
                    // move, so it plays as the logo reaches the top of its jump.
                    addAction(Actions.sequence(Actions.delay(0.2f),
                            new RunAction() {
                                @Override
                                public void run() {
                                    getAssetManager().playSound("sounds/vierzig.mp3", 1, false);
                                }
                            }));
                }
            }
        });

        // Scales the logo with the screen proportions; if HEIGHT / WIDTH evaluates to 0.5625 and
        // logoScale is 1.3, fact is 1.3 × 1.7777778 × 0.5625 ≈ 1.3.
        float fact = logoScale * 1.7777778f * (Globals.HEIGHT / Globals.WIDTH);
        // Moves only a quarter of the way from 1 toward fact, so the button block changes size
        // less than the logo: fact 1.3 gives 1 − (−0.3)/4 = 1.075, fact 0.9 gives 0.975.
        float smallFact = 1.0f - (1.0f - fact) / 4.0f;

        SchnopsnLog.v("Fact is " + fact + " Small Fact is " + smallFact);
        //Init Table;
        buttons = new SchnopsnActor(gameDelegate);
        // With smallFact 1.075 the block is 1200 wide and about 397.75 high; the four mode buttons
        // are laid out inside this size.
        buttons.setSize(1200, 370 * smallFact);

        table = new Table();
        // The table spans the full width and the height above the bottom bar plus a fifth of the
        // bar; setY below puts its bottom edge at that same offset, so it exactly fills the space
        // above.
        table.setSize(getWidth(), getHeight() - Globals.BOTTOM_BAR_HEIGHT - Globals.BOTTOM_BAR_HEIGHT / 5);

        // Free height left after the scaled logo and button block, in fifths; the logo takes two
        // fifths as top padding and the buttons one. Example: table 1000, logo 400, buttons 400
        // gives pad 40, logo padTop 80, buttons padTop 40. Math.max keeps padding at 0 instead of
        // negative when the content is taller than the table.
        float pad = Math.max((table.getHeight() - logo.getHeight() * fact - buttons.getHeight()
        ) / 5, 0);

        table.setY(Globals.BOTTOM_BAR_HEIGHT + Globals.BOTTOM_BAR_HEIGHT / 5);
        table.add(logo).padTop(pad * 2).size(logo.getWidth() * fact, logo.getHeight() * fact).row();
        table.add(buttons).padTop(pad).row();

        // Corner alignment makes a two-by-two grid inside the buttons actor: play top-left, online
        // top-right, tournament bottom-left, training bottom-right; the positions are relative to
        // that actor, so the table moves all four together.
        game.setPosition(0, buttons.getHeight(), Align.topLeft);
        online.setPosition(buttons.getWidth(), buttons.getHeight(), Align.topRight);
        tournament.setPosition(0, 0);
        training.setPosition(buttons.getWidth(), 0, Align.bottomRight);
        liga.setPosition(1450, 928, Align.topRight);
        buttons.addActor(game);
        buttons.addActor(online);
        buttons.addActor(tournament);
        buttons.addActor(training);


        // Logs the chosen stake, tells the shared setup box to come back to the home screen
        // afterwards, then creates the game at that stake.
        CreditButtonListener creditListener = new CreditButtonListener() {
            @Override
            public void clickedButton(XMPPUser user, int value, int stake) {
                JSONObject obj = new JSONObject();
                obj.put("stake",stake);
                SchnopsnLog.logScreen("INSTANT_GAME_BUTTON",obj);
                gameSetupBox.setGoToHomeScreen(true);
                gameSetupBox.createGame(stake, 0, 10000, false);
            }
        };
        instantPlayButton = new CreditButton(gameDelegate, creditListener);
        // The button starts with the stored last stake, truncated to an int.
        instantPlayButton.update((int) SchnopsnSettingsData.getInstance().getLastStake());

        // The top bar is built from the right: settings pinned at the top-right corner, help
        // placed left of settings, account left of help; the instant-play button sits under
        // settings, one settings height plus padding lower, and its visibility is settled at once.
        settings.setPosition(getWidth() - 40, getHeight() - Globals.EXIT_PAD_Y - 15, Align.topRight);
        alignToRight(help, settings, Globals.EXIT_PAD_X);
        alignToRight(account, help, Globals.EXIT_PAD_X);
        instantPlayButton.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y * 2 - 20 - settings.getHeight(), Align.topRight);
        checkInstantPlayButtonVisible();
        premiumImage.setPosition(getWidth() - Globals.EXIT_PAD_X * 2, Globals.BOTTOM_BAR_HEIGHT * 1.8f + Globals.EXIT_PAD_Y * 2, Align.topRight);

        premiumLabel = getAssetManager().getLabel(Globals.F_SMALL, Globals.C_WHITE);
        premiumLabel.setText("30");
        premiumLabel.setPosition(premiumImage.getX() + premiumImage.getWidth() / 2, premiumImage.getY() - premiumImage.getHeight() / 5);
        addActor(premiumLabel);

        difficultyBox = new DifficultyBox(gameDelegate, menuScreenDelegate) {
            @Override
            public void onDifficultySelected(int value) {
                // Preferences are reloaded before the change and saved right after, so the stored
                // difficulty is updated before the training screen opens; isRestore is not touched
                // here, and every path that shows this box has already set it to false.
                SchnopsnSettingsData instance = SchnopsnSettingsData.getInstance();
                instance.loadPreferences();
                instance.setAiDifficulty(value);
                instance.savePreferences();
                HomeScreenActor.this.difficultyBox.fadeOut();
                HomeScreenActor.this.goToScreenCheck(Globals.TRAINING_SCREEN);
            }
        };
        alignToCenter(difficultyBox);
        // The box starts hidden; only the training button path fades it in.
        difficultyBox.fadeOut();
        addActor(difficultyBox);

        addActor(premiumImage);

        // Offers to resume a saved offline game when one exists and saving is enabled, otherwise
        // opens the difficulty box; whether earnings are shown in that box depends on being logged
        // on.
        training.addListener(new ClickListener() {

            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                JSONObject gameState = SchnopsnSettingsData.getInstance().getGameState();
                difficultyBox.showEarnings(MessageManager.getInstance().isLoggedOn());
                if (gameState != null && SchnopsnSettingsData.getInstance().isSaveGameState()) {

                    long timestamp = gameState.getLong("timestamp");
                    Date date = new Date(timestamp);
                    // HH:mm shows only the time of day, which is enough because only saves from
                    // the last 24 hours reach the dialog.
                    SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
                    String dateFormatted = formatter.format(date);

                    // offer to continue only saved games younger than one day
                    if (System.currentTimeMillis() - 24 * 60 * 60 * 1000 < timestamp) {
                        menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("continueGameOfflineTitle"),
                                TranslationManager.translate("continueGameOfflineBody", dateFormatted), new InfoBoxListener() {
                                    @Override
                                    public void yes() {
                                        isRestore = true;
                                        goToScreenCheck(Globals.TRAINING_SCREEN);
                                    }

                                    @Override
                                    public void no() {
                                        // Declining clears the saved state so it is not offered
                                        // again, then a fresh game starts through the difficulty
                                        // box.
                                        SchnopsnSettingsData.getInstance().setGameState(null);
                                        isRestore = false;
                                        difficultyBox.fadeIn();
                                    }
                                }, "HomeScreen.ContinueOffline"
                        );
                    } else {
                        isRestore = false;
                        difficultyBox.fadeIn();
                    }
                } else {
                    isRestore = false;
                    difficultyBox.fadeIn();
                }
            }
        });
        help.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                gameDelegate.showHelp();
            }
        });

        // Online, play, tournament and settings all go through goToScreenCheck, so the logon and
        // account checks live in one place.
        online.addListener(new ClickListener() {

            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                goToScreenCheck(Globals.ONLINE_SCREEN);
            }
        });
        game.addListener(new ClickListener() {

            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                goToScreenCheck(Globals.PLAY_SCREEN);
            }
        });
        tournament.addListener(new ClickListener() {

            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                goToScreenCheck(Globals.TOURNAMENT_SCREEN);
            }
        });
        addActor(instantPlayButton);
        settings.addListener(new ClickListener() {
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                goToScreenCheck(Globals.SETTINGS_SCREEN);
            }
        });
        // Opens the base-class logon box and hides the logon-text bubble that reaction 690 may
        // have shown.
        account.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                logon.fadeIn();
                box.setVisible(false);
                boxBody.setVisible(false);
            }
        });


        hiscore = new HiscoreElement(gameDelegate, menuScreenDelegate);
        hiscore.setPosition(Globals.EXIT_PAD_X, getHeight(), Align.topLeft);


        // Used by onBackRoot; yes exits the application, no only closes the dialog.
        exitGameListener = new InfoBoxListener() {
            public void yes() {
                Gdx.app.exit();
            }

            public void no() {
            }
        };
        addSpecialOfferActor();

        // On desktop the help and account buttons are created and positioned but never added, so
        // they are not shown there.
        if (!Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
            addActor(help);
            addActor(account);
        }
        addActor(settings);
        addActor(table);
        addActor(hiscore);

        SchnopsnSettingsData.getInstance().isUserKnown();

        // Full-screen overlay holding a big centered label; it is not touchable, so it never takes
        // clicks meant for the buttons beneath.
        SchnopsnActor schnopsnActor = new SchnopsnActor(gameDelegate);
        schnopsnActor.setSize(getWidth(), getHeight());

        schnopsnLabel = getAssetManager().getLabel(Globals.F_BIG, Globals.C_VERY_DARK);
        alignToCenter(schnopsnLabel);
        schnopsnActor.addActor(schnopsnLabel);
        schnopsnActor.setTouchable(Touchable.disabled);
        addActor(schnopsnActor);

        // getReactions lists the codes this receiver accepts; actionReceived tests each code in
        // its own if, and since reaction is a single value at most one branch runs per call.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{270, 440, 10, 430, 670, 190, 690, 710};
            }

            @Override
            public void actionReceived(int reaction) {
                if (reaction == 270) {
                    SchnopsnLog.v("isQuickLogon true , Server User ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
                    isQuickLogon = true;
                }
                if (reaction == 710) {
                    SchnopsnLog.v("isQuickLogon true , Server User ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
                    // Reaction 710 opens the base-class name box.
                    nameBox.fadeIn();
                }
                if (reaction == 10) {
                    checkInstantPlayButtonVisible();
                }


                if (reaction == 440) {
                    // Consent is asked only while the user has not declined; a declined user is
                    // asked again from goToScreenCheck instead.
                    if (!SchnopsnSettingsData.getInstance().isConsentDeclined()) {
                        askForConsent();
                    }
                }
                if (reaction == 190) {
                    updatePremium();
                }

                if (reaction == 690) {
                    String receiveLogonText = MessageReceiver.getInstance().getLogonText();
                    SchnopsnLog.v("Logon Text received: " + receiveLogonText);
                    box.setVisible(true);
                    boxBody.setVisible(true);
                    boxBody.setText(receiveLogonText);

                    // Each cycle lasts 0.40 + 0.25 + 0.35 = 1.0 s and ends where it began (+20,
                    // −20), so 28 repeats bounce the account button for about 28 seconds.
                    account.addAction(Actions.repeat(28, Actions.sequence(
                            Actions.delay(0.40f), Actions.moveBy(0, 20, 0.25f),
                            Actions.moveBy(0, -20, 0.35f, Interpolation.bounceOut))));
                }

                if (reaction == 430) {
                    SchnopsnLog.v("User Deleted!");
                    // Online settings are reset, the user marked deleted and the server ID zeroed
                    // before the receiver singleton is cleared and logged off; goToScreenCheck
                    // then shows the deleted-user box instead of the login screen while
                    // isUserKnown reports false.
                    SchnopsnSettingsData.getInstance().resetOnlineSettings(false);
                    SchnopsnSettingsData.getInstance().setDeletedUser(true);
                    SchnopsnSettingsData.getInstance().setServerUserID(0L);
                    MessageReceiver.clearInstance();
                    MessageManager.getInstance().logOff();
                    if (bottomElement != null && bottomElement.isVisible()) {
                        bottomElement.setVisible(false);
                    }
                }
                if (reaction == 670) {
                    SchnopsnLog.i("ASK NAME RECEIVED");
                    checkUserName();
                }
            }

            @Override
            public String getReceiverName() {
                return "HomeScreenActor";
            }
        });

        // On desktop, a missing user opens the desktop login and an existing one goes straight to
        // afterLogon; other platforms start the regular logon.
        if (Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
            SchnopsnLog.v(" Checking Desktop Login");
            if (MessageReceiver.getInstance().getMyUser() == null) {
                SchnopsnLog.v("No user, logging in for Desktop");
                checkDesktopLogin();
            } else {
                afterLogon();
            }
        } else {
            logon();
        }

        // Records when the app is backgrounded and runs openAd on focus; afterLogon replaces this
        // listener with one that does the same when ads are enabled.
        gameDelegate.getGameListener().setNativeCallbackListener(new NativeCallbackListener() {
            @Override
            public void onAppFocus() {
                SchnopsnLog.v("Home Screen Focus");
                openAd();
            }

            @Override
            public void onAppEnterBackground() {
                openAdTime = System.currentTimeMillis();
            }
        });

        boxBody = gameDelegate.getAssetManager().getSmallLabel(Globals.C_DARK);
        addActor(boxBody);

        getAssetManager().playSound("sounds/theme.mp3", 1, true);
        addFreeCredits(Globals.EXIT_PAD_X, Globals.BOTTOM_BAR_HEIGHT * 1.8f, this);
        showFreeCredits(false);

        // The bubble is scaled by 1.275 and its top-left placed just under the account button, 31%
        // of the button height lower; the text is inset 19% of the box width and 15% of its height
        // from the box origin.
        box.setScale(1.275f);
        box.setPosition(account.getX(), account.getY() - account.getHeight() * 0.31f, Align.topLeft);
        boxBody.setPosition(box.getX() + box.getWidth() * 0.19f, box.getY() + box.getHeight() * 0.15f, Align.topLeft);
        boxBody.setSize(box.getWidth() * 0.85f, box.getHeight() * 0.95f);

        cnb = new ChangeNameBox(gameDelegate);
        alignToCenter(cnb);
        addActor(cnb);

        box.setVisible(false);
        boxBody.setVisible(false);

        // Runs last, once the crown, its label and the account button all exist.
        updatePremium();
    }

    /**
     * All three must hold: last stake at or above the configured limit, a known user, and credits
     * covering the stake. Example: limit 100, last stake 500, credits 400 hides the button;
     * credits 600 shows it.
     */
    public void checkInstantPlayButtonVisible() {
        if (SchnopsnSettingsData.getInstance().getLastStake() >= SchnopsnSettingsData.getInstance().configInstantPlayCreditsLimit()
                && MessageReceiver.getInstance().getMyUser() != null
                && MessageReceiver.getInstance().getMyUser().getCredits() >= SchnopsnSettingsData.getInstance().getLastStake()) {
            instantPlayButton.setVisible(true);
        } else {
            instantPlayButton.setVisible(false);
        }
    }

    @Override
    public void act(float delta) {
        super.act(delta);
        // Feeds the frame time to the base-class timer that leads to onUpdateTime.
        updateTime(delta);
    }

    /**
     * Computes how long the app was in the background, may show an app-open ad, and records an
     * idle event after a long absence; any exception is only logged, so a focus callback cannot
     * crash the app.
     */
    public void openAd() {
        try {
            long opentime = System.currentTimeMillis();
            // Integer division drops the remainder: 90,900 ms becomes 90 seconds.
            long diffSeconds = (opentime - openAdTime) / 1000;

            Screen screen = gameDelegate.getScreen();
            if (screen != null) {
                String className = screen.getClass().getName();
                // The screen is identified by class-name suffix, so only screens named ending in
                // HomeScreen, OnlineScreen or TournamentScreen qualify.
                boolean isHomeScreen = className.endsWith("HomeScreen") || className.endsWith("OnlineScreen") || className.endsWith("TournamentScreen");

                long appOpenAdIntervalSeconds = SchnopsnSettingsData.getInstance().getAppOpenAdIntervalSeconds();
                SchnopsnLog.v("INTMAN App Focus, diff is " + diffSeconds + " screen " + className + " home " +
                        isHomeScreen + " ad Diff seconds is " + InterstitialManager.getInstance().adDiffSeconds() + " interval is " + appOpenAdIntervalSeconds);
                // Example: interval 120, background 150 s, last ad 45 s ago shows an ad;
                // background 90 s shows none, but 90 > 60 still records an idle event below.
                if (isHomeScreen && SchnopsnSettingsData.getInstance().isAdEnabled() && InterstitialManager.getInstance().adDiffSeconds() > 30) {
                    if (diffSeconds >= appOpenAdIntervalSeconds) {
                        InterstitialManager.getInstance().showAppOpen();
                    }
                }
            }
            SchnopsnLog.v("App was in Background for " + diffSeconds);
            if (diffSeconds > 60) {
                InterstitialManager.getInstance().setLastIdleAdEvent(new Date());
            }
        } catch (Exception e) {
            SchnopsnLog.iStrange("Exception on onAppFocus: " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    @Override
    public void onUpdateTime() {
        super.onUpdateTime();
        // Retries logon on every timer tick until reaction 270 sets isQuickLogon.
        if (!isQuickLogon) {
            logon();
        }
    }

    /**
     * Opens the change-name box only when a user exists, has a name, and that name is flagged by
     * isBadName; a missing user or null name does nothing.
     */
    private void checkUserName() {
        if (MessageReceiver.getInstance().getMyUser() != null) {
            String name = MessageReceiver.getInstance().getMyUser().getName();
            if (name != null && SchnopsnUtils.isBadName(name)) {
                cnb.fadeIn();
            }
        }

    }

    /**
     * Zero or more remaining days shows the crown with the count, so 0 still shows "0"; a negative
     * value hides both. The account button is shown only while the user has no account.
     */
    public void updatePremium() {
        if (SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() >= 0) {
            premiumImage.setVisible(true);
            premiumLabel.setVisible(true);
            premiumLabel.setText(String.valueOf(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining()));
        } else {
            premiumImage.setVisible(false);
            premiumLabel.setVisible(false);
        }
        account.setVisible(!SchnopsnSettingsData.getInstance().isHasAccount());
    }

    /**
     * Removes the placeholder bottom image if present, clears loading, refreshes scores and the
     * crown, and swaps in the ad-aware focus listener when ads are enabled.
     */
    @Override
    public void afterLogon() {
        super.afterLogon();

        if (dummyBottom != null) {
            dummyBottom.remove();
        }
        fadeOutLoading();
        hiscore.refresh();
        updatePremium();
        if (SchnopsnSettingsData.getInstance().isAdEnabled()) {
            gameDelegate.getGameListener().setNativeCallbackListener(new NativeCallbackListener() {
                @Override
                public void onAppFocus() {
                    SchnopsnLog.v("After Logon Focus");
                    openAd();
                }

                @Override
                public void onAppEnterBackground() {
                    openAdTime = System.currentTimeMillis();
                }
            });
        }
    }

    /**
     * Training and settings open at once; every other target must pass, in order, the logon,
     * consent, lock and known-user checks, each of which shows a box or screen and stops.
     */
    public void goToScreenCheck(int screen) {
        SchnopsnLog.v("Going to Screen " + screen + " Server user ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
        if (screen == Globals.TRAINING_SCREEN) {
            SchnopsnLog.v("Tap on Training Screen");
            gameDelegate.setScreen(new GameScreen(gameDelegate, true, isRestore));
        } else if (screen == Globals.SETTINGS_SCREEN) {
            gameDelegate.setScreen(new SettingsScreen(gameDelegate));
        } else {
            // Only applies before reaction 270: an unknown user then gets error box I1, while
            // after quick logon the same user goes on to the login screen.
            if (!isQuickLogon && !SchnopsnSettingsData.getInstance().isUserKnown()) {
                SchnopsnLog.v("SHOWING INITIAL ERROR BOX - Server User ID is " + SchnopsnSettingsData.getInstance().getServerUserID());

                showErrorBox("I1");
                return;
            }

            if (SchnopsnSettingsData.getInstance().isConsentDeclined()) {
                SchnopsnLog.logScreen("ASK_CONSENT");
                askForConsent();
                return;
            }
            // A negative Elo marks a locked account.
            if (MessageReceiver.getInstance().getMyUser() != null && MessageReceiver.getInstance().getMyUser().getElo() < 0) {
                displayLockedBox();
                return;
            }
            if (!SchnopsnSettingsData.getInstance().isUserKnown()) {
                if (SchnopsnSettingsData.getInstance().isDeletedUser()) {
                    displayDeletedUserFinallyBox();
                    return;
                }
                SchnopsnLog.logScreen("LOGIN_SCREEN");
                // The requested screen is passed to the login screen.
                gameDelegate.setScreen(new LoginScreen(gameDelegate, screen));
                return;
            }
            if (screen == Globals.ONLINE_SCREEN) {
                OnlineScreen onlineScreen = new OnlineScreen(gameDelegate, false);
                gameDelegate.setScreen(onlineScreen);
                // The poll offer is checked after the online screen is set and is handed to that
                // screen's menu actor only for a positive ID.
                int postId = PollfishManager.getInstance().pollOfferReady();
                if (postId > 0) {
                    onlineScreen.getMenuScreenActor().pollOffer(postId);
                }
            }
            // Online was handled above and matches neither branch here.
            if (screen == Globals.TOURNAMENT_SCREEN) {
                gameDelegate.setScreen(new TournamentScreen(gameDelegate));
            } else if (screen == Globals.PLAY_SCREEN) {
                gameDelegate.setScreen(new OnlineScreen(gameDelegate, true));
            }
        }
    }

    public void displayDeletedUserFinallyBox() {
        String titleText = TranslationManager.translate("deletedUserSuccessfullyTitle");
        String bodyText = TranslationManager.translate("deletedUserSuccessfullyText");
        // One-button box with an empty yes, so confirming only closes it; the tag string tells
        // this box apart in the queue.
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(titleText, bodyText, new InfoBoxListener() {
            @Override
            public void yes() {

            }
        }, "HomeScreen.UserDeleted");
    }

    public void displayLockedBox() {
        String titleText = TranslationManager.translate("lockedDialogTitle");
        String bodyText = TranslationManager.translate("lockedDialogText");
        // Same one-button pattern as the deleted-user box, under its own tag.
        menuScreenDelegate.getYesBox().addBoxTextQueueAndFadeIn(titleText, bodyText, new InfoBoxListener() {
            @Override
            public void yes() {

            }
        }, "HomeScreen.UserLocked");
    }

    @Override
    public void onBackRoot() {
        SchnopsnLog.v("onBackRoot HomeScreenActor");
        // Back at the root asks for confirmation, and exitGameListener exits only on yes.
        menuScreenDelegate.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleExitGame"),
                TranslationManager.translate("textBodyExitGame"), exitGameListener, "HomeScreen.exitGame"
        );
    }

    private void checkDesktopLogin() {
        // Centers a 1400 × 800 desktop login panel on this actor and starts its code check right
        // after adding it.
        LoginDesktop desktop = new LoginDesktop(gameDelegate, 1400, 800, 1, false);
        alignToCenter(desktop);
        addActor(desktop);
        desktop.checkCode();
    }


}
