/*
 * Runs the table for one card game between the player and a single opponent, either online, where
 * the other side's moves arrive from the message layer, or offline against a local game manager.
 * The DealerDelegate built in init receives the manager's events (deal, opponent card, trump
 * switch, stack close, fold, pause, stake doubling, full state sync) and turns them into
 * animations and dialogs. The player's drags and taps go the other way: through checkDrop and
 * cardWasPlayed, then out through GameMangerDelegate. Per-round fields such as wasMyTrick,
 * wasClosed and the close flags decide trick winners, legal switches and how showEndRound awards
 * points. init must have run before any delegate callback, and setGameMangerDelegate must be
 * called before the first card is dealt.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.BillingBox;
import com.galmemex.schnopsn.actors.ui.Chat;
import com.galmemex.schnopsn.actors.ui.CreditLabel;
import com.galmemex.schnopsn.actors.ui.EmojiMessenger;
import com.galmemex.schnopsn.actors.ui.EmojiShopBox;
import com.galmemex.schnopsn.actors.ui.EndGameBox;
import com.galmemex.schnopsn.actors.ui.InfoBoxListener;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.SpeechBalloon;
import com.galmemex.schnopsn.actors.ui.TeamImage;
import com.galmemex.schnopsn.actors.ui.TextButtonBox;
import com.galmemex.schnopsn.actors.ui.TutorialBox;
import com.galmemex.schnopsn.actors.ui.URLImage;
import com.galmemex.schnopsn.actors.ui.YesBox;
import com.galmemex.schnopsn.actors.ui.YesNoBox;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.BillingBoxRow;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.model.GameMangerDelegate;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.TeamScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

public class GameScreenActor extends MenuScreenActor {

    /**
     * Three full-size containers that only pass touches on to their children. They are added after
     * the boxes in init, so layer2 (speech balloon, end-game box, tutorial, emojis) draws above
     * layer1 and layer0 (table, hands, buttons).
     */
    private SchnopsnActor layer0;
    private SchnopsnActor layer1;
    private SchnopsnActor layer2;

    private SchnopsnLabel time;

    private YesBox pauseBox;
    private Button pause;

    private DropActor dropActor;
    private StackActor stack;
    private HandActor myHand;
    private HandActor yourHand;

    private BonusSymbols myBonus;
    private BonusSymbols yourBonus;

    private CreditLabel creditLabel;
    private Image tournamentRewardImage;
    private TeamImage otherTeamImage;

    private Countdown countdown;

    private PlayerStackActor myStack;
    private PlayerStackActor yourStack;

    private PlayerInfo myPlayerInfo;
    private PlayerInfo yourPlayerInfo;
    private EndGameBox endGameBox;

    /**
     * Cards played into the current trick, null until that side has played. cardWasPlayed reads
     * which ones are set to know whether the trick still needs the other card, and clears both
     * once the trick is resolved.
     */
    private CardActor myPlayedCard;
    private CardActor yourPlayedCard;
    /**
     * True while the player leads the current trick. When both cards are down, cardWasPlayed
     * overwrites it with the trick winner, who leads the next trick; saveGameState and
     * syncGameState store and restore it.
     */
    private boolean wasMyTrick;
    /**
     * Set once the stack is closed by either side or its last card is taken. After that, trump
     * switching is refused, blockSuit restricts the player's answers, and both hands are
     * rearranged after each trick.
     */
    private boolean wasClosed;
    /**
     * Marks that the next switchCardListener.yes() animates the opponent's trump switch; the
     * player's own switch is handled directly in checkDrop.
     */
    private boolean isSwitchCardYou;

    /**
     * Which side closed the stack this round. showEndRound and the PlayerStackListener use them to
     * pick the round winner, and reset clears them.
     */
    private boolean isCloseStackMe;
    private boolean isCloseStackYou;

    /**
     * The score of the non-closing player at the moment the stack was closed: myClosedPoints when
     * the opponent closes, yourClosedPoints when the player closes. -1 means nobody closed, and
     * syncGameState rebuilds the two close flags from that sentinel.
     */
    private int myClosedPoints;
    private int yourClosedPoints;

    /**
     * Stage position where the player's card was dropped, or the default drop slot when the
     * opponent leads. playCard hands it to the opponent's card animation and falls back to the
     * drop slot when it is null.
     */
    private Vector2 playPos;

    private Button foldCardButton;
    private Button showCardButton;
    private Button billingBoxButton;
    private Button doubleButton;
    private Button chatButton;
    private Button emojiButton;

    private BillingBox billingBox;

    private InfoBoxListener closeStackListener;
    private InfoBoxListener switchCardListener;
    private InfoBoxListener doubleListener;
    private InfoBoxListener doubleRequestListener;
    private InfoBoxListener endRoundListener;
    private InfoBoxListener endGameListener;
    private InfoBoxListener myFoldCardListener;
    private InfoBoxListener yourFoldCardListener;
    private InfoBoxListener myShowCardListener;
    private InfoBoxListener yourShowCardListener;
    private InfoBoxListener exitListener;
    private InfoBoxListener resumePauseListener;
    private InfoBoxListener aiTakeOverListener;
    private InfoBoxListener friendRequestListener;

    private SpeechBalloon speechBalloon;
    private Chat chat;
    private EmojiMessenger emojiMessenger;
    private EmojiShopBox emojiShop;
    private TutorialBox tutorialBox;

    private DealerDelegate dealerDelegate;
    private GameMangerDelegate gameMangerDelegate;

    private boolean isPause = false;
    /**
     * Refers to this instance. Anonymous DealerDelegate methods named giveStackCards and
     * enableChat would otherwise call themselves instead of the outer methods.
     */
    private GameScreenActor self;
    private boolean isEndOfGame = false;

    private CardPool cardPool;

    /**
     * Makes sure chat.init runs only for the first full sync, even though initGameSettings can run
     * again for a rematch.
     */
    private boolean wasOnceInit = false;

    /**
     * Set when the opponent folds. From then on checkDrop ignores the player's drops until reset.
     */
    private boolean isYourFold = false;
    /**
     * Set by the manager when the server has ended the round. The fold and show dialogs then do
     * nothing.
     */
    private boolean isServerEnd = false;
    private boolean isBonusEnd;
    private boolean isDeclinedDouble;

    private BummerlCounter myCounter;
    private BummerlCounter yourCounter;
    /**
     * Mirrors enableUserControl/disableUserControl. The stack's click handler returns early while
     * it is false, and syncGameState checks it to decide whether the opponent must still move.
     */
    private boolean isUserControlEnabled = false;
    private Button infoChatButton;
    private boolean isEmojiDisabled = false;
    /**
     * Credit stake of the current online game. 0 switches the header from the credit label to the
     * team or tournament badge, and a positive stake selects the credit wording of the AI takeover
     * question.
     */
    private int stake;

    private XMPPUser opponent;
    boolean isTeams = false;
    Team myTeam, otherTeam;
    private XMPPTournament currentTournament;
    private boolean isTournament;
    /**
     * True after the AI has replaced the opponent. restartCountdown and setEndPause then leave the
     * player's countdown stopped.
     */
    private boolean isAi;

    private final TextButtonBox takeoverBox;
    private URLImage urlImage;

    /**
     * Offline games build the screen immediately. Online games log on first and build it in
     * afterLogon, so no widget exists before that callback.
     */
    public GameScreenActor(final GameDelegate gameDelegate, boolean isOffline) {
        super(gameDelegate, SchnopsnSettingsData.getInstance().getBkgnd(), true);
        // movingCard is shared across all card actors, so a card left moving by an earlier screen
        // is cleared before this one starts.
        CardActor.movingCard = null;
        this.isOffline = isOffline;
        takeoverBox = new TextButtonBox(gameDelegate, TranslationManager.translate("aiTakeoverQuestionContinue"), TranslationManager.translate("aiTakeoverQuestionLeave"));
        alignToCenter(takeoverBox);
        // In offline mode any active online session is told the app is left and polling stops, so
        // no server traffic interferes with the local game.
        if (isOffline) {
            disableBottomElement();
            enableConnectionErrorBox = false;
            if (MessageManager.getInstance().isLoggedOn()) {
                MessageManager.getInstance().sendLeaveAppWithPhoneCall(true, false, true);
                MessageManager.getInstance().stopPolling();
            }
            init();
        } else {
            logon();
        }
        setNewGamePossible(false);
    }

    @Override
    public void afterLogon() {
        super.afterLogon();
        // Offline games already ran init in the constructor; running it again would rebuild every
        // widget.
        if (isOffline) {
            SchnopsnLog.i("isOffline after logon return");
            return;
        }
        init();
    }

    /**
     * Builds all widgets, listeners and the DealerDelegate, then adds them in a fixed order.
     * Listener fields are assigned before any user interaction can reach them, and the order of
     * the final addActor calls sets drawing and touch priority.
     */
    public void init() {
        SchnopsnLog.i("init GameScreenActor isOffline = " + isOffline);

        if (!isOffline) {
            bottomElement.setVisible(false);
            profileInfo.setBummerl(true);
        }

        self = this;
        // Shared pool of card actors that the stack, both hands and the player stacks take from.
        // reset returns every card to it each round.
        cardPool = new CardPool(gameDelegate, 6);

        // Receives the game manager's events. Each method maps one server or AI event onto this
        // screen's widgets and shared round state.
        dealerDelegate = new DealerDelegate() {
            @Override
            public void giveUpReplay(boolean b, boolean b1, int num) {
                SchnopsnLog.iStrange("GameScreenAction.giveUpReplay - SHOULD NOT HAPPEN?!");
            }

            // Starts a round: it clears the previous round, deals the player's cards and the trump
            // card, and gives control only to the player who leads. addData comes with online
            // deals and carries opponent, stake and chat settings. isTwoMeldCards there also
            // resets the match counters through initNewGame.
            @Override
            public void initRound(Hand myCard, Card trumpCard, final boolean wasMyTrick, JSONObject addData, boolean isTwoMeldCards
                    , Hand yourCards
            ) {
                initNewRound();
                loadingBox.fadeOut();
                menuScreenDelegate.getWaitBox().fadeOut();

                myHand.initHandCards(new Hand(myCard));

                stack.initTrump(new Card(trumpCard));

                GameScreenActor.this.wasMyTrick = wasMyTrick;

                // If the opponent leads, the player's hand is locked and raised below the
                // opponent's hand until the opponent's card arrives.
                if (!GameScreenActor.this.wasMyTrick) {
                    disableUserControl();
                    myHand.blockAll();
                    yourHand.toFront();
                } else {
                    myHand.toFront();
                }

                if (addData != null) {
                    if (isTwoMeldCards) {
                        initNewGame();
                    }
                    initGameSettings(addData, isTwoMeldCards);
                } else {
                    if (isTwoMeldCards) {
                        billingBox.reset();
                    }
                    yourPlayerInfo.updateComputer();
                    endGameBox.getYourImage().updateComputer();
                    billingBox.updateComputer();
                }

                endGameBox.setNames(myPlayerInfo.getPlayerName(), yourPlayerInfo.getPlayerName());
            }

            @Override
            public void playCard(Card myCard, Card yourCard) {
                // Keeps a local copy of the leader flag before the opponent's card is animated
                // toward playPos.
                boolean wasMyTrick = GameScreenActor.this.wasMyTrick;

                // When the opponent leads, their card goes to the default drop slot. When the
                // player led, playPos already holds the position set by checkDrop.
                if (!wasMyTrick) {
                    playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(true));
                }

                // The player's drop position can be missing, for example after a sync, so the
                // default slot is used instead of a null target.
                if (playPos == null) {
                    SchnopsnLog.iStrange("playPos == null");
                    playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(true));
                }

                Card yourMeld = null;
                if (yourCard != null) {
                    yourMeld = new Card(yourCard);
                }
                yourHand.playYourCard(new Card(myCard), yourMeld, playPos, wasMyTrick, false);
            }

            @Override
            public void syncGame(JSONObject jsonObject) {
                syncGameState(jsonObject);
            }

            // The opponent exchanged the trump card. With game messages off the animation runs at
            // once; otherwise it runs when the player confirms the dialog.
            @Override
            public void switchCard() {
                SchnopsnLog.i("switch card text");
                isSwitchCardYou = true;
                if (!SchnopsnSettingsData.getInstance().isShowGameMessages()) {
                    switchCardListener.yes();
                } else {
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtTrumpChanged"),
                            TranslationManager.translate("trumpChangedDescription"),
                            "png/ui/message_image/switch", switchCardListener, 1, "GameScreen.trumpChanged");
                }
            }

            @Override
            public void giveStackCards(Card myCard, Card yourCard) {
                // Calls the outer giveStackCards(Card) through self, because this delegate method
                // has the same name.
                self.giveStackCards(myCard);
            }

            @Override
            public void closeStackMeReplay() {
                SchnopsnLog.iStrange("GameScreenAction.closeStackMeReplay - SHOULD NOT HAPPEN?!");
            }

            // The opponent closed the stack. The player's current score is recorded so GameLogic
            // can later weigh the close, and closeStackListener.yes() closes the visible stack
            // either at once or after the dialog.
            @Override
            public void closeStack() {
                isCloseStackYou = true;
                myClosedPoints = myStack.getScore();
                SchnopsnLog.i("is your close with my points " + myClosedPoints);

                if (!SchnopsnSettingsData.getInstance().isShowGameMessages()) {
                    closeStackListener.yes();
                } else {
                    yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("zudrehMessageTitle"),
                            TranslationManager.translate("zudrehMessage"),
                            "png/ui/message_image/close", closeStackListener, 1, "GameScreen.zudrehMessage");
                }
            }

            // Queues the notice first, then turns the opponent's cards face up.
            // yourShowCardListener hides them again when the notice is confirmed.
            @Override
            public void showCards(Hand hand) {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtOppShowsCards"),
                        TranslationManager.translate("oppShowsCardsDescription"),
                        yourShowCardListener, 1, "GameScreen.oppShowCards");
                showYourCards(hand, null);
            }

            // The opponent folded. Pending animations and messages are cleared, the countdown
            // stops, the opponent's hand is shown, and yourFoldCardListener ends the round as a
            // fold won by the player.
            @Override
            public void foldYourHand(Hand hand) {
                isYourFold = true;
                disableUserControl();
                clearAllActionsAndEmptyMessageQueue();
                countdown.disableCountdown();

                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFoldHandTitle"),
                        TranslationManager.translate("wonMessageFold"), "png/ui/message_image/fold",
                        yourFoldCardListener, 1, "GameScreen.foldYourHand");
                yourHand.showCards(hand, yourPlayedCard);
                yourStack.addAction(Actions.fadeOut(0.1f));
            }

            // Incoming chat opens the full chat only after the game has ended. During play it
            // shows in the speech balloon, and nothing happens while the chat is already open.
            @Override
            public void chat(String text) {
                if (!chat.isVisible()) {
                    if (isEndOfGame) {
                        chat.fadeIn();
                    } else {
                        speechBalloon.setText(text);
                    }
                }
            }

            // A pause started by the other side. setStartPause(false) only shows the resume box
            // and does not report back to the manager.
            @Override
            public void startPause() {
                if (!isPause) {
                    setStartPause(false);
                }
            }

            @Override
            public void endPause() {
                if (isPause) {
                    setEndPause(false);
                }
            }

            // The player's fold was accepted. The end-of-round action is added after clearing and
            // runs one Globals.DT later.
            @Override
            public void foldMyHand(Hand hand) {
                SchnopsnLog.i("fold my hand");
                clearAllActionsAndEmptyMessageQueue();
                disableUserControl();
                RunAction endAction = new RunAction() {
                    @Override
                    public void run() {
                        showEndRound(false, true);
                    }
                };
                addAction(Actions.sequence(Actions.delay(Globals.DT), endAction));
                setFoldShowVisible(false);
            }

            @Override
            public void endGame() {
                showEndGame();
            }

            // The opponent was replaced by the AI. The reason reads as a give-up or a lost
            // connection. The question names credits when stake is above 0, but the tournament
            // wording wins whenever isTournament is set.
            @Override
            public void aiTakeOver(boolean showMessage, boolean isGiveUp) {
                if (opponent != null) {
                    RealtimeManager.getInstance().removeEmojiListener();
                    aiTakenOver();
                    String reason = TranslationManager.translate("connectionLostPart", opponent.getName());
                    if (isGiveUp) {
                        reason = TranslationManager.translate("giveUpPart", opponent.getName());
                    }
                    if (showMessage) {
                        String messageText = "aiTakeoverQuestion";
                        if (stake > 0) {
                            messageText = "aiTakeoverQuestionCredits";
                        }
                        if(isTournament) {
                            messageText = "aiTakeoverQuestionTournament";
                        }

                        takeoverBox.addBoxTextQueueAndFadeIn(reason, TranslationManager.translate(messageText), aiTakeOverListener, "GameScreen.aiTakeover");
                    }
                } else {
                    SchnopsnLog.iStrange("AI Takeover without opponent");
                }

            }

            @Override
            public int getMyPoints() {
                return myStack.getScore();
            }

            @Override
            public int getYourPoints() {
                return yourStack.getScore();
            }

            // Shows the current stake and its double. For example, a label of 50 asks to raise to
            // 100; the answer goes through doubleRequestListener.
            @Override
            public void doubleStakeRequest() {
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"),
                        TranslationManager.translate("txtDoubleStakeOpponentRequestText",
                                opponent.getName(),
                                creditLabel.getNum(),
                                creditLabel.getNum() * 2),
                        doubleRequestListener, "GameScreen.doubleStakeRequest");
            }

            // Uses the stake value sent back with the acceptance, not a locally computed one, and
            // hides the button so the stake cannot be doubled twice.
            @Override
            public void doubleStakeAccepted(int newNum) {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"),
                        TranslationManager.translate("txtDoubleStakeResponseAcceptText",
                                opponent.getName(),
                                creditLabel.getNum(),
                                creditLabel.getNum() * 2,
                                creditLabel.getNum() * 2),
                        null, 1, "GameScreen.doubleStakeAccepted");

                creditLabel.initLabel(newNum, -1);
                doubleButton.setVisible(false);
            }

            @Override
            public void doubleStakeDeclined() {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"),
                        TranslationManager.translate("txtDoubleStakeResponseDeclineText",
                                opponent.getName()),
                        null, 1, "GameScreen.doubleStakeDeclined");
                // Remembered so that later initGameSettings calls with "ed" set still keep the
                // double button hidden.
                isDeclinedDouble = true;
                doubleButton.setVisible(false);
            }

            // A false value comes from the opponent's chat setting. It disables emojis and hides
            // the chat's disable button through disableChat(true).
            @Override
            public void enableChat(boolean enabled) {
                if (!enabled) {
                    disableEmojis();
                    self.disableChat(true);
                } else {
                    enableEmojis();
                    self.enableChat();
                }
            }

            @Override
            public void friendRequest() {
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("addfriendRequestTitle"),
                        TranslationManager.translate("addfriendAnswerText", opponent.getName()),
                        friendRequestListener, "GameScreen.friendRequest");
            }

            @Override
            public void declinedFriend() {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("addfriendRequestTitle"),
                        TranslationManager.translate("addfriendDeclinedText", opponent.getName()),
                        null, 1, "GameScreen.friendDeclined");
            }

            @Override
            public void acceptedFriend() {
                yesBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("addfriendRequestTitle"),
                        TranslationManager.translate("addfriendConfirmedText", opponent.getName()),
                        null, 1, "GameScreen.friendAccepted");
            }

            // The server confirmed the pause. A remaining value of 0 or less hides the pause
            // button so no further pause can be asked for.
            @Override
            public void succeededStartPause(long remaining) {
                showResumeBox();
                if (remaining <= 0) {
                    pause.setVisible(false);
                }
            }

            @Override
            public Hand getMyHand() {
                return myHand.getHand();
            }

            // The manager's notion of the player's turn is the leader flag, not whether the player
            // has already played.
            @Override
            public boolean getIsMyTurn() {
                return wasMyTrick;
            }

            @Override
            public int getMyScore() {
                return myStack.getScore();
            }

            @Override
            public int getYourScore() {
                return yourStack.getScore();
            }

            @Override
            public int getMyBummerlScore() {
                return myPlayerInfo.getPointNum();
            }

            @Override
            public int getYourBummerlScore() {
                return yourPlayerInfo.getPointNum();
            }

            @Override
            public LinkedList<Card> getMyPlayedCards() {
                return myStack.getCards();
            }

            @Override
            public LinkedList<Card> getYourPlayedCards() {
                return yourStack.getCards();
            }

            // Lets the manager overwrite the match points directly. showEndRound's online check
            // compares against these values.
            @Override
            public void setPoints(int myPoints, int yourPoints) {
                myPlayerInfo.setPoints(myPoints);
                yourPlayerInfo.setPoints(yourPoints);
            }

            @Override
            public void setServerEnd() {
                isServerEnd = true;
            }
        };

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // Confirming the pause box ends the pause and notifies the manager through
        // setEndPause(true).
        resumePauseListener = new InfoBoxListener() {
            @Override
            public void yes() {
                setEndPause(true);
            }
        };

        infoChatButton = getAssetManager().getButton("png/ui/chat_up", "png/ui/chat_down");
        infoChatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                chat.fadeIn();
            }
        });

        // The chat button sits 50 px to the right of the yes button, so chat stays reachable while
        // the game is paused.
        pauseBox = new YesBox(gameDelegate);
        infoChatButton.setPosition(pauseBox.getYesButton().getX() + pauseBox.getYesButton().getWidth() + 50,
                pauseBox.getYesButton().getY() + pauseBox.getYesButton().getHeight()/2,
                Align.left);
        pauseBox.addActor(infoChatButton);
        pauseBox.setPosition(getWidthH(), getHeightH(), Align.center);

        // Listener for the player's own hand. It connects drags, double taps and deal completion
        // to checkDrop, checkSwitch and the manager.
        myHand = new HandActor(gameDelegate, true, cardPool, new CardListener() {
            @Override
            public void wasMoved(CardActor myCard, boolean isInTime) {
                checkDrop(myCard, isInTime);
            }

            @Override
            public void cardWasSwitched() {
            }

            @Override
            public void cardsWereHidden() {
            }

            // Cards from the stack have been dealt. playPos is cleared for the next trick, then
            // either the player gets control or, when the opponent leads, the manager is asked for
            // the opponent's card.
            @Override
            public void wasDealt() {
                gameMangerDelegate.actionDone("was dealt", false);
                playPos = null;

                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                    myHand.blockAll();
                } else {
                    enableUserControl();
                }
            }

            // The first deal of a round finished. The offline state is saved before the manager is
            // told, so a restore starts from the dealt hands.
            @Override
            public void cardsWereInit() {
                saveGameState();
                gameMangerDelegate.actionDone("cards init", false);
                if (wasMyTrick) {
                    enableUserControl();
                } else {
                    getYourPlayCard(null, null, false);
                }
            }

            // While a card is dragged, switch availability is updated continuously. Meld hints
            // appear only when the player leads, and cards are not auto-marked when auto-announce
            // is off.
            @Override
            public void pan(CardActor myCard) {
                checkSwitch(myCard, false);

                if (wasMyTrick) {
                    myHand.checkMeld(myCard, !SchnopsnSettingsData.getInstance().isAutoAnnounce());
                }
            }

            @Override
            public void preDoubleTap() {
                disableUserControl();
            }

            // A double tap on the trump-suit card of rank 4 while leading an open stack sends it
            // to the stack for an exchange. Any other double tap plays the card into the next free
            // drop slot, the first one if the opponent has not played.
            @Override
            public void doubleTap(CardActor myCard) {
                if (wasMyTrick
                        && myCard.getCard().getSuit() == stack.getTrumpSuit()
                        && myCard.getCard().getRank() == 4
                        && !wasClosed) {
                    myHand.enableSwitch(myCard, false);
                    myCard.moveCardToPos(stack.localToStageCoordinates(new Vector2(stack.getWidthH(), stack.getHeightH())));
                } else {
                    if (wasMyTrick) {
                        myHand.checkMeld(myCard, false);
                    }
                    myCard.moveCardToPos(dropActor.localToStageCoordinates(dropActor.getCardPos(yourPlayedCard == null)));
                }
            }

        });

        // The opponent's hand only reports completed moves. A finished card movement enters
        // cardWasPlayed as the opponent's card, and a finished switch asks for the opponent's next
        // card.
        yourHand = new HandActor(gameDelegate, false, cardPool, new CardListener() {
            @Override
            public void wasMoved(CardActor yourCard, boolean isInTime) {
                SchnopsnLog.i("your card hash = " + yourCard.hashCode());

                cardWasPlayed(null, yourCard);
            }

            @Override
            public void cardWasSwitched() {
                gameMangerDelegate.actionDone("card switched", false);
                getYourPlayCard(null, null, false);
            }

            @Override
            public void cardsWereHidden() {
                gameMangerDelegate.actionDone("showed cards", false);
            }

            @Override
            public void pan(CardActor myCard) {
            }

            @Override
            public void wasDealt() {
            }

            @Override
            public void preDoubleTap() {
            }

            @Override
            public void doubleTap(CardActor myCard) {
            }

            @Override
            public void cardsWereInit() {

            }
        });

        yourHand.setTouchable(Touchable.disabled);

        // When the trick animation ends, both cards go to the stack of whichever player wasMyTrick
        // marks at that moment.
        dropActor = new DropActor() {
            @Override
            public void dropCardsFinish(CardActor myCard, CardActor yourCard) {
                SchnopsnLog.i("drop2 myCard = " + (myCard == null) + ", yourCard = " + (yourCard == null));
                if (wasMyTrick) {
                    myStack.addCards(myCard, yourCard);
                } else {
                    yourStack.addCards(myCard, yourCard);
                }
            }
        };

        // Clicks on the stack are only accepted while the player has control. They offer the close
        // only when the player leads.
        stack = new StackActor(gameDelegate) {
            @Override
            public void wasClicked() {
                if(!isUserControlEnabled) {
                    return;
                }
                SchnopsnLog.i("stack wasClicked");
                if (wasMyTrick) {
                    setPanCardToNull(true);
                    SchnopsnLog.i("is my close");

                    yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("zudrehMessageTitle"),
                            TranslationManager.translate("zudrehquestMessage"),
                            "png/ui/message_image/close",
                            closeStackListener, 2, "GameScreen.stackWasClicked");
                    // The close flag and the opponent's score are set before the answer arrives.
                    // closeStackListener.no() undoes both if the player declines.
                    isCloseStackMe = true;
                    yourClosedPoints = yourStack.getScore();
                }
            }

            // Taking the last card counts as closed for the follow rules, but no player is
            // recorded as the closer.
            @Override
            public void lastCardWasTaken() {
                wasClosed = true;
            }

            // After the stack close animation, control passes to the opponent only if they lead; a
            // close by the player keeps the player's turn.
            @Override
            public void stackWasClosed() {
                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                    gameMangerDelegate.actionDone("close stack", false);
                }
            }
        };

        // Shared by both player stacks and called when a trick has landed on one of them. It ends
        // the round or moves on to drawing and the next lead.
        PlayerStackListener playerStackListener = new PlayerStackListener() {
            @Override
            public void done() {
                SchnopsnLog.i("werzeu points me = " + myStack.getScore() + ", you = " + yourStack.getScore());
                // If the stack was closed, the closer wins only if they reached 66, and the other
                // side wins otherwise. For example, the player closes and ends with 70, so the
                // player wins; the opponent closes with 60, so the player wins. Without a closer,
                // the winner of the last trick wins the round.
                if (isEnd()) {
                    if (wasClosed) {
                        if (isCloseStackMe) {
                            showEndRound(myStack.getScore() >= 66, false);
                        } else if (isCloseStackYou) {
                            showEndRound(yourStack.getScore() < 66, false);
                        } else {
                            showEndRound(wasMyTrick, false);
                        }
                    } else {
                        showEndRound(wasMyTrick, false);
                    }
                } else {
                    // The round goes on: stackDone draws cards or hands control to the leader.
                    stackDone();

                    if (wasMyTrick) {
                        myHand.toFront();
                    } else {
                        // After a close no cards are drawn, so the player's hand stays locked
                        // until the opponent has led.
                        if (wasClosed) {
                            myHand.blockAll();
                        }
                        yourHand.toFront();
                    }
                }
            }
        };
        myStack = new PlayerStackActor(playerStackListener, gameDelegate, true);
        myStack.initLabel(gameDelegate);
        yourStack = new PlayerStackActor(playerStackListener, gameDelegate, false);

        yourStack.setTouchable(Touchable.disabled);

        myStack.setPosition(getWidth() - 2.5f, 10, Align.bottomRight);

        myHand.setPosition(2.5f, 2.5f);

        myPlayerInfo = new PlayerInfo(gameDelegate, profileImageListener, !isOffline);
        yourPlayerInfo = new PlayerInfo(gameDelegate, profileImageListener, !isOffline);

        // Small screens move the opponent's stack partly off screen and the hand lower, to keep
        // the play area larger.
        if (Globals.isSmall()) {
            yourStack.setPosition(-120, getHeight(), Align.topLeft);
            yourHand.setPosition(yourStack.getX() + yourStack.getWidth(), getHeight() - 100, Align.bottomLeft);
            myHand.setY(0);
        } else {
            yourHand.setPosition(10f, getHeight() - 85f, Align.bottomLeft);
            yourStack.setPosition(-140, yourHand.getY() + 20, Align.topLeft);
            myHand.setY(0);
        }

        // Vertical midpoint of the gap between the top of the player's hand and the opponent's
        // stack. For example, stack y 900 and hand top 300 give (900−300)/2+300 = 600.
        float midY = (((yourStack.getY()) - (myHand.getY() + myHand.getHeight())) / 2) + (myHand.getY() + myHand.getHeight());
        yourPlayerInfo.setPosition(20, midY + 15, Align.bottomLeft);
        alignToTop(yourPlayerInfo, myPlayerInfo, 25);

        // The drop area spans half the width and fills the space between both hands, less 50 px.
        dropActor.setSize(getWidth() * 0.5f, yourHand.getY() - (myHand.getY() + myHand.getHeight()) - 50);
        dropActor.setPosition(getWidthH() - getWidth() * 0.05f, myHand.getY() + myHand.getHeight() + 50, Align.bottom);

        stack.setPosition(getWidth() - 10, dropActor.getY() + dropActor.getHeightH(), Align.right);

        // Closes the stack for either side. The guard refuses a second close or a close without a
        // trump card.
        closeStackListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (!wasClosed && stack.getTrump() != null) {
                    stack.toFront();
                    stack.close();
                    wasClosed = true;
                    // Only the player's own close is sent to the manager; an opponent's close
                    // already came from it.
                    if (isCloseStackMe) {
                        gameMangerDelegate.sendCloseStack();
                        restartCountdown();
                    }
                } else {
                    SchnopsnLog.iStrange("close should not be possible is closed = " + wasClosed + " is trump = " + (stack.getTrump() != null));
                }
            }

            // Declining the player's own close request rolls back the flag and the recorded
            // opponent score set in wasClicked.
            @Override
            public void no() {
                super.no();
                if (isCloseStackMe) {
                    isCloseStackMe = false;
                    yourClosedPoints = -1;
                }
            }
        };

        myPlayerInfo.updatePlayerInfoMe();

        // Fold, show and billing buttons are anchored to the player's hand. The later alignment
        // calls rearrange them per screen size.
        foldCardButton = gameDelegate.getAssetManager().getButton("png/ui/fold_up", "png/ui/fold_down");
        foldCardButton.setPosition(myHand.getWidth() + 20, myHand.getY() + myHand.getHeight() - 10 - foldCardButton.getHeight(), Align.topLeft);
        foldCardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPanCardToNull(true);
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtFoldHandTitle"),
                        TranslationManager.translate("txtFoldHandText"), "png/ui/message_image/fold",
                        myFoldCardListener, 2, "GameScreen.foldCard");
            }
        });

        showCardButton = gameDelegate.getAssetManager().getButton("png/ui/show_up", "png/ui/show_down");
        alignToTop(foldCardButton, showCardButton, 20);

        showCardButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                setPanCardToNull(true);
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtShowHandTitle"),
                        TranslationManager.translate("txtShowHandText"), myShowCardListener, 2, "GameScreen.showCard");
            }
        });

        billingBoxButton = gameDelegate.getAssetManager().getButton("png/ui/roundlist_up", "png/ui/roundlist_down");
        billingBoxButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                billingBox.fadeIn(false, false);
            }
        });
        alignToBottom(billingBoxButton, foldCardButton, 10);

        // Showing the hand is an online-only action.
        if (isOffline) {
            showCardButton.setVisible(false);
        }

        Button exit = getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
        exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerExit();
            }
        });

        // The pause button is ignored while a pause is already active, and any dragged card is
        // returned first.
        pause = getAssetManager().getButton("png/ui/pause_up", "png/ui/pause_down");
        pause.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPanCardToNull(true);
                if (!isPause) {
                    setStartPause(true);
                }
            }
        });

        if (isOffline) {
            pause.setVisible(false);
        }

        // Small screens place the buttons in a row next to each other; larger ones stack them
        // vertically and put pause beside exit.
        if (Globals.isSmall()) {
            alignToLeft(billingBoxButton, showCardButton, Globals.EXIT_PAD_X);
            alignToLeft(foldCardButton, pause, Globals.EXIT_PAD_X);
        } else {
            alignToBottom(showCardButton, foldCardButton, Globals.EXIT_PAD_X);
            alignToTop(foldCardButton, billingBoxButton, Globals.EXIT_PAD_X);
            alignToRight(pause, exit, Globals.EXIT_PAD_X);
        }

        chatButton = getAssetManager().getButton("png/ui/chat_up", "png/ui/chat_down");
        chatButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                chat.fadeIn();
            }
        });

        if (isOffline) {
            chatButton.setVisible(false);
        }

        yesNoBox = new YesNoBox(gameDelegate);
        yesNoBox.setZIndex(2);
        alignToCenter(yesNoBox);

        // Plays the opponent's trump exchange: the opponent's matching card is turned up and
        // swapped onto the stack, and the old trump card joins the opponent's hand. Nothing is
        // animated for the player's own switch.
        switchCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isSwitchCardYou) {
                    SchnopsnLog.i("is your switch");
                    CardActor realCard = yourHand.getYourSwitchCard(stack.getTrumpSuit());
                    yourHand.toFront();
                    stack.toFront();


                    realCard.toFront();
                    realCard.turnToFront();
                    CardActor trumpCard = stack.switchTrumpCard(realCard);
                    // The old trump card's card data is cleared before it goes into the opponent's
                    // hand.
                    trumpCard.setCard(null);
                    yourHand.addTrumpCard(trumpCard, false, false);
                    yourHand.toFront();
                    isSwitchCardYou = false;
                } else {
                    SchnopsnLog.i("is my switch");
                }
            }
        };

        yesBox = new YesBox(gameDelegate);
        alignToCenter(yesBox);

        speechBalloon = new SpeechBalloon(gameDelegate) {
            @Override
            public void clickedSpeechBalloon() {
                chat.fadeIn();
            }
        };

        speechBalloon.setPosition(60,
                yourPlayerInfo.getY() + yourPlayerInfo.getHeight() - 50, Align.bottomLeft);

        // The double request shows the current stake and twice its value. The button stays hidden
        // until initGameSettings sees "ed".
        doubleButton = gameDelegate.getAssetManager().getButton("png/ui/double_up", "png/ui/double_down");
        doubleButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPanCardToNull(true);
                yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("txtDoubleStakeTitle"),
                        TranslationManager.translate("txtDoubleStakeRequestText",
                                opponent.getName(),
                                creditLabel.getNum(),
                                creditLabel.getNum() * 2),
                        doubleListener, "GameScreen.doubleRequest");
            }
        });

        doubleButton.setVisible(false);

        doubleListener = new InfoBoxListener() {
            @Override
            public void yes() {
                gameMangerDelegate.sendDouble(creditLabel.getNum());
            }
        };

        // Accepting doubles the label locally at once (for example 50 becomes 100) and repositions
        // the double button beside the wider label. Both answers hide the button.
        doubleRequestListener = new InfoBoxListener() {
            @Override
            public void yes() {
                isDeclinedDouble = false;
                doubleButton.setVisible(false);
                MessageManager.getInstance().sendDoubleStakeResponseAccept(creditLabel.getNum(), creditLabel.getNum() * 2);
                creditLabel.initLabel(creditLabel.getNum() * 2, -1);
                updateDoublePosition();
            }

            @Override
            public void no() {
                doubleButton.setVisible(false);
                MessageManager.getInstance().sendDoubleStakeResponseDecline();
            }
        };

        // The opponent's bonus symbols sit below their hand and the player's above their own, both
        // aligned to the same x.
        yourBonus = new BonusSymbols(gameDelegate);
        yourBonus.setPosition(getWidth() - 600, yourHand.getY() - 60, Align.topLeft);
        myBonus = new BonusSymbols(gameDelegate);
        myBonus.setPosition(yourBonus.getX(), myHand.getY() + myHand.getHeight() + 60, Align.bottomLeft);

        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_DARK);
        creditLabel.setVisible(false);
        creditLabel.setPosition(getWidth() - 1000, stack.getY() + stack.getHeight() / 2, Align.right);
        updateDoublePosition();

        tournamentRewardImage = gameDelegate.getAssetManager().getImage("png/ui/tournament");
        tournamentRewardImage.setVisible(false);
        tournamentRewardImage.setPosition(creditLabel.getX(), creditLabel.getY(), Align.right);

        otherTeamImage = new TeamImage(gameDelegate, 120, 120, null);
        otherTeamImage.initNameLabelMedium(Color.WHITE);
        otherTeamImage.setNameLimit(24);
        otherTeamImage.hide();
        otherTeamImage.setPosition(yourPlayerInfo.getX() + 750, yourPlayerInfo.getY() + 60, Align.center);
        otherTeamImage.getLabel().setPosition(otherTeamImage.getX(), otherTeamImage.getY() - 20, Align.center);

        // When the turn timer runs out, any card still being dragged and its meld partner go back,
        // switching is turned off, and a random card is played into the next free drop slot.
        countdown = new Countdown(gameDelegate) {
            @Override
            public void countdownEnd() {
                disableUserControl();
                SchnopsnLog.i("play countdown card");
                if (CardActor.lastTouchActor != null) {
                    CardActor.lastTouchActor.moveToCardPos();
                    myHand.moveBackMeldCard(CardActor.lastTouchActor);
                    CardActor.lastTouchActor.touchUp(false);
                }
                myHand.disableSwitch();
                setPanCardToNull(true);
                myHand.playRandomCard(dropActor.localToStageCoordinates(dropActor.getCardPos(yourPlayedCard == null)));
            }
        };
        countdown.setPosition(getWidthH(), stack.getY() + stack.getHeight() / 2, Align.center);

        endGameBox = new EndGameBox(gameDelegate, isOffline, false, menuScreenDelegate) {
            @Override
            public void onChat() {
                chat.fadeIn();
            }
        };
        endGameBox.getMyImage().updateMe();
        alignToCenter(endGameBox);
        endGameBox.fadeOut();

        layer0 = new SchnopsnActor(gameDelegate);
        layer0.setTouchable(Touchable.childrenOnly);
        layer0.setSize(getWidth(), getHeight());

        layer1 = new SchnopsnActor(gameDelegate);
        layer1.setTouchable(Touchable.childrenOnly);
        layer1.setSize(getWidth(), getHeight());

        layer2 = new SchnopsnActor(gameDelegate);
        layer2.setTouchable(Touchable.childrenOnly);
        layer2.setSize(getWidth(), getHeight());

        // Confirming the round result either ends the match or starts the next round. The match
        // ends as soon as either player has 7 or more points, for example 7:4.
        endRoundListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (!isOffline) {
                    menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"),
                            TranslationManager.translate("textBodyWaitNewGame"));
                }
                gameMangerDelegate.actionDone("end round " + myPlayerInfo.getPointNum() + ":" + yourPlayerInfo.getPointNum(), true);
                if (myPlayerInfo.getPointNum() >= 7 || yourPlayerInfo.getPointNum() >= 7) {
                    gameMangerDelegate.sendEndGame();
                } else {
                    gameMangerDelegate.initRound();
                }
            }
        };

        // A rematch works differently per mode: offline restarts locally after an interstitial, a
        // tournament asks for another tournament game, and online invites the same opponent again.
        endGameListener = new InfoBoxListener() {
            @Override
            public void yes() {
                billingBox.reset();
                SchnopsnLog.i("on end game yes");
                if (isOffline) {
                    InterstitialManager.getInstance().showInterstitial("END_GAME_OFFLINE_CONTINUE");
                    initNewGame();
                    gameMangerDelegate.initGame();
                } else if(isTournament) {
                    SchnopsnLog.logScreen("TOURNAMENT_AGAIN");
                    setNewGamePossible(true);
                    MessageManager.getInstance().sendTournamentPlay(MessageReceiver.getInstance().getCurrentTournament());
                    menuScreenDelegate.fadeInLoadingBox();
                } else if (opponent != null) {
                    SchnopsnLog.logScreen("ONLINE_REVANCHE");
                    inviteBox.fadeIn(opponent, true);
                }
            }

            // Declining leaves the game: offline goes home, online goes to the online or
            // tournament screens.
            @Override
            public void no() {
                if(isOffline) {
                    boolean isYes = InterstitialManager.getInstance().showInterstitial("OFFLINE_BACK_HOME");
                    offlineBackToHome(isYes);
                } else {
                    goToOnlineScreen("END_GAME_LISTENER_NO");
                }
            }
        };
        endGameBox.setInfoBoxListener(endGameListener);

        // The opponent may still be null at this point; initGameSettings later passes the real
        // opponent to updateImages.
        billingBox = new BillingBox(gameDelegate, MessageReceiver.getInstance().getMyUser(), opponent, endRoundListener, !isOffline, billingBoxButton);
        alignToCenter(billingBox);
        addActor(billingBox);
        billingBox.toFront();

        // When the notice about shown cards is confirmed, the opponent's hand is hidden again and
        // their stack fades back in after Globals.DT.
        yourShowCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                yourHand.hideCards(yourPlayedCard);
                yourStack.addAction(Actions.sequence(Actions.delay(Globals.DT), Actions.fadeIn(0.1f)));
            }
        };

        // Fold and show requests are dropped once the server has ended the round.
        myFoldCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (!isServerEnd) {
                    gameMangerDelegate.foldCards(myHand.getHand());
                } else {
                    SchnopsnLog.i("not possible server end");
                }
            }
        };

        myShowCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (!isServerEnd) {
                    gameMangerDelegate.showCards(myHand.getHand());
                    showCardButton.setVisible(false);
                } else {
                    SchnopsnLog.i("not possible server end");
                }
            }
        };

        // The player wins the round, counted as a fold win.
        yourFoldCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                showEndRound(true, true);
            }
        };

        // Leaving online counts as giving up. The emoji listener is removed before the screen
        // changes.
        exitListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (isOffline) {
                    SchnopsnLog.logScreen("OFFLINE_BACK_HOME");
                    boolean isYes = InterstitialManager.getInstance().showInterstitial("OFFLINE_BACK_HOME");
                    offlineBackToHome(isYes);
                } else {
                    MessageManager.getInstance().giveUp();
                    RealtimeManager.getInstance().removeEmojiListener();
                    goToOnlineScreen("EXIT_GIVEUP");
                }
            }
        };

        // Continuing against the AI just closes the box; leaving gives up and returns to the
        // online screens.
        aiTakeOverListener = new InfoBoxListener() {
            @Override
            public void no() {
                MessageManager.getInstance().giveUp();
                goToOnlineScreen("EXIT_AI_TAKEOVER");
            }

            @Override
            public void yes() {
                super.yes();
            }
        };

        friendRequestListener = new InfoBoxListener() {
            @Override
            public void yes() {
                MessageManager.getInstance().sendFriendAnswer(opponent.getId(), true);
            }

            @Override
            public void no() {
                MessageManager.getInstance().sendFriendAnswer(opponent.getId(), false);
            }
        };

        // Turning chat off or on inside the chat window only toggles emojis.
        chat = new Chat(gameDelegate, profileImageListener, menuScreenDelegate) {
            @Override
            public void disableChat() {
                disableEmojis();
            }

            @Override
            public void enableChat() {
                enableEmojis();
            }
        };
        chat.enableFontCacheDraw();
        chat.addDisableButton();
        chat.setGameChat(true);
        chat.setFadeOutOthers(false);
        chat.initBackgroundGame();

        tutorialBox = new TutorialBox(gameDelegate);
        tutorialBox.setPosition(getWidthH(), getHeightH(), Align.center);

        chat.fadeOut();
        alignToCenter(chat);
        chat.getBg().getColor().a = 0.8f;

        // The checked state of the emoji button decides whether the emoji bar slides in or out.
        emojiButton = gameDelegate.getAssetManager().getButton("png/ui/bt_emojis_up", "png/ui/bt_emojis_down", "png/ui/bt_emojis_down");
        emojiButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (emojiButton.isChecked()) {
                    emojiMessenger.fadeInEmojiBar();
                } else {
                    emojiMessenger.fadeOutEmojiBar();
                }
            }
        });


        if (!Globals.isSmall()) {
            alignToRight(chatButton, pause, Globals.EXIT_PAD_X);
        } else {
            alignToRight(chatButton, exit, Globals.EXIT_PAD_X);
        }
        alignToRight(emojiButton, chatButton, Globals.EXIT_PAD_X);

        myCounter = new BummerlCounter(gameDelegate);
        yourCounter = new BummerlCounter(gameDelegate);
        myCounter.setPosition(myHand.getX() + myHand.getWidth() - 25, myHand.getY() + myHand.getHeight() - 15, Align.bottomRight);
        yourCounter.setPosition(yourHand.getX() + yourHand.getWidth() - 25, yourHand.getY() + 35, Align.topRight);

        // Match counters are only added when the setting is on; otherwise they exist but are never
        // drawn.
        if (SchnopsnSettingsData.getInstance().isShowBummerlCounter()) {
            layer0.addActor(myCounter);
            layer0.addActor(yourCounter);
        }

        layer0.addActor(myBonus);
        layer0.addActor(yourBonus);
        layer0.addActor(creditLabel);
        layer0.addActor(tournamentRewardImage);
        layer0.addActor(otherTeamImage);
        layer0.addActor(otherTeamImage.getLabel());

        time = gameDelegate.getAssetManager().getVerySmallLabelWhite();
        time.setPosition(getWidth() - 50, 0);
        time.setAlignment(Align.bottomRight);

        // The time and log sequence label is shown only in HTTP debug mode, although act updates
        // it every frame.
        if (SchnopsnSettingsData.getInstance().isHttpDebug()) {
            time.setFontScale(1.65f);
            layer0.addActor(time);
        }

        layer0.addActor(yourPlayerInfo);
        layer0.addActor(myPlayerInfo);
        layer0.addActor(myStack);
        layer0.addActor(yourStack);
        layer0.addActor(dropActor);
        layer0.addActor(stack);
        layer0.addActor(yourHand);
        layer0.addActor(myHand);
        myHand.enableFontCacheDraw();
        stack.enableFontCacheDraw();
        yourHand.enableFontCacheDraw();
        myStack.enableFontCacheDraw();
        yourStack.enableFontCacheDraw();
        layer0.addActor(showCardButton);
        layer0.addActor(foldCardButton);
        layer0.addActor(billingBoxButton);
        layer0.addActor(doubleButton);
        layer0.addActor(exit);
        layer0.addActor(chatButton);
        layer0.addActor(pause);

        layer2.addActor(speechBalloon);
        layer2.addActor(endGameBox);
        layer2.addActor(tutorialBox);

        // Emoji widgets exist only online. disableEmojis and enableEmojis assume emojiMessenger is
        // set, so they are reached only in online games.
        if (!isOffline) {
            layer0.addActor(emojiButton);
            emojiMessenger = new EmojiMessenger(gameDelegate) {
                @Override
                public void fadeInEmojiShop(String emojiID) {
                    emojiShop.updateEmoji(emojiID);
                    emojiShop.fadeIn();
                }
            };
            emojiMessenger.fadeOutEmojiBar();
            layer2.addActor(emojiMessenger);
            emojiMessenger.setVisible(true);
            emojiShop = new EmojiShopBox(gameDelegate, menuScreenDelegate) {
                @Override
                public void succeededPurchase() {
                    super.succeededPurchase();
                    emojiMessenger.updateAllCount();
                }
            };

            layer2.addActor(emojiShop);
            alignToCenter(emojiShop);
        }
        // Later children draw above earlier ones and get touches first. The dialogs come first,
        // then the three layers, then the pause box and chat on top.
        addActor(takeoverBox);
        addActor(yesBox);
        addActor(yesNoBox);
        addActor(layer0);
        addActor(layer1);
        addActor(layer2);
        addActor(pauseBox);
        addActor(chat);
        // The turn timer is only shown online. Offline games reset the match counters right away
        // instead.
        if (!isOffline) {
            addActor(countdown);
        } else {
            initNewGame();
        }

        LinkedList<SchnopsnActor> actors = new LinkedList<SchnopsnActor>();
        Collections.addAll(actors, layer2, this);
        setBackRoot(actors);
    }

    /**
     * Drops the reference to the card being dragged, optionally moving it back to its slot first,
     * so a dialog or timer can't leave a card loose.
     */
    private void setPanCardToNull(boolean withMove) {
        if (withMove && CardActor.lastTouchActor != null) {
            CardActor.lastTouchActor.moveToCardPos();
        }
        CardActor.lastTouchActor = null;
    }

    /**
     * The bonus tutorial appears only while the player leads with manual announcing, has a
     * meld-capable card, and has melded fewer than maxDisplay times.
     */
    private void checkTutorial(int maxDisplay) {
        if (wasMyTrick && !SchnopsnSettingsData.getInstance().isAutoAnnounce() &&
                SchnopsnSettingsData.getInstance().getNumBonusWasDone() < maxDisplay &&
                myHand.hasBonusCard()) {
            tutorialBox.showBonusTutorial();
        }
    }

    /**
     * Leaves the game to the screen that matches how it started. A pending reward offer from
     * PollfishManager (a value above 0) suppresses the interstitial and is shown on the new screen
     * instead.
     */
    private void goToOnlineScreen(String logString) {
        int rewardOffer = PollfishManager.getInstance().pollOfferReady();
        boolean showPremium = false;
        // the interstitial is only shown when no reward offer is pending
        if (rewardOffer == 0) {
            showPremium = InterstitialManager.getInstance().showInterstitial(logString);
        }

        MessageManager.getInstance().confirmLogon();
        MenuScreenActor menuscreen = null;
        if (isTournament) {
            // A tournament counts as the team tournament when its id equals the stored team
            // tournament id; the team screen is then shown after requesting team status.
            if(currentTournament != null && SchnopsnSettingsData.getInstance().getTeamTournament() != null && currentTournament.getId() == SchnopsnSettingsData.getInstance().getTeamTournament()) {
                SchnopsnLog.v("This is a Team Tournament!");
                MessageManager.getInstance().sendTeamStatus();
                TeamScreen teamScreen = new TeamScreen(gameDelegate);
                gameDelegate.setScreen(teamScreen);
                menuscreen = teamScreen.getMenuScreenActor();
            } else {
                TournamentScreen tournamentScreen = new TournamentScreen(gameDelegate);
                if(currentTournament != null) {
                    SchnopsnLog.v("Showing Tournament Result!");
                    gameDelegate.setScreen(tournamentScreen);
                    tournamentScreen.getTournamentScreenActor().showTournamentInfo(currentTournament);
                } else {
                    gameDelegate.setScreen(tournamentScreen);
                }
                menuscreen = tournamentScreen.getMenuScreenActor();
            }

        } else {
            if (SchnopsnSettingsData.getInstance().isGameFromHomeScreen()) {
                SchnopsnSettingsData.getInstance().setGameFromHomeScreen(false);
                HomeScreen homeScreen = new HomeScreen(gameDelegate);
                gameDelegate.setScreen(homeScreen);
                menuscreen = homeScreen.getMenuScreenActor();
            } else {
                OnlineScreen onlineScreen = new OnlineScreen(gameDelegate, false);
                gameDelegate.setScreen(onlineScreen);
                menuscreen = onlineScreen.getMenuScreenActor();
            }
        }
        if (showPremium) {
            if (menuscreen != null) {
                menuscreen.showPremiumPromo();
            }
        }
        if (rewardOffer > 0) {
            if (menuscreen != null) {
                menuscreen.pollOffer(rewardOffer);
            }
        }
    }

    /**
     * With isRealDisable set, chat was turned off by the opponent or the server, so the button for
     * toggling it is hidden. Otherwise the player's own setting disables it and the button stays.
     */
    private void disableChat(boolean isRealDisable) {
        chat.setDisableButtonVisible(!isRealDisable);
        chat.disableTextField(false);
    }

    private void enableChat() {
        chat.setDisableButtonVisible(true);
        chat.enableTextField(false);
    }

    /**
     * Used both for the opponent showing their cards and for revealing leftover cards offline.
     * endAction runs after Globals.DT.
     */
    public void showYourCards(Hand myCard, RunAction endAction) {
        yourHand.showCards(myCard, yourPlayedCard);
        yourStack.addAction(Actions.fadeOut(0.1f));
        if (endAction != null) {
            addAction(Actions.sequence(Actions.delay(Globals.DT), endAction));
        }
    }

    /**
     * isServer is true when the player pressed pause, so the manager must be told. Otherwise the
     * pause came from the other side and only the resume box is shown.
     */
    private void setStartPause(boolean isServer) {
        isPause = true;
        if (isServer) {
            gameMangerDelegate.startPause();
        } else {
            showResumeBox();
        }
    }

    private void showResumeBox() {
        countdown.disableCountdown();
        pauseBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("btTextPause"),
                TranslationManager.translate("txtContinueOption"),
                resumePauseListener, 0, "GameScreen.resume");
    }

    /**
     * The countdown restarts only against a human opponent, while the player leads and has not yet
     * played.
     */
    private void setEndPause(boolean isServer) {
        pauseBox.fadeOut();
        if (!isAi && wasMyTrick && myPlayedCard == null) {
            restartCountdown();
            countdown.enableCountdown();
        }
        isPause = false;
        if (isServer) {
            gameMangerDelegate.endPause();
        }
    }

    /**
     * After a trick, an open stack asks the manager to deal new cards. With a closed stack nothing
     * is drawn and control goes straight to the leader. Offline state is saved each time.
     */
    private void stackDone() {
        if (!wasClosed) {
            SchnopsnLog.i("stack done closed");
            gameMangerDelegate.getMyStackCard();
        } else {
            if (wasMyTrick) {
                SchnopsnLog.i("stack done wasMyTrick");
                enableUserControl();
            } else {
                SchnopsnLog.i("stack done not wasMyTrick");
                disableUserControl();
                getYourPlayCard(null, null, false);
            }
        }
        saveGameState();
        gameMangerDelegate.actionDone("stack done", false);
    }

    /**
     * The first argument always receives the player's card data. The caller passes whichever of
     * the two drawn cards belongs to the trick winner, who draws first.
     */
    private void giveStackCards(CardActor myTakeCard, CardActor yourTakeCard,
                                Card myCardData) {
        if (myCardData != null && myTakeCard != null) {
            myTakeCard.initCard(myCardData);
            myTakeCard.turnToFront();
            yourTakeCard.turnToBack();

            myHand.addMyCard(myTakeCard, true);
            yourHand.addYourCard(yourTakeCard);
        } else {
            SchnopsnLog.iStrange("giveStackCards: myCardData is null");
        }
    }

    public DealerDelegate getDealerDelegate() {
        return dealerDelegate;
    }

    /**
     * When an offline game is restored, the billing list is reloaded from its saved copy.
     */
    public void setGameMangerDelegate(GameMangerDelegate gameMangerDelegate) {
        this.gameMangerDelegate = gameMangerDelegate;
        if (isOffline && gameMangerDelegate.isRestore()) {
            billingBox.updateComputer();
            billingBox.recall();
        }
    }

    /**
     * Handles the end of a drag of the player's card. A drop from a card that is no longer the
     * active touch is sent back, a drop on the stack becomes a trump exchange, a drop in the play
     * area plays the card, and anything else returns it.
     */
    private void checkDrop(CardActor myCard, boolean isInTime) {
        SchnopsnLog.i("check drop");
        disableUserControl();

        // Drops after an opponent fold are ignored, and control stays disabled.
        if (isYourFold) {
            return;
        }

        if (myCard != CardActor.lastTouchActor) {
            enableUserControl();
            SchnopsnLog.i("is not last touch card!");
            myCard.moveToCardPos();
            myHand.moveBackMeldCard(myCard);
            return;
        }
        setPanCardToNull(false);

        // The switch may not have been detected during the drag, so the final drop position is
        // checked once more.
        if (!myHand.isSwitch()) {
            checkSwitch(myCard, true);
        }

        // The exchanged card goes onto the stack and the old trump card into the player's hand.
        // The player keeps control and the timer restarts, since no card was played.
        if (myHand.isSwitch()) {
            enableUserControl();
            myHand.toFront();
            stack.toFront();
            SchnopsnLog.i("check drop is switch");
            myHand.removeCard(myCard);
            CardActor trumpCard = stack.switchTrumpCard(myCard);
            myHand.addTrumpCard(trumpCard, true, false);
            myHand.disableSwitch();
            gameMangerDelegate.sendSwitch(myCard.getCard());
            restartCountdown();
        } else {
            SchnopsnLog.i("check drop no switch");
            myHand.disableSwitch();
            playPos = getHitPos(myCard, dropActor, true);
            if (playPos != null) {
                // A card dropped before the timer ran out is credited to the countdown.
                if (isInTime) {
                    countdown.rewardTimer();
                }
                cardWasPlayed(myCard, null);
                if (myCard.hasMeldCard() && !SchnopsnSettingsData.getInstance().isAutoAnnounce()) {
                    SchnopsnSettingsData.getInstance().addNumBonusWasDone();
                }
            } else {
                enableUserControl();
                myCard.moveToCardPos();
                myHand.moveBackMeldCard(myCard);
            }
        }
    }

    /**
     * An exchange needs all of these: open stack, a trump card still lying, the player leading,
     * and the trump-suit card of rank 4. It also needs the auto-switch setting or the card over
     * the stack.
     */
    private void checkSwitch(CardActor myCard, boolean isDrop) {
        if (!isCloseStackMe && !isCloseStackYou && stack.getTrump() != null && wasMyTrick &&
                myCard.getCard().getRank() == 4 &&
                myCard.getCard().getSuit() == stack.getTrumpSuit() &&
                (SchnopsnSettingsData.getInstance().isAutoSwitch() || getHitPos(myCard, stack, isDrop) != null)
        ) {
            myHand.enableSwitch(myCard, true);
        } else {
            myHand.disableSwitch();
        }
    }

    public void restartCountdown() {
        if (!isAi && countdown != null) {
            countdown.restartTimer();
        }
    }

    /**
     * Called once for each card played, from the player's drop or the opponent's finished move.
     * Until both cards are down it either passes the turn or asks for the opponent's card; with
     * both down it resolves the trick. A meld that reaches 66 ends the round at once.
     */
    public void cardWasPlayed(CardActor myCard, CardActor yourCard) {
        restartCountdown();

        SchnopsnLog.i("cardWasPlayed debug0 myCardNull = " + (myCard == null) + ", yourCardNull = " + (yourCard == null) +
                " my size = " + myHand.getHand().getCards().size() + "wasMyTrick:" + wasMyTrick);

        // The player's last card is being played, so fold and show are no longer offered.
        if (myCard != null && myHand.getHand().getCards().size() == 1) {
            setFoldShowVisible(false);
        }

        // A hand with more than five cards is treated as out of sync, and a full state is
        // requested from the server.
        if (!isOffline && myHand.getHand().getCards().size() > 5) {
            SchnopsnLog.v("SIXCARDS - Requesting State right away!");
            MessageManager.getInstance().sendBummerlState("SIXCARDS");
        }

        boolean bonusEnd = false;
        if (myCard != null) {
            // With auto-announce the meld is detected when the card is played, and only when
            // leading, because only the leader may meld.
            boolean checkMeld = SchnopsnSettingsData.getInstance().isAutoAnnounce() && wasMyTrick;
            if (checkMeld) {
                myHand.checkMeld(myCard, false);
            }
            SchnopsnLog.i("myCard.getCard = " + myCard.getCard());
            SchnopsnLog.i("meld card = " + myCard.getMeldCard() + " autoAnnounce" + SchnopsnSettingsData.getInstance().isAutoAnnounce());
            getRandomCardSound();
            myPlayedCard = myCard;
            yourHand.toFront();


            if (myPlayedCard.getMeldCard() != null) {
                myBonus.addBonus(myPlayedCard.getCard(), stack.getTrumpSuit(), true);
                bonusEnd = checkBonusEnd(myStack, myCard);
            }
        }

        SchnopsnLog.i("cardWasPlayed debug2");
        if (yourCard != null) {
            SchnopsnLog.i("yourCard.getCard = " + yourCard.getCard());
            SchnopsnLog.i("meld card = " + yourCard.getMeldCard());

            getRandomCardSound();

            yourPlayedCard = yourCard;
            myHand.toFront();
            if (yourPlayedCard.getMeldCard() != null) {
                yourBonus.addBonus(yourPlayedCard.getCard(), stack.getTrumpSuit(), true);
                bonusEnd = checkBonusEnd(yourStack, yourCard);
            }
        }

        SchnopsnLog.i("cardWasPlayed debug3");
        // A bonus end is credited to the player when the player's card triggered it. The card and
        // its meld are still sent so the manager records the final move.
        if (bonusEnd) {
            boolean isMyWin = myCard != null;
            SchnopsnLog.i("cardWasPlayed debug4 is my win" + isMyWin);
            if (isMyWin) {
                SchnopsnLog.i("cardWasPlayed debug4.1 " + myCard.getCard());
                SchnopsnLog.i("cardWasPlayed debug4.2 " + myCard.getMeldCard());
                SchnopsnLog.i("cardWasPlayed debug4.3 " + myCard.getMeldCard().getCard());

                getYourPlayCard(myCard.getCard(), myCard.getMeldCard().getCard(), true);
                SchnopsnLog.v("Bonus end, new Score Gotten set to false");
            }
            showEndRound(isMyWin, false);
            disableUserControl();
        } else {
            // Only the player has played, so the player led: the card and any meld go to the
            // manager, which produces the opponent's answer.
            if (myPlayedCard != null && yourPlayedCard == null) {
                SchnopsnLog.i("cardWasPlayed debug5");
                CardActor cardActor = myPlayedCard.getMeldCard();
                Card meldCard = null;
                if (cardActor != null) {
                    meldCard = cardActor.getCard();
                }
                getYourPlayCard(myPlayedCard.getCard(), meldCard, false);
            } else if (myPlayedCard == null && yourPlayedCard != null) {
                SchnopsnLog.i("cardWasPlayed debug6");
                enableUserControl();
                if (wasClosed) {
                    myHand.blockSuit(
                            yourPlayedCard.getCard().getSuit(),
                            yourPlayedCard.getCard().getRank(),
                            stack.getTrumpSuit());
                } else {
                    myHand.unblockAll();
                }
            } else if (myPlayedCard != null && yourPlayedCard != null) {
                SchnopsnLog.i("cardWasPlayed debug7 " + myPlayedCard.getCard() + "  -  " + yourPlayedCard.getCard() + ", was my trick = " + wasMyTrick);

                // The manager is kept from sending further actions until the trick animation and
                // drawing finish.
                gameMangerDelegate.notReadyForAction("Two Cards Played");

                // When the opponent led, the player's answer has not been sent yet; a lead by the
                // player already went out through getYourPlayCard.
                if (!wasMyTrick) {
                    gameMangerDelegate.sendMyPlayCard(myPlayedCard.getCard());
                }

                yourHand.moveBackMeldCard(yourPlayedCard);
                myHand.moveBackMeldCard(myPlayedCard);

                boolean isMyTrick = isMyTrick(myPlayedCard.getCard(), yourPlayedCard.getCard());
                SchnopsnLog.i("is my trick = " + isMyTrick);

                // The trick sound depends on who led and who won the trick.
                if (!wasMyTrick) {
                    // You played first

                    if (isMyTrick) {

                        getAssetManager().playSound("sounds/play_card_human_wintrick.mp3", 1f, false);

                    } else {
                        getAssetManager().playSound("sounds/play_card_human_losetrick.mp3", 1f, false);
                    }
                } else {
                    // I played first

                    if (!isMyTrick) {
                        getAssetManager().playSound("sounds/play_card_ai_wintrick.mp3", 1f, false);

                    } else {
                        getAssetManager().playSound("sounds/play_card_ai_losetrick.mp3", 1f, false);
                    }
                }

                dropActor.toFront();
                dropActor.addCards(myPlayedCard, yourPlayedCard, wasMyTrick);

                // The trick winner leads next. dropCardsFinish and the PlayerStackListener read
                // this updated value.
                wasMyTrick = isMyTrick;
                myHand.removeCard(myPlayedCard);
                yourHand.removeCard(yourPlayedCard);
                myPlayedCard = null;
                yourPlayedCard = null;

                if (wasClosed) {
                    myHand.rearrangeCards(true);
                    yourHand.rearrangeCards(true);
                }
                myHand.unblockAll();

            }
        }
    }

    /**
     * Picks one of four sounds with equal odds; Math.random() times 4 truncates to 0 through 3.
     */
    public void getRandomCardSound() {
        int randomnumber = (int) (Math.random() * (4));
        if (randomnumber == 0) {
            getAssetManager().playSound("sounds/play_card_human_wintrick.mp3", 1f, false);
        } else if (randomnumber == 1) {
            getAssetManager().playSound("sounds/play_card_human_losetrick.mp3", 1f, false);
        } else if (randomnumber == 2) {
            getAssetManager().playSound("sounds/play_card_ai_wintrick.mp3", 1f, false);
        } else {
            getAssetManager().playSound("sounds/play_card_ai_losetrick.mp3", 1f, false);
        }
    }

    /**
     * A round ends when the player's hand reports its end, or when either trick pile has 66 or
     * more points.
     */
    private boolean isEnd() {
        if (myHand.isEnd()) {
            return true;
        }
        if (myStack.getScore() >= 66 || yourStack.getScore() >= 66) {
            return true;
        }
        return false;
    }

    /**
     * Adds 40 for a meld in the trump suit and 20 otherwise, then reports whether that stack
     * reached 66. For example, 50 plus a trump meld gives 90 and ends the round.
     */
    private boolean checkBonusEnd(PlayerStackActor playerStack, CardActor cardActor) {
        if (cardActor.getMeldCard() != null) {
            if (cardActor.getMeldCard().getCard().getSuit() == stack.getTrumpSuit()) {
                playerStack.addBonus(40);
            } else {
                playerStack.addBonus(20);
            }
        }

        return playerStack.getScore() >= 66;
    }

    /**
     * Draws two cards for both hands after a trick. A card the player already holds is treated as
     * a repeated deal and skipped. The first card taken from the stack goes to the trick winner.
     */
    private void giveStackCards(Card myCard) {
        if (myCard != null) {
            for (Card card : myHand.getHand().getCards()) {
                if (card != null && card.isEqualValue(myCard)) {
                    SchnopsnLog.iStrange("giveStackCards already in hand: " + myCard.getCardString() + " ignoring deal");
                    return;
                }
            }
            CardActor myTakeCard = stack.takeCard();
            CardActor yourTakeCard = stack.takeCard();

            if (wasMyTrick) {
                giveStackCards(myTakeCard, yourTakeCard, myCard);
            } else {
                giveStackCards(yourTakeCard, myTakeCard, myCard);
            }
        } else {
            SchnopsnLog.iStrange("giveStackCards: myCard is null!");
        }
    }

    /**
     * Gives the player the turn: the hand and stack become touchable, the timer starts, and the
     * bonus tutorial may show up to 2 times.
     */
    public void enableUserControl() {
        SchnopsnLog.i("enableUserControl");
        isUserControlEnabled = true;
        checkTutorial(2);
        countdown.enableCountdown();
        myHand.setTouchable(Touchable.enabled);
        stack.setTouchable(Touchable.childrenOnly);
        MessageManager.getInstance().setMyTurn(true);
        myHand.toFront();
        SchnopsnLog.i("stack touchable = " + stack.getTouchable());
    }

    public void disableUserControl() {
        SchnopsnLog.i("disableUserControl");
        isUserControlEnabled = false;
        countdown.disableCountdown();
        myHand.setTouchable(Touchable.disabled);
        stack.setTouchable(Touchable.disabled);
        MessageManager.getInstance().setMyTurn(false);
        SchnopsnLog.i("stack touchable = " + stack.getTouchable());
    }

    /**
     * Resolves the trick from the leader's view. If the player led, the player's card is the lead;
     * otherwise the player wins exactly when the opponent's lead card loses.
     */
    public boolean isMyTrick(Card myCard, Card yourCard) {
        if (wasMyTrick) {
            return isCard0Trick(myCard, yourCard);
        } else {
            return !isCard0Trick(yourCard, myCard);
        }
    }

    /**
     * Returns true when the lead card beats the answer. Within a suit the lower rank wins, a trump
     * beats any other suit, and a card of a different non-trump suit loses to the lead. For
     * example, with trump suit 2, lead suit 1 rank 3 against suit 1 rank 1 loses, while a lead of
     * suit 1 against a suit 3 card wins.
     */
    private boolean isCard0Trick(Card myCard, Card yourCard) {
        int trumpSuit = stack.getTrumpSuit();

        if (!wasClosed) {
            if (myCard.getSuit() == trumpSuit) {
                return !(yourCard.getSuit() == myCard.getSuit() && yourCard.getRank() < myCard.getRank());
            } else if (yourCard.getSuit() == trumpSuit) {
                return false;
            }

            if (myCard.getSuit() != yourCard.getSuit()) {
                return true;
            }

            return myCard.getRank() < yourCard.getRank();
        } else {
            if (myCard.getSuit() != trumpSuit && yourCard.getSuit() == trumpSuit) {
                return false;
            }
            if (myCard.getSuit() != yourCard.getSuit()) {
                return true;
            }


            return myCard.getRank() < yourCard.getRank();
        }
    }

    /**
     * Awards the round to one side, writes the round into the billing list and shows it. Offline
     * with the rest-cards setting on, the opponent's remaining cards are revealed instead of
     * clearing queued actions.
     */
    public void showEndRound(boolean isMyWin, boolean isFold) {
        if (isOffline && SchnopsnSettingsData.getInstance().isShowRestCards()) {
            showYourCards(gameMangerDelegate.getRestCards(), null);
        } else {
            clearAllActionsAndEmptyMessageQueue();
        }

        SchnopsnLog.i("EROU is my win = " + isMyWin + " lastMyScore " + billingBox.getLastMyScore() + " lastYourScore" + billingBox.getLastYourScore()
                + " myScore " + myPlayerInfo.getPointNum() + " yourScore" + yourPlayerInfo.getPointNum());
        countdown.disableCountdown();

        // We are Online, IF it was different and not equal we do NOT add points
        if(isOffline || (billingBox.getLastMyScore() == myPlayerInfo.getPointNum() && billingBox.getLastYourScore() == yourPlayerInfo.getPointNum())) {
            SchnopsnLog.v("EROU Score is prev Score, adding score");
            if (isMyWin) {
                myPlayerInfo.addPoints(
                        GameLogic.getWinningPoints(
                                yourStack.getScore(), yourClosedPoints, myClosedPoints));
            } else {
                yourPlayerInfo.addPoints(
                        GameLogic.getWinningPoints(
                                myStack.getScore(), myClosedPoints, yourClosedPoints));
            }
        } else {
            SchnopsnLog.v("EROU Not adding points - probably already updated by server!");
        }

        // The fold flags are chosen by the winner: a fold the player lost marks the player's fold,
        // and a fold the player won marks the opponent's fold.
        billingBox.update(myStack.getScore(), yourStack.getScore(),
                myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum(),
                isCloseStackMe, isCloseStackYou, !isMyWin && isFold, isMyWin && isFold, isMyWin);

        if (isOffline) {
            billingBox.save();
        }
        billingBox.fadeIn(true, true);
    }

    /**
     * Clears the saved offline state so a finished match is not restored, then shows the end-game
     * box in the mode's variant.
     */
    public void showEndGame() {
        SchnopsnSettingsData.getInstance().setGameState(null);
        if (isOffline) {
            endGameBox.fadeInOffline(myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum());
        } else {
            menuScreenDelegate.getWaitBox().fadeOut();
            endGameBox.fadeInOnline();
            countdown.disableCountdown();
        }
        isEndOfGame = true;
        endGameBox.fadeIn();
        gameMangerDelegate.actionDone("end game", true);
        if (isOffline) {
            SchnopsnSettingsData.getInstance().setGameState(null);
        }
    }

    public void setFoldShowVisible(boolean visible) {
        foldCardButton.setVisible(visible);
        if (!isOffline) {
            showCardButton.setVisible(visible);
        }
    }

    /**
     * Writes an offline snapshot in the same keys syncGameState reads. A card still in flight is
     * left out of the player's hand and out of the opponent's card count.
     */
    public void saveGameState() {
        if (!isOffline) {
            return; //no usage if not offline
        }
        JSONObject json = new JSONObject();

        // The count is stored minus one, and the suit plus one; syncGameState subtracts one again.
        // For example, suit 0 is stored as trumpColor 1.
        json.put("cardsOnStack", stack.getNumberCards() - 1);
        json.put("trumpColor", stack.getTrumpSuit() + 1);
        json.put("endGame", wasClosed);
        json.put("wasMyTrick", wasMyTrick);
        json.put("myZudrehPoints", myClosedPoints);
        json.put("opponentZudrehPoints", yourClosedPoints);
        json.put("myHand", myHand.getHandWithoutCard(myPlayedCard).getHandJson());
        json.put("cardsOnOpponentHand", yourHand.getNumCard(yourPlayedCard));
        json.put("turnPlayer", wasMyTrick);
        json.put("myWonCards", myStack.geWonCards());
        json.put("opponentWonCards", yourStack.geWonCards());
        json.put("myStackScore", myStack.getScore());
        json.put("yourStackScore", yourStack.getScore());
        json.put("myBummmerlScore", myPlayerInfo.getPointNum());
        json.put("otherBummerlScore", yourPlayerInfo.getPointNum());
        if (stack.getTrump() != null) {
            json.put("trumpCard", stack.getTrump().getCard());
        }
        json.put("timestamp", System.currentTimeMillis());
        json.put("localGameManager", gameMangerDelegate.getManagerGameState());
        json.put("isOffline", true);
        json.put("version", Globals.GAMESTATE_VERSION);
        json.put("isBonusEnd", isBonusEnd);

        SchnopsnSettingsData.getInstance().setGameState(json.toString());
    }

    /**
     * Rebuilds a round from a full state, sent by the server online or restored offline. It resets
     * the table, restores the stack, hands, trick piles, bonuses and match points, then restores a
     * card already in play. Finally it either hands the local game manager its own state or
     * applies the online game settings.
     */
    public void syncGameState(JSONObject jsonObject) {
        SchnopsnLog.iLong("bummerl state = " + jsonObject);
        initNewGame();
        reset();

        Card myMeldCard = null;
        Card yourMeldCard = null;

        if (jsonObject.getInt("cardsOnStack") > 0) {
            stack.reset(jsonObject.getInt("cardsOnStack"), cardPool);
            stack.initTrump(new Card(jsonObject.getString("trumpCard")));
            SchnopsnLog.i("trump == null" + (stack.getTrump() == null));
        } else {
            stack.initTrumpSymbol(jsonObject.getInt("trumpColor") - 1);
        }

        // A closed stack with cards left is shown closed with its cards; with none left it is only
        // marked closed.
        if (jsonObject.getBoolean("endGame")) {
            if (jsonObject.getInt("cardsOnStack") > 0) {
                stack.syncClose();
            } else {
                stack.setClosed(true);
            }
            wasClosed = true;
        }

        Card playCard = null;
        // Older states without wasMyTrick derive it from whether a card is in play compared with
        // turnPlayer. turnPlayer true with no played card, or false with a played card, gives
        // true; the other two combinations give false.
        if (jsonObject.has("wasMyTrick")) {
            wasMyTrick = jsonObject.getBoolean("wasMyTrick");
        } else {
            wasMyTrick = (jsonObject.getBoolean("turnPlayer") || jsonObject.has("playedCard"))
                    && (jsonObject.has("playedCard") != jsonObject.getBoolean("turnPlayer"));
        }

        SchnopsnLog.i("was my trick = " + wasMyTrick);

        myClosedPoints = jsonObject.getInt("myZudrehPoints");
        yourClosedPoints = jsonObject.getInt("opponentZudrehPoints");
        // A player's close is recorded in the opponent's score field, so each close flag follows
        // from the other side's value not being -1.
        isCloseStackMe = yourClosedPoints != -1;
        isCloseStackYou = myClosedPoints != -1;

        if (jsonObject.has("playedCard")) {
            playCard = new Card(jsonObject.getString("playedCard"));
            // The player's own played card is put back into the hand and then moved to the play
            // area with its meld. The opponent's card is instead replayed through playCard.
            if (wasMyTrick) {
                JSONArray myHand = jsonObject.getJSONArray("myHand");
                myHand.put(jsonObject.getString("playedCard"));
                this.myHand.syncInitHandCards(new Hand(myHand));
                yourHand.syncInitHand(jsonObject.getInt("cardsOnOpponentHand"));
                SchnopsnLog.i("sync my play card " + playCard + ", myHand");
                myPlayedCard = this.myHand.getCard(playCard);
                myMeldCard = getMeldCard(jsonObject, "myBonusCards", playCard);
                if (myMeldCard != null) {
                    myPlayedCard.initMeldCard(this.myHand.getCard(myMeldCard), true);
                }

                playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(true));
                playPos.x += 250;
                this.myHand.syncPlayCard(myPlayedCard, playPos);
            } else {
                SchnopsnLog.i("sync your play card");

                this.myHand.syncInitHandCards(new Hand(jsonObject.getJSONArray("myHand")));
                // One extra opponent card is created because the card in play is replayed from the
                // opponent's hand.
                yourHand.syncInitHand(jsonObject.getInt("cardsOnOpponentHand") + 1);
                enableUserControl();
                yourMeldCard = getMeldCard(jsonObject, "opponentBonusCards", playCard);
                dealerDelegate.playCard(playCard, yourMeldCard);
                myHand.toFront();
            }
        } else {
            myHand.syncInitHandCards(new Hand(jsonObject.getJSONArray("myHand")));
            yourHand.syncInitHand(jsonObject.getInt("cardsOnOpponentHand"));
        }

        // Only rows with a winner above 0 become billing rows, read from the side given by
        // sideIndex (0 when missing). Offline games keep their own saved list.
        int sideIndex = jsonObject.optInt("sideIndex", 0);
        LinkedList<BillingBoxRow> ro = new LinkedList<>();

        if (jsonObject.has("score")) {
            JSONArray scores = jsonObject.getJSONArray("score");
            for (int i = 0; i < scores.length(); i++) {
                JSONObject score = scores.getJSONObject(i);
                if (score.optInt("winner", 0) > 0) {
                    ro.add(new BillingBoxRow(score, sideIndex));
                }
            }
        }

        SchnopsnLog.v("Scores gotten: " + ro.size());
        if (!isOffline) {
            billingBox.recallArray(ro);
        }

        if (!jsonObject.getBoolean("turnPlayer")) {
            disableUserControl();
        } else {
            enableUserControl();
        }

        syncStack(jsonObject, "myWonCards", myStack);
        syncStack(jsonObject, "opponentWonCards", yourStack);

        // Newer states store the trick-pile scores directly. Otherwise they come from the game
        // scores, minus the opponent's pending meld that gets counted again.
        if (jsonObject.has("myStackScore")) {
            myStack.setScore(jsonObject.getInt("myStackScore"));
            yourStack.setScore(jsonObject.getInt("yourStackScore"));
        } else {
            syncScore(jsonObject, "myGameScore", myStack, stack.getTrumpSuit(), myMeldCard, false);
            syncScore(jsonObject, "opponentGameScore", yourStack, stack.getTrumpSuit(), yourMeldCard, true);
        }

        // The bonus of a meld still in play is skipped here, because cardWasPlayed adds it again
        // when the card is resolved.
        syncBonus(jsonObject, "myBonusCards", myBonus, myMeldCard != null);
        syncBonus(jsonObject, "opponentBonusCards", yourBonus, yourMeldCard != null);

        myPlayerInfo.setPoints(jsonObject.getInt("myBummmerlScore"));
        yourPlayerInfo.setPoints(jsonObject.getInt("otherBummerlScore"));

        // Ends any pause that was active when the state was taken and tells the manager.
        setEndPause(true);
        // A localGameManager entry means an offline restore. The AI resumes, and if the player has
        // no control the AI is asked for its move, passing the player's card still in play when
        // there is one.
        if (jsonObject.has("localGameManager")) {
            gameMangerDelegate.syncWithGameState(jsonObject.getJSONObject("localGameManager"));
            yourPlayerInfo.setNameToPlayerAI();
            yourPlayerInfo.updateComputer();
            if (!isUserControlEnabled && myPlayedCard != null) {
                Card cardMeld = null;
                if (myPlayedCard.getMeldCard() != null) {
                    cardMeld = myPlayedCard.getMeldCard().getCard();
                }
                getYourPlayCard(myPlayedCard.getCard(), cardMeld, jsonObject.getBoolean("isBonusEnd"));
            } else if (!isUserControlEnabled) {
                getYourPlayCard(null, null, false);
            }
        } else {
            initGameSettings(jsonObject, true);
            if (jsonObject.getBoolean("autoContinued")) {
                aiTakenOver();
            }
        }
        MessageManager.getInstance().clearQueues();
        gameMangerDelegate.actionDone("sync done", false);

        // Bonus points sent without a game score are added to the trick piles directly.
        if (jsonObject.optInt("myBonusPoints", 0) != 0 && jsonObject.optInt("myGameScore", 0) == 0) {
            myStack.addBonus(jsonObject.optInt("myBonusPoints", 0));
        }

        if (jsonObject.optInt("opponentBonusPoints", 0) != 0 && jsonObject.optInt("opponentGameScore", 0) == 0) {
            yourStack.addBonus(jsonObject.optInt("opponentBonusPoints", 0));
        }
    }

    /**
     * Switches the screen to AI mode: the countdown is removed for good and chat, emoji and pause
     * buttons are hidden.
     */
    public void aiTakenOver() {
        SchnopsnLog.v("AI TAKEN OVER!");
        countdown.remove();
        yourPlayerInfo.setNameToPlayerAI();
        isAi = true;

        chatButton.setVisible(false);
        emojiButton.setVisible(false);
        pause.setVisible(false);
        countdown.disableCountdown();
    }

    /**
     * Subtracts 40 (trump-suit meld) or 20 from a non-zero opponent score while their melded card
     * is still in play. For example, 62 with a pending non-trump meld becomes 42.
     */
    private void syncScore(JSONObject jsonObject, String key, PlayerStackActor playerStack, int trumpSuit, Card yourMeldCard,
                           boolean isYourStack) {
        int dScore = 0;
        if (isYourStack && yourMeldCard != null && jsonObject.getInt(key) != 0) {
            if (yourMeldCard.getSuit() == trumpSuit) {
                dScore = -40;
            } else {
                dScore = -20;
            }
        }

        SchnopsnLog.i(key + ", dScore = " + dScore);
        playerStack.setScore(jsonObject.getInt(key) + dScore);
    }

    /**
     * Returns the meld partner of the card in play, but only when the last entry of the bonus list
     * equals that card.
     */
    private Card getMeldCard(JSONObject jsonObject, String key, Card card) {
        if (!jsonObject.has(key)) {
            return null;
        }
        if (jsonObject.getJSONArray(key) != null && jsonObject.getJSONArray(key).length() != 0) {
            SchnopsnLog.i("ererw ewrew " + jsonObject.get(key));
            if (GameLogic.isEqual(new Card(jsonObject.getJSONArray(key).getString(jsonObject.getJSONArray(key).length() - 1)), card)) {
                return card.getBonusCard();
            }
        }
        return null;
    }

    /**
     * Applies online game settings. A full sync resets per-game flags and loads opponent, chat,
     * tournament, team, stake, match counters and card back. Double-button and emoji visibility
     * are applied on every call.
     */
    private void initGameSettings(JSONObject jsonObject, boolean isFullSync) {
        if (isFullSync) {
            isDeclinedDouble = false;
            isAi = false;
            isTeams = false;
            endGameBox.fadeOut();
            if (jsonObject.has("opponent")) {
                opponent = new XMPPUser(jsonObject.getJSONObject("opponent"));
                SchnopsnLog.iLong("ewiuhwehiur " + jsonObject.getJSONObject("opponent"));
            } else {
                opponent = new XMPPUser(jsonObject.getJSONObject("other"));
                SchnopsnLog.iLong("ewiuhwehiur " + jsonObject.getJSONObject("other"));
            }

            challengeBox.setExclusiveUser(opponent.getId());

            if (!wasOnceInit) {
                wasOnceInit = true;
                chat.init(opponent);
            }

            myPlayerInfo.updatePlayerInfoMe();
            yourPlayerInfo.updatePlayerInfo(opponent);
            billingBox.updateImages(MessageReceiver.getInstance().getMyUser(), opponent);
            endGameBox.getYourImage().update(opponent);
            endGameBox.setOpponent(opponent);

            self.enableChat();

            if (!opponent.isChatEnabled()) {
                disableChat(true);
            }

            if (!SchnopsnSettingsData.getInstance().isChatenabled()) {
                disableChat(false);
            }

            // Any non-zero tournament id marks a tournament game, but the tournament is looked up
            // only for ids above 0.
            long tournamentID = jsonObject.getLong("tournament");
            isTournament = (tournamentID != 0);
            if(tournamentID > 0) {
                currentTournament = MessageReceiver.getInstance().getTournamentByRound(tournamentID);
                if(currentTournament != null) {
                    SchnopsnLog.v("Tournament for Round " + tournamentID + " found");
                } else {
                    SchnopsnLog.v("NO Tournament for Round " + tournamentID + " found");
                }
            } else {
                currentTournament = null;
            }

            // A team game is recognized when the tournament equals the league tournament of the
            // current season and both teams are known.
            if(currentTournament != null && MessageReceiver.getInstance().getCurrentSeason() != null &&
                    MessageReceiver.getInstance().getCurrentSeason().getMyLeague() != null &&
                    MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getTournamentID() != null) {
                SchnopsnLog.v("League Tournament is " + MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getTournamentID() + " current tournament is " + currentTournament.getId());
                if(MessageReceiver.getInstance().getCurrentSeason().getMyLeague().getTournamentID().equals(currentTournament.getId())) {
                    SchnopsnLog.v("TEAMGAME!!!");
                    myTeam = MessageReceiver.getInstance().getCurrentTeam();
                    if(myTeam != null && opponent.getTeam() != null) {
                        otherTeam = MessageReceiver.getInstance().getTeams().get(opponent.getTeam());
                        if(otherTeam != null) {
                            SchnopsnLog.v("TEAM A is " + myTeam.getTeamName() + " TEAM B is " + otherTeam.getTeamName());
                            isTeams = true;
                        }
                    }
                }
            }

            // Without a stake the header shows the other team or the tournament badge: mode 2 day,
            // 1 week, 4 month, 3 private, with the drawable left unchanged for other modes.
            if (jsonObject.has("creditStake")) {
                stake = jsonObject.getInt("creditStake");
            } else {
                stake = jsonObject.getInt("stake");
            }
            if (stake == 0) {
                creditLabel.setVisible(false);

                if (isTeams && otherTeam != null) {
                    tournamentRewardImage.setVisible(false);
                    otherTeamImage.update(otherTeam);
                    otherTeamImage.labelBelow();
                    otherTeamImage.show();
                } else {
                    if(isTournament) {
                        otherTeamImage.hide();
                        tournamentRewardImage.setVisible(true);
                        if(currentTournament != null) {
                            if (currentTournament.getMode() == 2) {
                                tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/day"));
                            } else if (currentTournament.getMode() == 1) {
                                tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/week"));
                            } else if (currentTournament.getMode() == 4) {
                                tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/month"));
                            } else if (currentTournament.getMode() == 3) {
                                tournamentRewardImage.setDrawable(gameDelegate.getAssetManager().getDrawable("png/ui/badge/tournament/private"));
                            }
                        }
                    } else {
                        tournamentRewardImage.setVisible(false);
                        otherTeamImage.hide();
                    }
                }
            } else {
                creditLabel.setVisible(true);
                creditLabel.initLabel(stake, -1);
                tournamentRewardImage.setVisible(false);
                otherTeamImage.hide();
                updateDoublePosition();
            }

            if (jsonObject.has("otherBc")) {
                yourCounter.initBummerl(jsonObject.getString("otherBc"));
            }
            if (jsonObject.has("myBc")) {
                myCounter.initBummerl(jsonObject.getString("myBc"));
            }


            // Custom card backs are cached by URL in the asset manager. An unknown URL is loaded
            // asynchronously and applied to the pool once it has loaded.
            if (jsonObject.has("cardback")) {
                String url = jsonObject.optString("cardback", "");

                SchnopsnLog.i("load cardback " + url);
                if (gameDelegate.getAssetManager().getCustomCardBacks().get(url) == null) {
                    urlImage = new URLImage() {
                        @Override
                        public void onLoaded() {
                            gameDelegate.getAssetManager().getCustomCardBacks().put(
                                    url, urlImage.getTextureRegionDrawable());

                            if (urlImage.getTextureRegionDrawable() != null) {
                                updateCardBacks(urlImage.getTextureRegionDrawable());
                            }
                        }
                    };
                    urlImage.load(jsonObject.optString("cardback", ""));
                } else {
                    TextureRegionDrawable drawable = gameDelegate.getAssetManager().getCustomCardBacks().get(url);
                    updateCardBacks(drawable);
                }
            }
        }
        // The double button needs "ed" true and no earlier declined double in this game.
        doubleButton.setVisible(jsonObject.has("ed") && jsonObject.getBoolean("ed") && !isDeclinedDouble);

        // Emojis stay hidden if the player disabled them, even when the game allows them.
        if (jsonObject.has("emo") && jsonObject.getBoolean("emo")) {
            if (!isEmojiDisabled) {
                emojiButton.setVisible(true);
            }
        } else {
            disableEmojis();
        }
    }

    private void updateCardBacks(TextureRegionDrawable textureRegionDrawable) {
        SchnopsnLog.i("update card backs");
        cardPool.updateCardBacks(textureRegionDrawable);
    }

    /**
     * withoutLast skips the newest symbol when it belongs to a meld still in play, so it isn't
     * shown twice.
     */
    private void syncBonus(JSONObject jsonObject, String key, BonusSymbols bonusSymbols, boolean withoutLast) {
        if (jsonObject.has(key)) {
            for (int i = 0; i < jsonObject.getJSONArray(key).length(); i++) {
                boolean isAlive = withoutLast && i == jsonObject.getJSONArray(key).length() - 1;
                if (!isAlive) {
                    Card card = new Card(jsonObject.getJSONArray(key).getString(i));
                    bonusSymbols.addBonus(card, -1, false);
                }
            }
        }
    }

    /**
     * Won cards are stored in pairs, one trick per two entries. An empty entry leaves that pooled
     * card without card data.
     */
    private void syncStack(JSONObject jsonObject, String key, PlayerStackActor playerStack) {
        if (jsonObject.has(key)) {
            for (int i = 0; i < jsonObject.getJSONArray(key).length(); i += 2) {
                CardActor myTakeCard = cardPool.pollCard();
                SchnopsnLog.i("i = " + i);
                if (!jsonObject.getJSONArray(key).getString(i).equals("")) {
                    myTakeCard.initCard(new Card(jsonObject.getJSONArray(key).getString(i)));
                }
                CardActor yourTakeCard = cardPool.pollCard();
                if (!jsonObject.getJSONArray(key).getString(i + 1).equals("")) {
                    yourTakeCard.initCard(new Card(jsonObject.getJSONArray(key).getString(i + 1)));
                }
                playerStack.syncAddCards(myTakeCard, yourTakeCard);
            }
        }
    }

    /**
     * Starts a fresh round: state is reset, five cards are set per hand and the stack is rebuilt
     * from the card pool.
     */
    public void initNewRound() {
        reset();

        restartCountdown();
        getAssetManager().playSound("sounds/deal.mp3", 1f, false);

        stack.reset(cardPool);

        CardActor.movingCard = null;
        myHand.reset(5);
        yourHand.reset(5);
    }

    /**
     * Clears all per-round state, queued dialogs, animations and pooled cards. The closed points
     * go back to -1, and fold and show are offered again.
     */
    public void reset() {
        menuScreenDelegate.fadeOutBoxes();
        yesBox.clearMessageQueue();
        yesNoBox.clearMessageQueue();
        pauseBox.clearMessageQueue();
        SchnopsnLog.i("init new round " + wasMyTrick);
        yesBox.fadeOut();
        yesNoBox.fadeOut();

        playPos = null;
        myPlayedCard = null;
        yourPlayedCard = null;

        wasClosed = false;
        isSwitchCardYou = false;
        isCloseStackYou = false;
        isCloseStackMe = false;

        myClosedPoints = -1;
        yourClosedPoints = -1;

        clearAllActionsAndEmptyMessageQueue();

        cardPool.resetAllCards();
        SchnopsnLog.i("card pool size = " + cardPool.numCards() + " / " + cardPool.numBlockCards());
        myStack.reset();
        yourStack.reset();
        myBonus.reset();
        yourBonus.reset();

        yourStack.getColor().a = 1;

        myHand.unblockAll();
        myStack.hideCards();
        pauseBox.fadeOut();

        setFoldShowVisible(true);

        isYourFold = false;
        isServerEnd = false;
        isBonusEnd = false;

        setPanCardToNull(false);
    }

    /**
     * Resets match-wide state: points, the double option and, offline, the match counters.
     */
    public void initNewGame() {
        CardActor.movingCard = null;
        SchnopsnLog.i("initNewGame");
        isEndOfGame = false;

        doubleButton.setVisible(false);

        myPlayerInfo.resetPoints();
        yourPlayerInfo.resetPoints();

        if (isOffline) {
            myCounter.initOffline(true);
            yourCounter.initOffline(false);
        }
    }


    private void triggerExit() {
        SchnopsnLog.v("Trigger Exit");
        yesNoBox.addBoxTextQueueAndFadeIn(TranslationManager.translate("backMessageTitle"),
                TranslationManager.translate("backMessage"), exitListener,"GameScreen.exit");
    }

    /**
     * Drops queued dialogs except double-stake requests and round or game results, then stops
     * every running animation on the table.
     */
    private void clearAllActionsAndEmptyMessageQueue() {
        SchnopsnLog.i("clear all actions");
        yesNoBox.clearMessageQueueWhitlist(new LinkedList<InfoBoxListener>(Collections.singletonList(doubleRequestListener)));
        yesBox.clearMessageQueueWhitlist(new LinkedList<InfoBoxListener>(Arrays.asList(endRoundListener, endGameListener)));

        dropActor.clearActions();
        myStack.clearActions();
        yourStack.clearActions();
        stack.clearActions();
        myHand.clearActions();
        yourHand.clearActions();
        myHand.clearAllCardActions();
        yourHand.clearAllCardActions();
        clearActions();
    }

    /**
     * Refreshes the time and log sequence label each frame, setting the text only when it changes.
     */
    @Override
    public void act(float delta) {
        super.act(delta);

        SimpleDateFormat s = new SimpleDateFormat("dd.MM.yy HH:mm:ss");

        String unique = SchnopsnLog.logSession+"-"+SchnopsnLog.logSequence;

        String formatted = s.format(new Date()) + "-" + unique;
        if (!time.getText().toString().equals(formatted)) {
            time.setText(formatted);
        }
        onUpdateTime();
    }

    @Override
    public void onBackRoot() {
        SchnopsnLog.v("OnBackGameScreenActor");
        triggerExit();
    }

    /**
     * Asks the manager for the opponent's card. A non-null card is the player's lead, and
     * isBonusEnd tells it the round ended on a meld.
     */
    void getYourPlayCard(Card myCard, Card bonusCard, boolean isBonusEnd) {
        gameMangerDelegate.getYourPlayCard(myCard, bonusCard, isBonusEnd);
    }


    /**
     * Returns home from an offline game and resumes any active online session that was paused when
     * the game started.
     */
    void offlineBackToHome(boolean showBonusBox) {
        HomeScreen homeScreen = new HomeScreen(gameDelegate);
        gameDelegate.setScreen(homeScreen);
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(false, false, true);
            MessageManager.getInstance().startPolling();
        }
        if (showBonusBox) {
            homeScreen.getMenuScreenActor().showPremiumPromo();
        }
    }

    /**
     * isEmojiDisabled makes initGameSettings keep the button hidden later.
     */
    public void disableEmojis() {
        isEmojiDisabled = true;
        emojiButton.setVisible(false);
        emojiMessenger.fadeOutEmojiBar();
        emojiMessenger.setEmitter(false);
    }

    public void enableEmojis() {
        isEmojiDisabled = false;
        emojiMessenger.fadeOutEmojiBar();
        emojiButton.setVisible(true);
        emojiButton.setChecked(false);
        emojiMessenger.setEmitter(true);
    }

    /**
     * Places the double button 10 px to the right of the credit label, vertically centered on it.
     */
    public void updateDoublePosition() {
        doubleButton.setPosition(creditLabel.getX() + creditLabel.getWidth() + 10, creditLabel.getY() + creditLabel.getHeightH(), Align.left);
    }
}
