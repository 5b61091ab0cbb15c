/*
 * Base scene2d actor for the game's menu screens. It builds a shared set of dialog boxes, wires
 * them to the message layer and the ad manager, and routes server actions, deep links, push
 * notifications and the back key to the right box or screen. The constructor creates the boxes
 * every menu needs and registers a first action receiver. afterLogon runs at most once per
 * instance and adds the bottom bar, the social and match boxes, and more receivers. Child boxes
 * reach the shared boxes through the anonymous MenuScreenDelegate. Empty methods such as
 * onUserListGotten, onTournamentListGotton and onBackRoot are hooks that subclasses can replace.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.DeepLinkListener;
import com.galmemex.schnopsn.communication.FluidDataManager;
import com.galmemex.schnopsn.communication.IGameActionReceiver;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.GameScreen;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SettingsScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.IRewardedCallback;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

/**
 * Holds the boxes as fields so the delegate, the listeners and subclasses can reach them. Fields
 * filled in afterLogon stay null until logon has been confirmed, so code that can run earlier
 * checks them for null first.
 */
public class MenuScreenActor extends SchnopsnActor {

    /**
     * Set by afterLogon before it builds anything, and copied into MessageReceiver. Several logon
     * confirmations can arrive in one session, and this flag keeps the post-logon boxes and
     * receivers from being created twice.
     */
    protected boolean afterLogonDone = false;
    /**
     * Starts true and this class never sets it again. When a profile image is tapped, its negation
     * goes to profileInfo.fadeIn as the third argument.
     */
    protected boolean isOffline = true;
    /**
     * When false, action 500 does not open the connection error box and action 750 does not close
     * it. The other actions ignore this flag.
     */
    protected boolean enableConnectionErrorBox = true;
    /**
     * Cleared only by disableBottomElement. While it is false, afterLogon returns at once, so the
     * bottom bar, the match boxes, the listeners and the extra receivers are never created.
     */
    protected boolean isBottomElemen = true;
    /**
     * A YesBox that also shows a loading indicator. It carries connecting, voucher-check and
     * match-waiting texts, and action 510 rewrites its text while a match is pending.
     */
    protected YesBox loadingBox;
    /**
     * General message box. Tags such as "Menu.errorBox" mark which message it is showing, and
     * hideErrorBox relies on that tag.
     */
    protected YesBox yesBox;
    protected YesNoBox yesNoBox;
    /**
     * Shown while a match cancel is in flight, and closed again by action 100.
     */
    protected WaitBox waitBox;
    protected BottomElement bottomElement;
    protected ChallengeBox challengeBox;
    protected InviteBox inviteBox;
    protected GameSetupBox gameSetupBox;
    protected RateAppBox rateAppBox;
    protected ProfileInfo profileInfo;
    protected TeamStatusInfo teamInfo;
    protected Chat chat;
    /**
     * Built in afterLogon and passed to profileInfo and friendCenter. It decides between invite,
     * challenge, free-credit offer and shop prompt.
     */
    protected CreditButtonListener creditButtonListener;
    /**
     * Assigned in afterLogon; until then it is null. Every box that opens a profile from an image
     * shares this one listener.
     */
    protected ProfileImageListener profileImageListener;
    protected MessageCenterNew messageCenterNew;
    FindTeamCenter tc;
    private TournamentInfo tournamentInfoDialog;
    /**
     * Shared yes/no handler for not-enough-credits prompts. Yes opens the classic shopBox, which
     * is read when the button is clicked, so the assignment further down in the constructor is
     * already done by then.
     */
    private final InfoBoxListener iapBoxListener;
    /**
     * Created in afterLogon. Connecting boxes opened before then get a null listener.
     */
    private InfoBoxListener waitForMatchListener;
    /**
     * Lowest countdown value shown so far while waiting for a match. The timer in action 510 only
     * writes values below it, so the text never counts back up.
     */
    private int matchCountdown;
    private HighscoreInfo highscoreInfo;
    private FriendCenter friendCenter;
    /**
     * When false, new-deck and reconnect game actions are ignored, so this screen neither switches
     * to GameScreen nor offers a reconnect. It starts as true.
     */
    private boolean isNewGamePossible = true;
    /**
     * Time the last tournament play dialog was requested; it is set back to null when the player
     * accepts. processNotificationID only shows a new tournament push dialog when more than 600
     * seconds have passed since this time.
     */
    private Date tournamentDialogTimeStamp = null;
    /**
     * Listener stored by the delegate's consentBox call. The consent box's yes and no handlers
     * report to it when it is not null, and it stays until the next call replaces it.
     */
    private ConsentResultListener conlist;
    protected MenuScreenDelegate menuScreenDelegate;
    private final SchnopsnLikeBox schnopsnLikeBox;
    private final SchnopsnHouseAdBox schnopsnHouseAdBox;
    private final SchnopsnPremiumPromoBox schnopsnPremiumPromoBox;
    private final LigaBox ligaBox;
    protected Login logon;
    /**
     * Keeps showFreeCredits from adding a second bounce animation while the first is set. It is
     * reset whenever the badge is hidden or no reward is configured.
     */
    private boolean creditsAnimating = false;
    private final ShopBox shopBox;
    private final ShopBoxNew shopBoxNew;
    private InviteEmailBox emailInviteBox;
    private Button freeCreditsButton;
    private SchnopsnLabel freeCreditsLabel;
    public ConsentBox consentBox;
    private final AchievementsBox achievementsBox;
    private final VoucherBox voucherBox;
    protected final NameBox nameBox;
    /**
     * Groups that onBack searches, in list order, for a box to close. The constructor sets it to
     * this actor alone, and subclasses can widen it with setBackRoot.
     */
    private LinkedList<? extends Group> backRoot;

    /**
     * texture selects the background drawn below everything, and background is passed only to
     * ShopBox. Boxes are created, centred and then added as children; this addition order later
     * sets both draw order and the back-key priority.
     */
    public MenuScreenActor(GameDelegate gameDelegate, final String texture, boolean background) {
        super(gameDelegate);
        SchnopsnLog.i("new menu screen " + this.getClass().getName());

        // Facade handed to child boxes. Its getters return the live fields, so a box gets whatever
        // instance exists at call time, null included for boxes made only in afterLogon.
        menuScreenDelegate = new MenuScreenDelegate() {
            @Override
            public Login getLoginDialog() {
                return logon;
            }

            @Override
            public void startReplayGame(XMPPFinishedBummerl xmppFinishedBummerl, XMPPUser match, long lReplayID) {
                gameDelegate.setScreen(new GameScreen(gameDelegate, xmppFinishedBummerl, match, lReplayID));
            }

            @Override
            public void showTeamProfile(Team team) {
                showTeam(team);
            }

            @Override
            public void inviteEmail() {
                emailInviteBox.fadeIn();
            }

            @Override
            public TournamentInfo getTournamentInfo() {
                return tournamentInfoDialog;
            }

            @Override
            public WaitBox getWaitBox() {
                return waitBox;
            }

            @Override
            public YesBox getYesBox() {
                return yesBox;
            }

            @Override
            public YesNoBox getYesNoBox() {
                return yesNoBox;
            }

            @Override
            public YesBox getLoadingBox() {
                return loadingBox;
            }

            @Override
            public void updateMessageCenter() {
                messageCenterNew.setUpTable();
            }

            @Override
            public void switchToChat(XMPPUser user) {
                chat.fadeIn(user);
            }

            @Override
            public LinkedList<Actor> getAllVisibleActors() {
                return MenuScreenActor.this.getAllVisibleActors();
            }

            // Offers a rewarded video only when the shortfall is below 19 credits and a rewarded
            // ad is loaded. It returns true when that offer was shown, so callers skip their own
            // not-enough-credits prompt.
            @Override
            public boolean checkFreeCredits(int credits, int stake) {
                SchnopsnLog.v("Checking for free Credits, i have " + credits + " i need " + stake);
                int missing = stake - credits;
                if (missing < 19) {
                    // The reward is one credit more than the gap. Example: credits 5 and stake 20
                    // give missing 15 and reward 16, and the video is then requested under the
                    // placement name ending in 16.
                    int reward = missing + 1;
                    if (InterstitialManager.getInstance().isRewardedReady()) {
                        SchnopsnLog.v("Rewarded Ad is ready");
                        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("notEnoughCreditsTitle"), TranslationManager.translate("notEnoughCreditsVideoText", String.valueOf(reward)), new InfoBoxListener() {
                            @Override
                            public void yes() {
                                InterstitialManager.getInstance().showRewardedVideo("admobreward" + reward, false, true);
                                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_REWARD_YES");
                            }

                            @Override
                            public void no() {
                                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_REWARD_NO");
                            }
                        }, "Menu.notEnoughCredits");
                        return true;
                    }
                    SchnopsnLog.v("No rewarded ready");
                }
                return false;
            }

            @Override
            public void fadeInIAP() {
                fadeInIAPBox();
            }

            @Override
            public void fadeInLoadingBox() {
                // Passing null makes fadeInConnectingBox use the generic connecting text instead
                // of a user name.
                fadeInConnectingBox(null);
            }

            @Override
            public void fadeInLigaBox() {
                ligaBox.fadeIn();
            }

            @Override
            public void fadeInFindTeam() {
                tc.fadeIn();
            }

            @Override
            public void consentBox(ConsentResultListener conlist) {
                // The listener is stored before the box opens, so the consent handlers can report
                // the answer back to this caller.
                MenuScreenActor.this.conlist = conlist;
                askForConsent();
            }

            @Override
            public void fadeInAchievement(XMPPArchievement achievement, XMPPUser myuser) {
                // The null check lets callers use this before the box exists. This is also the
                // only achievement path that passes false as the third argument.
                if (achievementsBox != null)
                    achievementsBox.fadeIn(achievement, myuser, false);
            }

            @Override
            public void fadeOutBoxes() {
                fadeOutSpecialBoxes();
            }

            @Override
            public void fadeInHiscore(String id) {
                showHiscore(id);
            }
        };

        // Any menu screen silences the theme music as soon as it is built.
        getAssetManager().stopSound("sounds/theme.mp3");

        // Covers the extended world height, so the boxes are centred against that larger area.
        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // Added first, so every later child draws above the background.
        this.addActor(getAssetManager().getBackgroundTexture(texture));

        loadingBox = new YesBox(gameDelegate);
        // Only this YesBox gets the loading indicator, which sets it apart from the plain yesBox
        // below.
        loadingBox.addLoading();
        alignToCenter(loadingBox);

        yesBox = new YesBox(gameDelegate);
        alignToCenter(yesBox);

        waitBox = new WaitBox(gameDelegate);
        alignToCenter(waitBox);

        yesNoBox = new YesNoBox(gameDelegate);
        alignToCenter(yesNoBox);

        schnopsnLikeBox = new SchnopsnLikeBox(gameDelegate);
        alignToCenter(schnopsnLikeBox);
        this.addActor(schnopsnLikeBox);

        schnopsnHouseAdBox = new SchnopsnHouseAdBox(gameDelegate);
        alignToCenter(schnopsnHouseAdBox);
        this.addActor(schnopsnHouseAdBox);

        schnopsnPremiumPromoBox = new SchnopsnPremiumPromoBox(gameDelegate, menuScreenDelegate);
        alignToCenter(schnopsnPremiumPromoBox);
        this.addActor(schnopsnPremiumPromoBox);

        // ligaBox, like logon, inviteBox and challengeBox, is faded out right after it is built,
        // so it starts hidden until something calls fadeIn.
        ligaBox = new LigaBox(gameDelegate, menuScreenDelegate);
        alignToCenter(ligaBox);
        ligaBox.fadeOut();
        this.addActor(ligaBox);

        // Login is built in user-change mode with 0 as its last argument. It is added last among
        // the constructor boxes, so it draws on top, and onBack never closes it.
        logon = new Login(gameDelegate, menuScreenDelegate, Login.USER_CHANGE, 0);
        alignToCenter(logon);
        logon.fadeOut();

        iapBoxListener = new InfoBoxListener() {
            @Override
            public void yes() {
                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_SHOP_YES");
                shopBox.fadeIn();
            }

            @Override
            public void no() {
                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_SHOP_NO");
            }
        };

        // The anonymous subclass sends the voucher button to voucherBox. voucherBox is assigned a
        // few steps later, but it is read only when the button is clicked.
        shopBox = new ShopBox(gameDelegate, menuScreenDelegate, background) {
            @Override
            public void onVoucher() {
                voucherBox.fadeIn();
            }
        };

        alignToCenter(shopBox);
        this.addActor(shopBox);

        // The second store variant, chosen by the bottom bar's clickedShop from a config flag. Its
        // voucher button also leads to voucherBox.
        shopBoxNew = new ShopBoxNew(gameDelegate, profileImageListener, menuScreenDelegate) {
            @Override
            public void onVoucher() {
                voucherBox.fadeIn();
            }
        };

        this.addActor(shopBoxNew);
        alignToCenter(shopBoxNew);

        consentBox = new ConsentBox(gameDelegate);
        alignToCenter(consentBox);

        // Yes records the consent and asks the server to confirm logon, which leads to action 10
        // and so to afterLogon. No stores and saves the decline and hides the bottom bar;
        // afterLogon then refuses to run while the decline is set.
        consentBox.setInfoBoxListener(new InfoBoxListener() {
            @Override
            public void yes() {
                SchnopsnLog.logScreen("CONSENT_YES");
                SchnopsnSettingsData.getInstance().consentGiven();
                MessageManager.getInstance().confirmLogon();
                if (conlist != null)
                    conlist.consentResult(true);
            }

            @Override
            public void no() {
                SchnopsnLog.logScreen("CONSENT_NO");
                SchnopsnSettingsData.getInstance().setConsentDeclined(true);
                SchnopsnSettingsData.getInstance().savePreferences();
                if (bottomElement != null && bottomElement.isVisible())
                    bottomElement.setVisible(false);

                if (conlist != null)
                    conlist.consentResult(false);
            }
        });

        achievementsBox = new AchievementsBox(gameDelegate);
        alignToCenter(achievementsBox);

        // Voucher check flow: onLoading shows the checking text in loadingBox; a valid code closes
        // loading, voucher and shop; an error closes loading and shows the error in yesBox.
        voucherBox = new VoucherBox(gameDelegate) {
            @Override
            public void onLoading() {
                loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleCheckCode"), TranslationManager.translate("textBodyCheckCode"), null, "Menu.checkCode");
            }

            @Override
            public void onCodeYes() {
                loadingBox.fadeOut();
                voucherBox.fadeOut();
                shopBox.fadeOut();
            }

            @Override
            public void onCodeError() {
                loadingBox.fadeOut();
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleCodeError"), TranslationManager.translate("textBodyCodeError"), null, "Menu.onCodeError");
            }
        };

        nameBox = new NameBox(gameDelegate);

        alignToCenter(voucherBox);
        alignToCenter(nameBox);

        // Children draw in the order they are added, and onBack scans from the last child back to
        // the first. So in this list logon, then nameBox, then voucherBox are both drawn and
        // closed before the boxes added earlier.
        addActor(loadingBox);
        addActor(yesBox);
        addActor(waitBox);
        addActor(yesNoBox);
        addActor(consentBox);
        addActor(achievementsBox);
        addActor(voucherBox);
        addActor(nameBox);
        addActor(logon);

        // Each menu actor that is built hands its own listener to the singleton, and incoming team
        // deep links go to processDeeplink on that actor.
        FluidDataManager.getInstance().setDeepLinkListener(new DeepLinkListener() {
            @Override
            public void deepLinkReceived(JSONObject jsonObject) {
                processDeeplink(jsonObject);
            }
        });

        // Captured for the instanceof check in action 540. Inside the receiver, this refers to the
        // anonymous receiver, not the screen actor.
        final MenuScreenActor methis = this;
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                // Action codes this receiver subscribes to. Each one has its own if below, and an
                // action that matches none of them does nothing.
                return new int[]{540, 500, 10, 20, 530, 190, 750, 760};
            }

            @Override
            public void actionReceived(int action) {
                // Shows the error box with the code of the last error source. Only screens with
                // enableConnectionErrorBox react.
                if (action == 500 && enableConnectionErrorBox) {
                    SchnopsnLog.v("CONENCTIN_ERROR_MENU_SCREEN " + this.getClass().getName());
                    SchnopsnLog.logScreen("CONNECTION_ERROR");
                    showErrorBox(MessageReceiver.getInstance().getLastErrorSource());
                }

                if (action == 750 && enableConnectionErrorBox) {
                    SchnopsnLog.v("CONNECTION ERROR RESOLVED MENU_SCREEN " + this.getClass().getName());
                    hideErrorBox();
                }

                // The first-time path closes the wait box, tells the game listener that login is
                // done and builds the post-logon UI. The ad check runs on every such action,
                // repeats included.
                if (action == 10) {
                    SchnopsnLog.v("LOGONPROC: LOGONCONFIRMED! " + this.getClass().getName() + " afterLogonDone:" + afterLogonDone + " count: " + MessageReceiver.getInstance().getConfirmLogonCount());
                    if (!afterLogonDone) {
                        fadeOutIfNotNull(waitBox);
                        gameDelegate.getGameListener().confirmLoginDone();
                        afterLogon();
                    }

                    InterstitialManager.getInstance().adCheck();
                }

                if (action == 20) {
                    SchnopsnLog.v("MENU: USERLIST_GOTTEN " + this.getClass().getName());
                    onUserListGotten();
                }

                // Reacts only when the last credit change reason is "PREMIUM", compared without
                // regard to case. It closes the shop and stacks the success message in front.
                if (action == 190 && MessageReceiver.getInstance().getLastCreditChangeReason().equalsIgnoreCase("PREMIUM")) {
                    SchnopsnLog.v("PREMIUM PURCHASE DONE!");
                    shopBox.fadeOut();
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("premiumSuccessTitle"), TranslationManager.translate("premiumSuccessText"), null, "Menu.premiumSuccess");
                    yesBox.toFront();
                }

                if (action == 540) {
                    // The rating prompt appears only on the home, tournament and online screen
                    // actors, only if this version has not been rated yet, and only when no ad is
                    // close in time.
                    if (methis instanceof HomeScreenActor || methis instanceof TournamentScreenActor || methis instanceof OnlineScreenActor) {
                        if (SchnopsnSettingsData.getInstance().hasAlreadyRatedVersion()) {
                            SchnopsnLog.logScreen("RATEME_BOX_NOSHOW_ALREADYRATED");
                        } else if (InterstitialManager.getInstance().isAdFarAway()) {
                            SchnopsnLog.logScreen("RATEME_BOX");
                            // postRunnable moves the fade-in onto the libGDX render thread, which
                            // is where scene2d actors must be changed.
                            Gdx.app.postRunnable(new Runnable() {
                                @Override
                                public void run() {
                                    rateAppBox.fadeIn();
                                    gameDelegate.getGameListener().ratingBoxOpen();
                                }
                            });
                        } else {
                            SchnopsnLog.logScreen("RATEME_BOX_NOSHOW_AD");
                            SchnopsnLog.v("Not Showing Rateme box - Interstitial is showing");
                        }
                    }
                }

                if (action == 530) {
                    SchnopsnLog.v("MENU: DATA_CREDITS_DIALOG_RECEIVED " + this.getClass().getName());

                    // The offer is shown only when no ad is close. The redeem request is sent as
                    // soon as the dialog opens, before the user answers, and yes jumps to the
                    // settings screen with the online tab already selected.
                    if (InterstitialManager.getInstance().isAdFarAway()) {
                        SchnopsnLog.logScreen("DATA_CREDITS_SHOW");
                        final String dataCreditsBonusX = String.valueOf(MessageReceiver.getInstance().getSettingsDataBonus());
                        MessageManager.getInstance().sendRedeemLevel(0L, "datacredits");
                        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("dataCreditsDialogTitle", dataCreditsBonusX), TranslationManager.translate("dataCreditsDialogText", dataCreditsBonusX, dataCreditsBonusX), new InfoBoxListener() {
                            @Override
                            public void yes() {
                                SchnopsnLog.v("Data Credits Yes clicked");
                                SchnopsnLog.logScreen("DATA_CREDITS_YES");
                                SettingsScreen screen = new SettingsScreen(gameDelegate);
                                screen.getSettingsScreenActor().clickOnlineTab();
                                gameDelegate.setScreen(screen);
                            }

                            @Override
                            public void no() {
                                SchnopsnLog.v("Data Credits No clicked");
                                SchnopsnLog.logScreen("DATA_CREDITS_NO");
                            }
                        }, "Menu.dataCreditsDialog");
                    } else {
                        SchnopsnLog.logScreen("DATA_CREDITS_NOSHOW_AD");
                        SchnopsnLog.v("NOT Showing Offer - Ad is showing!");
                    }
                }

                // Offers free credits after a logon confirmation. All of these must hold: a
                // rewarded interstitial or rewarded video is ready, the balance is below the
                // configured minimum, the confirm count mod 3 is 2 (counts 2, 5, 8, …), and the
                // stored consent matches the user.
                if (action == 760) {
                    if (MessageReceiver.getInstance().getMyUser() != null) {
                        long minCredits = SchnopsnSettingsData.getInstance().configRewardDialogMinCredits();
                        long myCredits = MessageReceiver.getInstance().getMyUser().getCredits();
                        int myCreditsReward = SchnopsnSettingsData.getInstance().getCurrentReward();
                        SchnopsnLog.v("MENU: NOTHING SPECIAL AFTER CONFIRM" + "  Rewarded Int Ready: " + InterstitialManager.getInstance().isRewardedInterstitialReady() + " Credits " + myCredits + " Confirm Logon Count " + MessageReceiver.getInstance().getConfirmLogonCount() + " min Credits " + minCredits + " my Credits Reward would be " + myCreditsReward);
                        if (((InterstitialManager.getInstance().isRewardedInterstitialReady() || InterstitialManager.getInstance().isRewardedReady()) && myCredits < minCredits) && (MessageReceiver.getInstance().getConfirmLogonCount() % 3) == 2 && SchnopsnSettingsData.getInstance().consentUserMatches()) {
                            // A further gate, stricter than isAdFarAway, that checks the last ad
                            // was far enough back. If it was not, only a log entry is written.
                            if (InterstitialManager.getInstance().isAdVeryFarAway()) {

                                SchnopsnLog.logScreen("REWARDED_DIALOG_SHOW");
                                // The rewarded interstitial is preferred over the rewarded video
                                // when both are ready.
                                if (InterstitialManager.getInstance().isRewardedInterstitialReady()) {
                                    // Counts down from 15 once per second in the dialog text. Runs
                                    // 1 to 15 show 14 down to 0. Run 16 reaches -1, closes the
                                    // dialog, plays the ad unless a game is running, and cancels
                                    // itself, about 16 seconds after scheduling.
                                    final Timer.Task myTimerTask = new Timer.Task() {
                                        int seconds = 15;

                                        @Override
                                        public void run() {
                                            seconds--;
                                            if (seconds >= 0) {
                                                yesNoBox.setBoxText(TranslationManager.translate("freeCreditsTitle"), TranslationManager.translate("notEnoughCreditsVideoText", String.valueOf(myCreditsReward)) + "\n\n Video in " + seconds);
                                            } else {
                                                yesNoBox.fadeOut();
                                                SchnopsnLog.v("Timer for rewarded interstitial ran out, game Running " + SchnopsnSettingsData.getInstance().isGameRunning());
                                                if (!SchnopsnSettingsData.getInstance().isGameRunning()) {
                                                    InterstitialManager.getInstance().showRewardedInterstitial("admobreward" + myCreditsReward);
                                                    SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDEDINTERSTITIAL_TIMEOUT");
                                                }
                                                cancel();
                                            }
                                        }
                                    };
                                    // Both buttons cancel the countdown, so answering stops the
                                    // automatic playback. Yes plays the ad at once.
                                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("freeCreditsTitle"), TranslationManager.translate("notEnoughCreditsVideoText", String.valueOf(myCreditsReward)) + "\n\n Video in 15", new InfoBoxListener() {
                                        @Override
                                        public void yes() {
                                            InterstitialManager.getInstance().showRewardedInterstitial("admobreward" + myCreditsReward);
                                            SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDEDINTERSTITIAL_YES");
                                            myTimerTask.cancel();
                                        }

                                        @Override
                                        public void no() {
                                            SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDEDINTERSTITIAL_NO");
                                            myTimerTask.cancel();
                                        }
                                    }, "Menu.dailyCreditsRewarded");
                                    yesNoBox.toFront();
                                    // First run one second after scheduling, then every second
                                    // until the task cancels itself.
                                    Timer.schedule(myTimerTask, 1, 1);
                                } else if (InterstitialManager.getInstance().isRewardedReady()) {
                                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("freeCreditsTitle"), TranslationManager.translate("notEnoughCreditsVideoText", String.valueOf(myCreditsReward), String.valueOf(myCreditsReward)), new InfoBoxListener() {
                                        @Override
                                        public void yes() {
                                            showFreeCredits(false);
                                            InterstitialManager.getInstance().showRewardedVideo("admobreward" + myCreditsReward, false, true);
                                            SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDED_YES");
                                        }

                                        @Override
                                        public void no() {
                                            SchnopsnLog.logScreen("REWARDED_DIALOG_REWARDED_NO");
                                        }
                                    }, "Menu.dailyCreditsRewarded");
                                    yesNoBox.toFront();
                                }
                            } else {
                                SchnopsnLog.logScreen("REWARDED_INTERSTITIAL_DIALOG_NOSHOW_AD");
                                SchnopsnLog.v("NOT Showing Rewarded Interstitial Offer - Ad is too close!");
                            }
                        }
                    }
                }

            }

            @Override
            public String getReceiverName() {
                return "MenuScreenActor";
            }
        });

        // By default, back-key handling only looks at this actor's own children.
        setBackRoot(new LinkedList<>(Collections.singletonList(this)));
    }

    /**
     * Uses the "WOOD" background and passes false to ShopBox.
     */
    public MenuScreenActor(GameDelegate gameDelegate) {
        this(gameDelegate, "WOOD", false);
    }

    /**
     * Each box goes through fadeOutIfNotNull, because inviteBox, challengeBox and emailInviteBox
     * exist only after afterLogon.
     */
    public void fadeOutSpecialBoxes(){
        SchnopsnLog.i("fade out all special boxes");
        fadeOutIfNotNull(inviteBox);
        fadeOutIfNotNull(challengeBox);
        fadeOutIfNotNull(loadingBox);
        fadeOutIfNotNull(waitBox);
        fadeOutIfNotNull(consentBox);
        fadeOutIfNotNull(emailInviteBox);
        fadeOutIfNotNull(voucherBox);
    }

    /**
     * Sets the visibility of the badge and its label, which exist only after addFreeCredits. When
     * shown with a positive reward, it updates the label to "+reward" and starts the bounce
     * animation once.
     */
    public void showFreeCredits(boolean show) {
        if (freeCreditsButton != null)
            freeCreditsButton.setVisible(show);

        if (freeCreditsLabel != null)
            freeCreditsLabel.setVisible(show);

        if (show && freeCreditsLabel != null && SchnopsnSettingsData.getInstance().getCurrentReward() > 0) {
            freeCreditsLabel.setText("+" + SchnopsnSettingsData.getInstance().getCurrentReward());

            if (!creditsAnimating) {
                if (freeCreditsButton != null && freeCreditsLabel != null) {
                    // Each bounce takes 0.4 + 0.25 + 0.35 = 1.0 s, so 15 repeats last about 15
                    // seconds. The label rises 20 units against the button's 15 and lands with the
                    // same bounce easing.
                    freeCreditsButton.addAction(Actions.repeat(15, Actions.sequence(Actions.delay(0.4f), Actions.moveBy(0, 15, 0.25f), Actions.moveBy(0, -15, 0.35f, Interpolation.bounceOut))));
                    freeCreditsLabel.addAction(Actions.repeat(15, Actions.sequence(Actions.delay(0.4f), Actions.moveBy(0, 20, 0.25f), Actions.moveBy(0, -20, 0.35f, Interpolation.bounceOut))));
                    creditsAnimating = true;
                }
            }

        } else {
            // Reached when hiding, when the label is missing or when the reward is 0. Clearing the
            // flag lets the next show start a fresh animation.
            creditsAnimating = false;
        }


    }

    /**
     * Creates the free-credits badge and its label on the given parent actor. The button's
     * top-left corner sits at (x, y), and the label sits 8 units to its right and a quarter of the
     * button height lower.
     */
    public void addFreeCredits(float x, float y, SchnopsnActor schnopsnActor) {
        freeCreditsButton = getAssetManager().getButton("png/ui/badge/shop/free0", "png/ui/badge/shop/free0_pressed");
        freeCreditsButton.setPosition(x, y, Align.topLeft);
        schnopsnActor.addActor(freeCreditsButton);
        freeCreditsButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                InterstitialManager.getInstance().showRewardedVideo(false);
                SchnopsnLog.logScreen("REWARDED_MENUSCREEN");
                showFreeCredits(false);
            }
        });

        freeCreditsLabel = getAssetManager().getLabel(Globals.F_MEDIUM, Globals.C_GREEN_LIGHT);
        freeCreditsLabel.setText("+" + SchnopsnSettingsData.getInstance().getCurrentReward());
        freeCreditsLabel.setPosition(x + freeCreditsButton.getWidth() + 8, y - (freeCreditsButton.getHeight() / 4f));
        schnopsnActor.addActor(freeCreditsLabel);
    }

    /**
     * Boxes made only in afterLogon may still be null, so callers can close them without checking
     * first.
     */
    private void fadeOutIfNotNull(SchnopsnActor actor) {
        if (actor != null)
            actor.fadeOut();
    }

    /**
     * Fills the consent box with the title, text, link text and link most recently received from
     * the server, then shows it. The answer goes to the listener set in the constructor.
     */
    public void askForConsent() {
        SchnopsnLog.v("Asking for consent!");
        consentBox.setBoxText(MessageReceiver.getInstance().getConsentTitle(), MessageReceiver.getInstance().getConsentText());
        consentBox.setLinkText(MessageReceiver.getInstance().getConsentLinkText());
        consentBox.setUrl(MessageReceiver.getInstance().getConsentLink());
        consentBox.fadeIn();
    }

    /**
     * Without a known user it requests a quick logon and leaves afterLogon to the action 10
     * handler. With a user already present it runs afterLogon straight away, which still returns
     * early when it has run before.
     */
    public void logon() {
        if (MessageReceiver.getInstance().getMyUser() == null) {
            SchnopsnLog.v("LOGONPROC: logonIfNeeded");
            MessageManager.getInstance().quickLogon();
        } else
            afterLogon();
    }

    public void hideErrorBox() {
        // Closes yesBox only while it shows the connection error tagged "Menu.errorBox", so other
        // messages in that box stay open.
        if (yesBox != null && yesBox.isVisible() && yesBox.getTag() != null && yesBox.getTag().equals("Menu.errorBox")) {
            SchnopsnLog.logScreen("CONNECTION_ERROR_RESOLVED");
            yesBox.fadeOut();
        }
    }

    /**
     * Both buttons lead to end(). Code "S1" retries the last send; otherwise a visible loadingBox
     * is answered with its yes action; failing both, the app returns to the home screen. The user
     * ID is added to the box text, likely to help support.
     */
    public void showErrorBox(final String code) {
        SchnopsnLog.v("Showing Error box with code " + code);
        yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("textTitleError"), TranslationManager.translate("textBodyError") + " Code:" + code, new InfoBoxListener() {
            @Override
            public void yes() {
                end();
            }

            @Override
            public void no() {
                SchnopsnLog.v("Connection Error NO");
                end();
            }

            private void end() {
                if (code.equals("S1")) {
                    SchnopsnLog.v("Retrying to send");
                    MessageManager.getInstance().retrySend();
                    SchnopsnLog.logScreen("CONNECTION_ERROR_RETRY");
                } else if (loadingBox != null && loadingBox.isVisible()) {
                    SchnopsnLog.v("There is a loading box, closing it");
                    loadingBox.onYes();
                } else {
                    SchnopsnLog.v("No loading box, returning to home screen");
                    gameDelegate.setScreen(new HomeScreen(gameDelegate));
                }
            }
        }, "Menu.errorBox");
        yesBox.addUserID();
    }

    /**
     * Walks the direct children only, not nested groups. The contains check keeps each actor once
     * in the result, at a cost quadratic in the number of children.
     */
    public LinkedList<Actor> getAllVisibleActors() {
        LinkedList<Actor> allVisibleActors = new LinkedList<>();

        for (Actor actor : this.getChildren()) {
            if (actor.isVisible() && !allVisibleActors.contains(actor)) {
                allVisibleActors.add(actor);
            }
        }

        return allVisibleActors;
    }

    /**
     * Each call adds a new offer actor on top of the current children; onBack can close it through
     * its SpecialOfferNew case.
     */
    public void addSpecialOfferActor() {
        SpecialOfferNew son = new SpecialOfferNew(gameDelegate, menuScreenDelegate);
        alignToCenter(son);
        addActor(son);
    }

    /**
     * Does nothing before afterLogon has created highscoreInfo. With a null id the board opens
     * without jumping to a user's table.
     */
    public void showHiscore(String highscoreUserId) {
        if (highscoreInfo != null) {
            highscoreInfo.toFront();
            highscoreInfo.fadeIn();
            if (highscoreUserId != null)
                highscoreInfo.showTable(highscoreUserId);
        }
    }

    /**
     * Builds everything that needs a logged-in user. It returns without effect when the bottom bar
     * is disabled, consent was declined, or it already ran. The flag is set before the build, so a
     * second call during the build does nothing.
     */
    public void afterLogon() {
        if (!isBottomElemen) {
            SchnopsnLog.i("isBottomElemen = false");
            return;
        }

        if (SchnopsnSettingsData.getInstance().isConsentDeclined()) {
            SchnopsnLog.v("NOT LOGGING ON - CONSENT DECLINED!");
            return;
        }

        if (afterLogonDone)
            return;

        afterLogonDone = true;
        MessageReceiver.getInstance().setAfterLogonDone(true);
        gameDelegate.checkForNotifications();

        // Every profile image tap opens profileInfo for that user. The third argument is true only
        // when isOffline is false.
        profileImageListener = new ProfileImageListener() {
            @Override
            public void clicked(XMPPUser xmppUser, int numberOfImage) {
                profileInfo.fadeIn(xmppUser, false, !isOffline);
            }
        };

        // The bottom bar routes its buttons to the message center, friends, highscore and shop,
        // and reacts to daily and data credit grants.
        bottomElement = new BottomElement(gameDelegate, profileImageListener, menuScreenDelegate) {
            @Override
            public void clickedMail() {
                messageCenterNew.fadeIn();
            }

            @Override
            public void clickedFriends() {
                friendCenter.fadeIn();
            }

            @Override
            public void clickedHighscore() {
                showHiscore(null);
            }

            @Override
            public void clickedShop() {
                // The "showNewCreditsStore" config flag picks ShopBoxNew; otherwise the classic
                // ShopBox opens.
                if (SchnopsnSettingsData.getInstance().getBoolConfigValue("showNewCreditsStore")) {
                    shopBoxNew.fadeIn();
                } else {
                    shopBox.fadeIn();
                }
            }

            @Override
            public void dailyCredits(final long credits) {
                // The dialog waits 1.9 s, so it appears after whatever the bottom bar shows first.
                // It then follows the same order as action 760: a countdown interstitial, then a
                // plain notice when no rewarded video is ready, else a video offer.
                addAction(Actions.sequence(Actions.delay(1.9f), new RunAction() {
                    @Override
                    public void run() {
                        SchnopsnLog.v("INTMAN DAILY REWARD DIALOG");
                        SchnopsnLog.logScreen("DAILY_REWARDED_DIALOG");
                        if (InterstitialManager.getInstance().isRewardedInterstitialReady()) {
                            // Same 15-to-0 countdown as in action 760. The timeout here does not
                            // check whether a game is running before it plays the ad.
                            final Timer.Task myTimerTask = new Timer.Task() {
                                int seconds = 15;

                                @Override
                                public void run() {
                                    seconds--;
                                    if (seconds >= 0) {
                                        yesNoBox.setBoxText(TranslationManager.translate("titleDailyCredits"), TranslationManager.translate("textDailyCreditsRewarded", String.valueOf(credits), String.valueOf(credits)) + "\n\n Video in " + seconds);
                                    } else {
                                        yesNoBox.fadeOut();
                                        InterstitialManager.getInstance().showRewardedInterstitial("admobrewarddaily");
                                        SchnopsnLog.logScreen("DAILY_REWARDEDINTERSTITIAL_TIMEOUT");
                                        cancel();
                                    }
                                }
                            };
                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleDailyCredits"), TranslationManager.translate("textDailyCreditsRewarded", String.valueOf(credits), String.valueOf(credits)) + "\n\n Video in 15", new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    InterstitialManager.getInstance().showRewardedInterstitial("admobrewarddaily");
                                    SchnopsnLog.logScreen("DAILY_REWARDEDINTERSTITIAL_YES");
                                    myTimerTask.cancel();
                                }

                                @Override
                                public void no() {
                                    SchnopsnLog.logScreen("DAILY_REWARDEDINTERSTITIAL_NO");
                                    myTimerTask.cancel();
                                }
                            }, "Menu.dailyCreditsRewarded");
                            yesNoBox.toFront();
                            Timer.schedule(myTimerTask, 1, 1);
                        } else if (!InterstitialManager.getInstance().isRewardedReady()) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleDailyCredits"), TranslationManager.translate("textDailyCredits", String.valueOf(credits)), null, "Menu.dailyCredits");
                            yesBox.toFront();
                        } else {
                            yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleDailyCredits"), TranslationManager.translate("textDailyCreditsRewarded", String.valueOf(credits), String.valueOf(credits)), new InfoBoxListener() {
                                @Override
                                public void yes() {
                                    showFreeCredits(false);
                                    InterstitialManager.getInstance().showRewardedVideo("admobrewarddaily", false, true);
                                    SchnopsnLog.logScreen("DAILY_REWARDED_YES");
                                }

                                @Override
                                public void no() {
                                    SchnopsnLog.logScreen("DAILY_REWARDED_NO");
                                }
                            }, "Menu.dailyCreditsRewarded");
                            yesNoBox.toFront();
                        }
                    }
                }));

            }

            // Reports receipt of the data credits to the server and shows the amount in yesBox.
            @Override
            public void dataCredits(long credits) {
                MessageManager.getInstance().sendRedeemLevel(0L, "datacreditsreceived");
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("dataCreditsReceiveDialogTitle"), TranslationManager.translate("dataCreditsReceiveDialogText", String.valueOf(credits)), null, "Menu.dataCredits");
            }
        };

        // myUser can still be null here; it is only logged, and updateUser receives it either way.
        XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
        if(myUser != null)
            SchnopsnLog.v("$$$$ me is available " + myUser.getName());
        else
            SchnopsnLog.v("$$$$ me is null ");

        bottomElement.updateUser(myUser);
        SchnopsnLog.v("$$$$ bottom element updated");

        // INVITE and PLAY need a target user and a positive balance. Other modes compare the
        // balance against the stake. Example: balance 10, stake 50 makes the shortfall 40, which
        // is not below 19, so checkFreeCredits returns false and the shop prompt appears.
        creditButtonListener = new CreditButtonListener() {
            @Override
            public void clickedButton(XMPPUser xmppUser, int buttonMode, int stake) {
                if (MessageReceiver.getInstance().getMyUser() != null) {
                    SchnopsnLog.v("CreditButton clikced with state " + buttonMode + " and stake " + stake);
                    if (buttonMode == CreditButton.INVITE || buttonMode == CreditButton.PLAY) {
                        if (xmppUser != null) {
                            if (MessageReceiver.getInstance().getMyUser().getCredits() > 0) {
                                if (buttonMode == CreditButton.INVITE)
                                    inviteBox.fadeIn(xmppUser, false);
                                else {
                                    challengeBox.fadeIn(xmppUser, ChallengeBox.MY_CHALLENGE, false);
                                }
                            } else {
                                SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_CHALLENGE");
                                // For invite and play the gate is only a balance above zero, but
                                // the stake still decides whether a rewarded video can cover the
                                // gap.
                                if (!menuScreenDelegate.checkFreeCredits((int)MessageReceiver.getInstance().getMyUser().getCredits(), stake)) {
                                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("notEnoughCreditsTitle"), TranslationManager.translate("txtCreditsChallenge"), iapBoxListener, "Menu.notEnoughCreditsChallenge");
                                }
                            }

                        }
                    } else {
                        if (MessageReceiver.getInstance().getMyUser().getCredits() < stake) {
                            SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_CREDIT_BUTTON");
                            if (!menuScreenDelegate.checkFreeCredits((int) MessageReceiver.getInstance().getMyUser().getCredits(), stake)) {
                                menuScreenDelegate.fadeInIAP();
                            }
                        } else {
                            challengeBox.fadeIn(xmppUser, ChallengeBox.MY_CHALLENGE, false);
                        }
                    }
                } else {
                    SchnopsnLog.iStrange("myUser is null at creditButtonListener");
                }
            }
        };

        inviteBox = new InviteBox(gameDelegate, menuScreenDelegate);
        alignToCenter(inviteBox);
        inviteBox.fadeOut();

        // MY_CHALLENGE sends a challenge at the opponent's stake. YOUR_CHALLENGE accepts one at
        // this box's credits, logging whether it came from a push. RECONNECT reopens the running
        // game. The first if is separate from the chain below, so only one branch fits each mode.
        challengeBox = new ChallengeBox(gameDelegate) {
            @Override
            public void confirm(XMPPUser xmppUser, int mode) {
                if (mode == MY_CHALLENGE) {
                    JSONObject payload = new JSONObject();
                    payload.put("stake", xmppUser.getCreditsStake());
                    SchnopsnLog.logScreen("CREATE_GAME_MY_CHALLENGE", payload);
                    MessageManager.getInstance().sendMatchChallenge(xmppUser, false, xmppUser.getCreditsStake());
                    // After a challenge or an accept, the connecting box waits for the match; its
                    // yes button runs waitForMatchListener to cancel.
                    fadeInConnectingBox(xmppUser);
                }

                if (mode == YOUR_CHALLENGE) {
                    SchnopsnLog.logScreen("CHALLENGE_ACCEPT");
                    JSONObject payload = new JSONObject();
                    payload.put("stake", getCredits());
                    if (isbPush())
                        SchnopsnLog.logScreen("CREATE_GAME_ACCEPT_CHALLENGE_PUSH", payload);
                    else
                        SchnopsnLog.logScreen("CREATE_GAME_ACCEPT_CHALLENGE", payload);

                    MessageManager.getInstance().sendMatchOK(xmppUser.getId(), true, false, getCredits(), isbPush());
                    fadeInConnectingBox(xmppUser);
                } else if (mode == RECONNECT) {
                    SchnopsnLog.logScreen("RECONNECT_ACCEPT");
                    gameDelegate.setScreen(new GameScreen(gameDelegate, false, true));
                }
            }

            // Declining a challenge tells the server no. Declining a reconnect gives up the
            // running game, shows an interstitial and confirms logon again, so the post-confirm
            // actions run once more.
            @Override
            public void decline(XMPPUser xmppUser, int mode) {
                if (mode == YOUR_CHALLENGE) {
                    SchnopsnLog.logScreen("CHALLENGE_DECLINE");
                    MessageManager.getInstance().sendMatchOK(xmppUser.getId(), false, false, getCredits(), isbPush());
                }
                if (mode == RECONNECT) {
                    SchnopsnLog.logScreen("RECONNECT_DECLINE");
                    MessageManager.getInstance().giveUp();
                    InterstitialManager.getInstance().showInterstitial("RECONNECT_DECLINE");
                    MessageManager.getInstance().confirmLogon();
                }
            }
        };
        alignToCenter(challengeBox);
        challengeBox.fadeOut();

        profileInfo = new ProfileInfo(gameDelegate, profileImageListener, creditButtonListener, menuScreenDelegate) {
            @Override
            public void updateBottomElement() {
                // When the profile changes the user's image, the bottom bar updates its copy of
                // it.
                bottomElement.updateImage();
            }
        };

        teamInfo = new TeamStatusInfo(gameDelegate, profileImageListener, menuScreenDelegate);

        tournamentInfoDialog = new TournamentInfo(gameDelegate, profileImageListener, menuScreenDelegate);

        // Cancelling a pending match sends the cancel and shows waitBox, which action 100 closes
        // once the server agrees.
        waitForMatchListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendMatchCancel();
                waitBox.fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyCancleMatch"));
            }
        };

        highscoreInfo = new HighscoreInfo(gameDelegate, profileImageListener, menuScreenDelegate);
        friendCenter = new FriendCenter(gameDelegate, creditButtonListener, profileImageListener, menuScreenDelegate);
        tc = new FindTeamCenter(gameDelegate, profileImageListener, menuScreenDelegate);
        gameSetupBox = new GameSetupBox(gameDelegate, menuScreenDelegate);
        alignToCenter(gameSetupBox);
        messageCenterNew = new MessageCenterNew(gameDelegate, null, menuScreenDelegate);
        alignToCenter(messageCenterNew);

        chat = new Chat(gameDelegate, profileImageListener, menuScreenDelegate) {

            @Override
            public void tournamentJoinError() {
                String code = MessageReceiver.getInstance().getLastTournamentError();
                String title = TranslationManager.translate("tournamentNotFoundTitle");
                String text = TranslationManager.translate("tournamentNotFoundText");
                if (code != null && code.equals("TOURNFULL")) {
                    title = TranslationManager.translate("tournamentFullTitle");
                    text = TranslationManager.translate("tournamentFullText");
                }
                yesBox.addBoxTextQueueAndFadeIn(title, text, null, "Menu.tournamentJoinError");
            }
        };

        alignToCenter(chat);
        emailInviteBox = new InviteEmailBox(gameDelegate, menuScreenDelegate);
        alignToCenter(emailInviteBox);
        rateAppBox = new RateAppBox(gameDelegate, 1150, 620);
        alignToCenter(rateAppBox);
        rateAppBox.setListener(new RateAppBox.RateAppListener() {
            @Override
            public void afterRatingAction(final int i, boolean bShowRatingStore) {
                SchnopsnSettingsData.getInstance().updateRatedVersion();
                SchnopsnSettingsData.getInstance().savePreferences();
                if (i <= 0) return;

                SchnopsnLog.v("rating: app = " + i + " toStore = " + bShowRatingStore);
                String title = TranslationManager.translate("txtRateAppThanks");
                if (bShowRatingStore) {
                    if (gameDelegate.getGameListener().isAppActive() && Globals.isIOS()) {
                        MessageManager.getInstance().sendRateApp(i, true);
                        gameDelegate.getGameListener().openNativeRatingStore();
                    } else if (Globals.isAndroid()) {
                        String text = TranslationManager.translate("txtRateAppStoreGoogle");
                        yesNoBox.addBoxTextQueueAndFadeIn(title, text, new InfoBoxListener() {
                            @Override
                            public void yes() {
                                MessageManager.getInstance().sendRateApp(i, true);
                                gameDelegate.getGameListener().openNativeRatingStore();
                            }

                            @Override
                            public void no() {
                                MessageManager.getInstance().sendRateApp(i, false);
                            }
                        }, "Menu.rateAppAndroid");
                    }
                } else {
                    MessageManager.getInstance().sendRateApp(i, false);
                    String text = TranslationManager.translate("txtRateAppFeedback");
                    yesBox.addBoxTextQueueAndFadeIn(title, text, null, "Menu.rateAppFeedback");
                }
            }
        });

        // Added after the constructor's boxes, so these draw above them, and onBack checks them
        // first, rateAppBox before all the others.
        this.addActor(profileInfo);
        this.addActor(teamInfo);
        this.addActor(tournamentInfoDialog);
        this.addActor(bottomElement);
        this.addActor(challengeBox);
        this.addActor(inviteBox);
        this.addActor(friendCenter);
        this.addActor(tc);
        this.addActor(highscoreInfo);
        this.addActor(gameSetupBox);
        this.addActor(messageCenterNew);
        this.addActor(chat);
        this.addActor(emailInviteBox);
        this.addActor(rateAppBox);

        // Reward readiness can change at any time. The update is posted to the render thread, and
        // the badge shows when anyRewardedReady returns 0 or more.
        InterstitialManager.getInstance().setRewardCallback(new IRewardedCallback() {
            @Override
            public void rewardedReady(boolean ready, int i) {
                SchnopsnLog.v("Rewarded Ready callback on Menu Screen Actor, ready:" + ready);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        SchnopsnLog.v("CHK Checking if reward ready");
                        int val = InterstitialManager.getInstance().anyRewardedReady();
                        SchnopsnLog.v("Any Rewarded Ready:" + val);
                        showFreeCredits(val >= 0);
                    }
                });
            }
        });

        // Second receiver, active only after logon, for match, challenge, tournament list and
        // auto-open messages. Its name keeps it apart from the constructor's receiver.
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{540, 310, 60, 100, 290, 470, 90, 450, 510, 700};
            }

            @Override
            public void actionReceived(int action) {
                // A cancelled match closes whichever of challengeBox and loadingBox is visible,
                // each checked on its own.
                if (action == 310 && challengeBox.isVisible()) {
                    SchnopsnLog.v("MENU: MATCH_CANCELLED challenge " + this.getClass().getName());
                    challengeBox.fadeOut();
                }

                if (action == 310 && loadingBox.isVisible()) {
                    SchnopsnLog.v("MENU: MATCH_CANCELLED loading " + this.getClass().getName());
                    loadingBox.fadeOut();
                }

                // Logs out of the native account and clears the cached profile image.
                if (action == 700) {
                    SchnopsnLog.v("Logging off Native Account");
                    gameDelegate.getGameListener().logoutNative();
                    SchnopsnSettingsData.getInstance().setMyImageCached(null);
                }

                // Shows the decline text when the fail reason is "declined", and a connection text
                // otherwise. Both need a known opponent. The loading box closes either way.
                if (action == 60) {
                    SchnopsnLog.v("MENU: MATCH_FAILED " + this.getClass().getName());
                    if (yesBox != null && MessageReceiver.getInstance().getYourUser() != null) {
                        if (MessageReceiver.getInstance().getMatchFailReason().equals("declined")) {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("matchingFailedTitle"), TranslationManager.translate("matchingFailedTextDeclined", MessageReceiver.getInstance().getYourUser().getName()), null, "Menu.matchFailedDecline");
                        } else {
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("matchingFailedTitle"), TranslationManager.translate("failedToConnectOpponent", MessageReceiver.getInstance().getYourUser().getName()), null, "Menu.matchFailedOther");
                        }
                    }
                    loadingBox.fadeOut();
                }

                // Checked in order: a server match message wins; then a private game code of 2 or
                // more characters, "ERROR" excepted, shown in the loading text; then tournament
                // status 2; then a positive expected wait starts a countdown; a negative one shows
                // "user found".
                if (action == 510) {
                    if (MessageReceiver.getInstance().getMatchMessage() != null) {
                        if (yesBox != null)
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("matchErrorTitle"), MessageReceiver.getInstance().getMatchMessage(), null, "Menu.tournamentAllPlayed");

                        loadingBox.fadeOut();
                    } else if (MessageReceiver.getInstance().getGameCode() != null && MessageReceiver.getInstance().getGameCode().length() > 1) {
                        if (MessageReceiver.getInstance().getGameCode().equals("ERROR"))
                            return;

                        loadingBox.setBoxText(TranslationManager.translate("waitingForUserPrivateTitle", MessageReceiver.getInstance().getGameCode()), TranslationManager.translate("waitingForUserPrivate", MessageReceiver.getInstance().getGameCode()));
                    } else if (MessageReceiver.getInstance().getTournStatus() == 2) {
                        if (yesBox != null)
                            yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("titleAllGamesPlayed"), TranslationManager.translate("txtAllGamesPlayed"), null, "Menu.tournamentAllPlayed");

                        loadingBox.fadeOut();
                    } else if (MessageReceiver.getInstance().getExpectedWait() > 0) {
                        final Date matchStart = new Date();
                        // Starts one above the expected wait, so the first tick always writes.
                        // Example: a wait of 30 gives 31. Ticks every 0.05 s compute 30 minus the
                        // whole seconds elapsed, and the timer runs about 600 repeats, roughly 30
                        // seconds.
                        matchCountdown = MessageReceiver.getInstance().getExpectedWait() + 1;

                        // counts the expected waiting time down in the loading box
                        Timer.schedule(new Timer.Task() {
                            @Override
                            public void run() {

                                long millis = new Date().getTime() - matchStart.getTime();
                                int newCounter = MessageReceiver.getInstance().getExpectedWait() - (int) (millis / 1000);
                                if (newCounter >= 0 && newCounter < matchCountdown) {
                                    matchCountdown = newCounter;
                                    loadingBox.setBoxText(TranslationManager.translate("waitingForUserTitle"), TranslationManager.translate("waitingForUserTime", matchCountdown));
                                }

                            }
                        }, 0, 0.05f, MessageReceiver.getInstance().getExpectedWait() * 20);
                    } else if (MessageReceiver.getInstance().getExpectedWait() < 0) {
                        loadingBox.setBoxText(TranslationManager.translate("userFoundTitle"), TranslationManager.translate("userFoundText"));
                    }
                }

                if (action == 100) {
                    SchnopsnLog.v("MENU: MATCH_FAILED");
                    SchnopsnLog.v("MENU: MATCH_CANCEL_SUCCESS " + this.getClass().getName());
                    // Closes the wait box shown after a match cancel.
                    waitBox.fadeOut();
                }

                if (action == 290) {
                    SchnopsnLog.v("MENU: MATCH_CHALLENGED " + this.getClass().getName());
                    // Vibrates for 500 ms if the setting allows, then shows the incoming
                    // challenge.
                    if (SchnopsnSettingsData.getInstance().isVibrateEnabled())
                        Gdx.input.vibrate(500);

                    challengeBox.fadeIn(MessageReceiver.getInstance().getYourUser(), ChallengeBox.YOUR_CHALLENGE, false);
                }

                if (action == 470) {
                    SchnopsnLog.v("MENU: MATCH_CHALLENGED_REVANCHE " + this.getClass().getName());
                    // Same as action 290, but the true flag marks the challenge as a rematch.
                    challengeBox.fadeIn(MessageReceiver.getInstance().getYourUser(), ChallengeBox.YOUR_CHALLENGE, true);
                }

                if (action == 90) {
                    SchnopsnLog.v("MENU: TOURNAMENT_LIST " + this.getClass().getName());
                    onTournamentListGotton();
                }

                if (action == 450) {
                    SchnopsnLog.v("MENU: AUTO_OPEN " + this.getClass().getName());
                    // A message with text opens in yesBox; yes redeems it by id. A missing text or
                    // id is only logged.
                    final UserConversationMessage message = MessageReceiver.getInstance().getAutoOpenMessage();

                    if (message.getText() != null) {
                        yesBox.addBoxTextQueueAndFadeIn("", message.getText(), new InfoBoxListener() {
                            @Override
                            public void yes() {
                                if (message.getId() != null) {
                                    SchnopsnLog.i("redeem out_open message " + message.getId());
                                    MessageManager.getInstance().sendRedeemMessage(message.getId(), true);
                                } else {
                                    SchnopsnLog.iStrange("message id == null");
                                }
                            }
                        }, "Menu.autoOpen");
                    } else{
                        SchnopsnLog.iStrange("message string == null");
                    }
                }
            }

            @Override
            public String getReceiverName() {
                return "MenuScreenActorAfterLogon";
            }
        });

        // Game actions: 10 with a new deck stores the opponent and, if present, the running
        // bummerl, then opens GameScreen. 190 sent at confirm stores stake and opponent and offers
        // a reconnect. Both need isNewGamePossible.
        MessageReceiver.getInstance().addGameActionReceiver(new IGameActionReceiver() {
            @Override
            public void actionReceived(int i, JSONObject jsonObject) {
                if (i == 10) {
                    SchnopsnLog.i("check log if next-tournament button, receive new deck: " + isNewGamePossible + ", name = " + MenuScreenActor.this.getClass().getName());
                }

                if (i == 10 && isNewGamePossible) {
                    SchnopsnLog.v("New Deck and isNewGamePossible");
                    MessageReceiver.getInstance().setYourUser(new XMPPUser(jsonObject.getJSONObject("opponent")));
                    if (jsonObject.has("bum")) {
                        MessageReceiver.getInstance().setRunningBummerl(jsonObject.getLong("bum"));
                    }
                    gameDelegate.setScreen(new GameScreen(gameDelegate, false, false));
                }

                if (i == 190 && jsonObject.getBoolean("atConfirm") && isNewGamePossible) {
                    SchnopsnLog.v("BummerlState at confirm");
                    MessageReceiver.getInstance().setYourStake(jsonObject.getInt("stake"));
                    MessageReceiver.getInstance().setYourUser(new XMPPUser(jsonObject.getJSONObject("other")));
                    challengeBox.fadeIn(MessageReceiver.getInstance().getYourUser(), ChallengeBox.RECONNECT, false);
                    // The bummerl id is set after fadeIn, and is read when the player confirms the
                    // reconnect.
                    challengeBox.setReconnectBummerlId(jsonObject.getLong("bummerl"));
                }

            }
        });

        SchnopsnLog.i("isOnline == true");
    }

    /**
     * Uses the shared shop listener, so yes leads to the classic shop.
     */
    private void fadeInIAPBox() {
        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("notEnoughCreditsTitle"), TranslationManager.translate("buyCreditsPromt"), iapBoxListener, "Menu.buyCredits");
        SchnopsnLog.logScreen("NOT_ENOUGH_CREDITS_MENU");
    }

    /**
     * Names the opponent when one is known. Yes runs waitForMatchListener, which cancels the
     * pending match.
     */
    private void fadeInConnectingBox(XMPPUser xmppUser) {
        String text = TranslationManager.translate("connectingWithUserGeneric");
        if (xmppUser != null)
            text = TranslationManager.translate("connectingWithUser", xmppUser.getName());

        loadingBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("connectingTag"), text, waitForMatchListener, "Menu.connectingBox");
    }

    public void setBottomElementToFront() {
        bottomElement.toFront();
    }

    /**
     * Empty hook for action 90; subclasses put their tournament list handling here.
     */
    public void onTournamentListGotton() {

    }

    public void onUserListGotten() {
        SchnopsnLog.v("USERLIST GOTTEN!!!");
    }

    /**
     * Marks the request time for the push throttle. If the tournament is not cached yet, it asks
     * for the list and adds a one-shot receiver that opens the dialog once the list arrives.
     */
    public void showTournamentPlayDialog(final long tournamentId) {
        tournamentDialogTimeStamp = new Date();

        XMPPTournament tournament = MessageReceiver.getInstance().getTournamentById(tournamentId);
        if (tournament == null) {
            SchnopsnLog.v("Tournament " + tournamentId + " not found, requesting");
            MessageManager.getInstance().sendTournamentListRequest(SchnopsnSettingsData.getInstance().getServerUserID());

            MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                @Override
                public int[] getReactions() {
                    return new int[]{90};
                }

                @Override
                public void actionReceived(int action) {
                    if (action == 90) {
                        SchnopsnLog.v("TournamentList Gotten!");

                        XMPPTournament t2 = MessageReceiver.getInstance().getTournamentById(tournamentId);
                        if (t2 != null) {
                            showTournamentPlayDialog(t2);
                        }
                        // The receiver removes itself after the first list response, whether or
                        // not the tournament was found in it.
                        MessageReceiver.getInstance().removeActionReceiver(this);
                    }
                }

                @Override
                public String getReceiverName() {
                    return "showTournamentDialog";
                }
            });
        } else {
            showTournamentPlayDialog(tournament);
        }
    }

    public void showTournamentPlayDialog(final XMPPTournament t) {
        // Yes requests play, opens the loading box and clears the timestamp, so the next
        // tournament push is not held back.
        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("tournamentGamePushTitle"), TranslationManager.translate("tournamentGamePushText", t.getName()), new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendTournamentPlay(t);
                menuScreenDelegate.fadeInLoadingBox();
                tournamentDialogTimeStamp = null;
            }

            @Override
            public void no() {
                SchnopsnLog.logScreen("TOURNAMENT_DECLINED");
            }
        }, "Menu.tournamentGamePush");
    }

    public void setNewGamePossible(boolean newGamePossible) {
        isNewGamePossible = newGamePossible;
    }

    /**
     * Sets the offered credits and marks the challenge as coming from a push before showing it.
     * Before afterLogon only a log line is written.
     */
    public void notifyChallenge(XMPPUser xmppUser, Long credits) {

        if (challengeBox != null) {
            challengeBox.setCredits(credits);
            challengeBox.setbPush(true);
            challengeBox.fadeIn(xmppUser, ChallengeBox.YOUR_CHALLENGE, false);
        } else {
            SchnopsnLog.v("ChallengeBox is null at notifyChallenge");
        }
    }

    /**
     * Applies to the team in the link at once, with an empty first argument. A one-shot receiver
     * then confirms success in yesBox when no team error is set.
     */
    public void processDeeplink(JSONObject jsonObject) {
        String teamCode = jsonObject.getString("teamcode");
        String invitedBy = jsonObject.getString("invitedby");

        SchnopsnLog.v("Processing Deeplink " + jsonObject + " on MenuScreen with teamcode " + teamCode + " invited by " + invitedBy);
        MessageManager.getInstance().sendTeamApply("", teamCode, invitedBy);
        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{570};
            }

            @Override
            public void actionReceived(int action) {
                if (action == 570) {
                    SchnopsnLog.v("TEAMDEEPLINK: Apply Response Received!");
                    String lastError = MessageReceiver.getInstance().getLastTeamError();
                    if (lastError == null || lastError.isEmpty()) {
                        String teamName = String.valueOf(MessageReceiver.getInstance().getCurrentTeam().getTeamName());
                        yesBox.addBoxTextQueueAndFadeIn(teamName, TranslationManager.translate("teamApplySuccessTxt", teamName), null, "MenuScreen.applySuccess");
                    }
                }
                // Removes itself after any action it receives, not only 570, so at most one
                // response is handled.
                MessageReceiver.getInstance().removeActionReceiver(this);
            }

            @Override
            public String getReceiverName() {
                return "TeamAppyDeepLink";
            }
        });
    }

    /**
     * Work runs on the render thread. Tapped notifications are routed by their action string; a
     * "ti_" tournament push is handled even when not tapped.
     */
    public void processNotificationID(final PushNotification not) {
        if (not != null) {
            SchnopsnLog.v("PROCESSING NOTIFICATION WITH ACTION " + not.getAction() + " TAPPEDON:" + not.isbTappedOnNotification());

            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    if (not.getAction() != null && not.isbTappedOnNotification()) {
                        // Exact "mc" is tested before the "mc" prefix, so plain "mc" opens the
                        // message center and "mc_<id>" opens a chat.
                        if (not.getAction().equals("mc")) {
                            SchnopsnLog.v("NOTIFICATION: Showing messageCenter");
                            if (messageCenterNew != null)
                                messageCenterNew.fadeIn();
                        } else if (not.getAction().equals("tc")) {
                            SchnopsnLog.v("NOTIFICATION: Showing Tournament");
                            gameDelegate.setScreen(new TournamentScreen(gameDelegate));
                        } else if (not.getAction().equals("fc")) {
                            SchnopsnLog.v("NOTIFICATION: Showing Shop");
                            shopBox.fadeIn();
                            shopBox.openSecondTab();
                        } else if (not.getAction().equals("ib")) {
                            SchnopsnLog.v("NOTIFICATION: Sending Inbox Request");
                            MessageManager.getInstance().sendRequestInbox();
                        } else if (not.getAction().startsWith("mc")) {
                            // Example: "mc_42" becomes user id 42. The app requests the user's
                            // details and inbox, then a one-shot receiver opens the chat once the
                            // user info has arrived.
                            final Long userId = SchnopsnUtils.stringLong(not.getAction().replaceAll("mc_", ""));

                            if (userId != null && userId > 0) {
                                MessageManager.getInstance().sendUserDetailsRequest(userId, false);
                                MessageManager.getInstance().sendRequestInbox();
                                MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                                    @Override
                                    public int[] getReactions() {
                                        return new int[]{80};
                                    }

                                    @Override
                                    public void actionReceived(int i) {
                                        if (i == 80) {
                                            final XMPPUser usr = MessageReceiver.getInstance().getUserInfo(userId);
                                            if (usr != null) {
                                                Gdx.app.postRunnable(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        menuScreenDelegate.switchToChat(usr);
                                                    }
                                                });
                                            }
                                            MessageReceiver.getInstance().removeActionReceiver(this);
                                        }
                                    }

                                    @Override
                                    public String getReceiverName() {
                                        return "MessagePush";
                                    }
                                });

                            }
                        }
                    }

                    // Not shown while a game is getting ready, nor within 600 seconds of the last
                    // tournament dialog request. Example: "ti_7" opens the play dialog for
                    // tournament 7.
                    if (not.getAction() != null && not.getAction().startsWith("ti")) {
                        if (!MessageManager.getInstance().isReady4game()) {
                            if (SchnopsnUtils.secondsDiff(tournamentDialogTimeStamp) > 600) {

                                Long tournamentId = SchnopsnUtils.stringLong(not.getAction().replaceAll("ti_", ""));
                                SchnopsnLog.v("PUSH TOURNAENT IS " + tournamentId);
                                showTournamentPlayDialog(tournamentId.longValue());
                            } else {
                                SchnopsnLog.v("Last Tournament Dialog Shown too near");
                            }
                        } else {
                            SchnopsnLog.v("Ready 4 Game, not showing dialog!");
                        }
                    }
                }
            });
        }
    }

    public void setBackRoot(LinkedList<? extends Group> backRoot) {
        this.backRoot = backRoot;
    }

    /**
     * Closes at most one box per back press, trying the groups in backRoot order. If nothing is
     * open, onBackRoot takes over.
     */
    public void onBack() {
        SchnopsnLog.v("onBack MenuScreenActor");
        for (Group group : backRoot) {
            if (onBack(group)) {
                return;
            }
        }
        onBackRoot();
    }

    /**
     * Scans from the last child, the one drawn on top, down to the first, skipping hidden actors
     * and Login. The type checks run in this order, so an actor matching several of them gets the
     * first matching action; YesNoBox answers no and YesBox answers yes.
     */
    public boolean onBack(Group group) {
        for (int i = group.getChildren().size - 1; i >= 0; i--) {
            Actor actor = group.getChildren().get(i);
            if (actor.isVisible() && !(actor instanceof Login)) {
                if (actor instanceof EndGameBox) {
                    ((EndGameBox) actor).onCancel();
                    return true;
                } else if (actor instanceof YesNoBox) {
                    ((YesNoBox) actor).triggerNo();
                    return true;
                } else if (actor instanceof YesBox) {
                    ((YesBox) actor).triggerYes();
                    return true;
                } else if (actor instanceof Info) {
                    ((Info) actor).fadeOut();
                    return true;
                } else if (actor instanceof Box) {
                    ((Box) actor).fadeOut();
                    return true;
                } else if (actor instanceof SpecialOfferNew) {
                    ((SpecialOfferNew) actor).fadeOut();
                    return true;
                } else if (actor instanceof CreateTournamentActor) {
                    ((CreateTournamentActor) actor).fadeOut();
                    return true;
                } else if (actor instanceof GameSetupBox) {
                    ((GameSetupBox) actor).fadeOut();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Default back target; subclasses can override it.
     */
    public void onBackRoot() {
        SchnopsnLog.v("onBackRoot MenuScreenActor");
        gameDelegate.setScreen(new HomeScreen(gameDelegate));
    }

    public MenuScreenDelegate getMenuScreenDelegate() {
        return menuScreenDelegate;
    }

    /**
     * Must be called before logon is confirmed to take effect; afterLogon then skips all
     * post-logon setup.
     */
    public void disableBottomElement() {
        isBottomElemen = false;
    }

    public void pollOffer(final int credits) {
        // The offer appears 0.7 s later; yes opens the external survey through the game listener.
        addAction(Actions.sequence(Actions.delay(0.7f), new RunAction() {
            @Override
            public void run() {
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtSurveyTitle", String.valueOf(credits)), TranslationManager.translate("txtSurveyText", String.valueOf(credits)), new InfoBoxListener() {
                    @Override
                    public void yes() {
                        SchnopsnLog.logScreen("POLLOFFER_ACCEPT");
                        gameDelegate.getGameListener().showPollfish();
                    }

                    @Override
                    public void no() {
                        SchnopsnLog.logScreen("POLLOFFER_DECLINE");
                    }
                }, "Menu.pollOffer");
            }
        }));
    }


    /**
     * Opens the profile with the same third argument as in offline mode. Button types 2, 4 and 6
     * also show the game history.
     */
    public void showProfile(XMPPUser user, int buttonType) {
        profileInfo.fadeIn(user, false, false);
        profileInfo.showGameHist(buttonType == 2
                || buttonType == 4
                || buttonType == 6);
    }

    public void showTeam(Team team) {
        teamInfo.fadeIn(team);
    }

    /**
     * Shows the premium promo at most once per enabled flag. The flag must be set, an image name
     * must exist, and more than 86400 seconds (one day) must have passed. The 30-day premium
     * product must also be in the store list; after showing, the flag is cleared.
     */
    public void showPremiumPromo() {
        int secondsAgo = SchnopsnSettingsData.getInstance().lastPremiumPromoSecondsAgo();
        SchnopsnLog.v("PREMIUM PROMO:" + SchnopsnSettingsData.getInstance().isShowPremiumPromo() + " image " + SchnopsnSettingsData.getInstance().getPremiumPromoImage() + " seconds ago " + secondsAgo);
        if (SchnopsnSettingsData.getInstance().isShowPremiumPromo() && SchnopsnSettingsData.getInstance().getPremiumPromoImage() != null && secondsAgo > 60 * 60 * 24) {

            IAPProduct prod = IAPProduct.findProduct(gameDelegate.getGameListener().getIAPProducts(), "com.schnopsn.premium30");

            if (prod != null) {
                // The image URL is built from the "schnopsn.server" system property, or its
                // default, plus the configured image name and ".png".
                String promoURL = System.getProperty("schnopsn.server", "https://promo-server.example") + "/app/img/premium/" + SchnopsnSettingsData.getInstance().getPremiumPromoImage() + ".png";
                schnopsnPremiumPromoBox.show(promoURL, prod);
                SchnopsnSettingsData.getInstance().setShowPremiumPromo(false);
            } else {
                SchnopsnLog.v("Premium Product could not be found!");
            }
        }
    }
}
