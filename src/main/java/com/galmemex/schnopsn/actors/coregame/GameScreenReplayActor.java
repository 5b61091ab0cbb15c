/*
 * Plays back a recorded bummerl on a card table whose cards cannot be touched. Callbacks on
 * dealDelegator, exposed through getDealerDelegate, deal, play, switch, close, fold and end
 * rounds. The table reports each finished step back through gameMangerDelegate.actionDone. Pacing
 * works like a clock: resetLastAction stamps lastAction, and onUpdateTime calls actionDone("TIME")
 * once the selected interval has passed, so the speed bar sets both that interval and Globals.DT.
 * Trick state lives in shared fields (wasMyTrick, wasClosed, the close flags and closed points)
 * that cardWasPlayed, the stack listeners and showEndRound read and write, and reset clears them
 * each round. Leaving restores Globals.DT, the shown user and messaging, then opens a screen
 * picked by screenSource.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.BillingBox;
import com.galmemex.schnopsn.actors.ui.ButtonBar;
import com.galmemex.schnopsn.actors.ui.ButtonBarListener;
import com.galmemex.schnopsn.actors.ui.CreditLabel;
import com.galmemex.schnopsn.actors.ui.EndGameBox;
import com.galmemex.schnopsn.actors.ui.InfoBoxListener;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.actors.ui.YesBox;
import com.galmemex.schnopsn.actors.ui.YesNoBox;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPFinishedBummerl;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.model.GameManagerReplay;
import com.galmemex.schnopsn.model.GameMangerDelegate;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.OnlineScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

public class GameScreenReplayActor extends MenuScreenActor {

    /**
     * True while "my" side leads the current trick; after each complete trick cardWasPlayed sets
     * it to the trick winner, and initRound seeds it from iAmDealer.
     */
    private boolean wasMyTrick;
    /**
     * Set when the stack is closed or its last card is taken; isCard0Trick then applies the
     * closed-stack rules and stackDone stops drawing cards.
     */
    private boolean wasClosed;

    private StackActor stack;

    private PlayerStackActor myStack;
    private PlayerStackActor yourStack;
    private HandActor myHand;

    /**
     * Tells switchCardListener to take the rank-4 trump card from yourHand instead of myHand; it
     * is cleared again after each switch.
     */
    private boolean isSwitchCardYou;
    /**
     * The two close flags record which side closed the stack; the stack listener uses them to pick
     * the round winner at the end.
     */
    private boolean isCloseStackMe;
    private boolean isCloseStackYou;

    private boolean isTournament;

    /**
     * Score of the non-closing side at the moment of closing, or -1 after reset; both values go
     * into GameLogic.getWinningPoints in showEndRound.
     */
    private int myClosedPoints;
    private int yourClosedPoints;

    private DropActor dropActor;
    private HandActor yourHand;
    private CardActor myPlayedCard;
    private CardActor yourPlayedCard;
    private DealerDelegate dealerDelegate;
    private XMPPTournament currentTournament;
    private BonusSymbols myBonus;
    private BonusSymbols yourBonus;
    private EndGameBox endGameBox;

    private CreditLabel creditLabel;
    private Image tournamentRewardImage;

    /**
     * Lets the anonymous delegate reach the two-argument private giveStackCards of the outer
     * instance.
     */
    private GameScreenReplayActor self;
    /**
     * layer0 holds the table, layer1 is empty, and layer2 holds the end-game box above the table;
     * each passes touches only to its children.
     */
    private SchnopsnActor layer0;
    private SchnopsnActor layer1;
    private SchnopsnActor layer2;

    /**
     * Stage position of the drop slot a played card moves to, recomputed for each played card and
     * cleared after dealing.
     */
    private Vector2 playPos;
    private InfoBoxListener switchCardListener;
    private InfoBoxListener closeStackListener;

    private Button exit;
    private Button billingBoxButton;

    private PlayerInfo myPlayerInfo;
    private PlayerInfo yourPlayerInfo;

    private GameMangerDelegate gameMangerDelegate;
    private BillingBox billingBox;

    private CardPool cardPool;

    /**
     * Time of the last replay step; null means the clock is stopped until resetLastAction runs
     * again.
     */
    Date lastAction;

    private SchnopsnLabel replayLabel;
    /**
     * Target alpha of the blinking replay label; flickReplay toggles it between 0.25 and 0.14.
     */
    float currentReplayAlpha = 0.5f;

    /**
     * Replay step intervals in milliseconds for the slow, default and fast buttons; they are
     * compared with the elapsed time in onUpdateTime.
     */
    private static long SPEED_1 = 2500;
    private static long SPEED_2 = 1000;
    private static long SPEED_3 = 150;

    private boolean wasOnceInit = false;
    private InfoBoxListener endRoundListener;
    private InfoBoxListener endGameListener;

    /**
     * Current step interval in milliseconds; -1 (stop button) makes the speed > 0 check in
     * onUpdateTime fail, so the replay never advances.
     */
    private long speed = SPEED_2;

    // Replay specifics
    XMPPFinishedBummerl replayBummerl;
    private XMPPUser opponent;
    /**
     * Side shown as "me"; for screen sources 2, 4 and 6 this is the logged-in user, and vsuser
     * keeps the user passed in so offlineBackToHome can show that profile again.
     */
    XMPPUser myuser;
    XMPPUser vsuser;
    /**
     * Value of Globals.DT before the replay changed it; offlineBackToHome writes it back.
     */
    private float DT_SAVE;

    /**
     * Selects both which user is shown as "me" and which screen offlineBackToHome opens.
     */
    long screenSource;

    /**
     * Builds the replay table for one finished bummerl. isOffline is set before init, so init
     * skips its online-only setup and afterLogon returns early. init has to run before
     * initGameSettings, which fills in the actors init creates.
     */
    public GameScreenReplayActor(final GameDelegate gameDelegate, XMPPFinishedBummerl replayBummerl, XMPPUser myuser, final long screenSource) {
        super(gameDelegate, SchnopsnSettingsData.getInstance().getBkgnd(), true);
        CardActor.movingCard = null;

        this.isOffline = true;
        this.replayBummerl = replayBummerl;
        this.screenSource = screenSource;
        // For sources 2, 4 and 6 the passed user becomes the opponent-side profile (vsuser) and
        // the logged-in user is shown as "me".
        if (screenSource != 4 && screenSource != 2 && screenSource != 6) {
            this.myuser =  myuser;
        } else {
            this.myuser = MessageReceiver.getInstance().getMyUser(); // that is me
            this.vsuser = myuser;
        }
        // Remember the current DT and switch to the replay speed
        DT_SAVE = Globals.DT;
        // 0.65 matches the default speed button that init selects, so the animation timing and the
        // step interval start out consistent.
        Globals.DT = 0.65f;

        disableBottomElement();

        enableConnectionErrorBox = false;


        // While logged on, messaging is told the app is left and polling stops for the replay;
        // offlineBackToHome reverses both.
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(true, false, true);
            MessageManager.getInstance().stopPolling();
        }

        init();
        initGameSettings();
        setNewGamePossible(false);
    }

    /**
     * Blinks the replay label forever: each one-second fade ends in a RunAction that calls this
     * method again. Starting from 0.5 the target goes 0.14, 0.25, 0.14, …, because any value at or
     * below 0.2 switches to 0.25 and anything above switches to 0.14.
     */
    private void flickReplay() {
        if (currentReplayAlpha <= 0.2f) {
            currentReplayAlpha = 0.25f;
        } else {
            currentReplayAlpha = 0.14f;
        }
        SchnopsnLog.v("Flick Replay to " + currentReplayAlpha);
        replayLabel.addAction(Actions.sequence(
                Actions.alpha(currentReplayAlpha,1, Interpolation.fade),
                new RunAction() {
                    @Override
                    public void run() {
                        flickReplay();
                    }
                }));
    }

    @Override
    public void afterLogon() {
        super.afterLogon();
        // With isOffline set by the constructor, a logon during the replay does not rebuild the
        // table.
        if (isOffline) {
            SchnopsnLog.i("isOffline after logon return");
            return;
        }
        init();
    }

    /**
     * Replay callbacks that move the table. Methods for chat, friends, pause and double stakes are
     * intentionally empty, because a replay only shows recorded moves.
     */
    DealerDelegate dealDelegator = new DealerDelegate() {

        @Override
        public void initRound(Hand hand, Card card, boolean iAmDealer, JSONObject jsonData, boolean belotte, Hand hand2) {

            // Resets all round state and lays out both recorded hands before the trump card is
            // placed on the stack.
            initNewRound(hand, hand2);

            loadingBox.fadeOut();
            menuScreenDelegate.getWaitBox().fadeOut();

            stack.initTrump(new Card(card));

            // Dealer status decides who leads the first trick, and the leading hand is brought to
            // the front of the z-order.
            wasMyTrick = iAmDealer;

            // z-order
            if (!wasMyTrick) {
                yourHand.toFront();
            } else {
                myHand.toFront();
            }

            // Starts the step clock, so the next recorded action fires after the current speed
            // interval.
            resetLastAction("initRound");
        }

        // Shows one recorded card, plus an optional meld card, being played by the side the card
        // belongs to. Both cards are passed as new Card copies.
        @Override
        public void playCard(Card card, Card meldCard) {
            boolean trick = wasMyTrick;
            boolean ownCard = card.getSide() == GameLogic.YOU ;

            // The drop slot is chosen by whether the card's side is GameLogic.YOU, then converted
            // to stage coordinates so the hand can animate the card there.
            playPos = dropActor.localToStageCoordinates(dropActor.getCardPos(ownCard));
            Card mCard = null;
            if (meldCard != null) {
                mCard = new Card(meldCard);
            }
            if (card.getSide() == GameLogic.YOU) {
                yourHand.playYourCard(new Card(card), mCard, playPos, trick, true);
            } else {
                myHand.playYourCard(new Card(card), mCard, playPos, trick, true);
            }
            SchnopsnLog.v("played");
        }

        @Override
        public void enableChat(boolean ena) {
        }

        @Override
        public void aiTakeOver(boolean t, boolean a) {

        }

        @Override
        public void syncGame(JSONObject jsonData) {

        }

        @Override
        public void chat(String chat) {

        }

        @Override
        public void setServerEnd() {
            SchnopsnLog.i("Set server end!!!");
        }

        @Override
        public void doubleStakeRequest() {

        }

        @Override
        public void doubleStakeAccepted(int s) {

        }

        @Override
        public void doubleStakeDeclined() {

        }

        // Shows a recorded give-up or timeout. giveUpAfterTime swaps which user is named and which
        // player info shows the AI name. Example: time=true, giveUpAfterTime=false,
        // cont=NEXT_MOVE_COMPUTER gives the timeout title and connectionLostPart naming the
        // opponent; yourPlayerInfo turns into the AI; backToHome stays false; and
        // "replayAITakeoverYes" with my name is appended, so confirming only restarts the clock.
        @Override
        public void giveUpReplay(boolean time, boolean giveUpAfterTime, final int cont) {
            String rewGod = opponent.getName();
            String otherGod = myuser.getName();

            // rewGod is the name inserted in the main message; otherGod is the name used in the
            // takeover suffix.
            if (giveUpAfterTime) {
                rewGod = myuser.getName();
                otherGod = opponent.getName();
            }

            String message = TranslationManager.translate("giveUpPart", rewGod);

            String title = TranslationManager.translate("giveUpTitle");
            if (time) {
                title = TranslationManager.translate("timeOutTitle");
                if (giveUpAfterTime) {
                    if (cont == GameManagerReplay.NEXT_MOVE_COMPUTER) {
                        message = TranslationManager.translate("replayAITakeoverForce", rewGod);
                    } else {
                        message = TranslationManager.translate("connectionLostPart", rewGod);
                    }

                } else {
                    message = TranslationManager.translate("connectionLostPart", rewGod);
                }
            }


            if (giveUpAfterTime) {
                myPlayerInfo.setNameToPlayerAI();
            } else {
                yourPlayerInfo.setNameToPlayerAI();
            }

            // The replay leaves to the previous screen only when play does not go on with the
            // computer: after a timed give-up, or after a timeout with any other continuation.
            boolean backToHome = false;
            if (giveUpAfterTime && cont != GameManagerReplay.NEXT_MOVE_COMPUTER) {
                backToHome = true;
            }
            if (time && cont != GameManagerReplay.NEXT_MOVE_COMPUTER) {
                backToHome = true;
            }


            // A takeover suffix is added unless both time and giveUpAfterTime are set, because
            // that case already uses its own message.
            if (cont == GameManagerReplay.NEXT_MOVE_GIVEUP && (!time || !giveUpAfterTime)) {
                message += " - " + TranslationManager.translate("replayAITakeoverNo", otherGod);
            }

            if (cont == GameManagerReplay.NEXT_MOVE_COMPUTER && (!time || !giveUpAfterTime)) {
                message += " - " + TranslationManager.translate("replayAITakeoverYes", otherGod);
            }

            final boolean goBack = backToHome;

            // The box gets a bottom margin only when the replay continues after it is dismissed.
            boolean marginBottom = false;
            if (!backToHome) {
                marginBottom = true;
            }
            // The yes handler either leaves the replay or restarts the step clock. Without that
            // reset, lastAction stays as it was and the replay would not go on.
            yesBox.addBoxTextQueueAndFadeIn(title, message, "png/ui/message_image/loose", new InfoBoxListener() {
                @Override
                public void yes() {
                    SchnopsnLog.v("Give Up yes");
                    if (goBack) {
                        offlineBackToHome();
                    } else {
                        resetLastAction("GIVE UP FADE OUT");
                    }
                }
            }, marginBottom, "Replay.GiveUp");
        }

        @Override
        public void acceptedFriend() {

        }

        @Override
        public void declinedFriend() {

        }

        @Override
        public void friendRequest() {

        }

        @Override
        public void switchCard() {
            SchnopsnLog.i("switch card text");
            // The side that is not leading is the one exchanging its rank-4 trump card. The
            // listener is called directly, so the switch animates without a dialog.
            isSwitchCardYou = !getIsMyTurn();
            switchCardListener.yes();
        }

        // Delegates to the outer two-argument giveStackCards through self; a plain call would
        // resolve to this delegate method.
        @Override
        public void giveStackCards(Card myCard, Card yourCard) {
            self.giveStackCards(myCard, yourCard);
        }

        @Override
        public void closeStackMeReplay() {
            SchnopsnLog.i("is my close");
            isCloseStackMe = true;
            // "Me" closed, so the opponent's score at this moment is stored as the closed points
            // of the non-closing side before the stack animates shut.
            yourClosedPoints = yourStack.getScore();
            closeStackListener.yes();
        }

        // Mirror of closeStackMeReplay for an opponent close: my score is frozen as
        // myClosedPoints.
        @Override
        public void closeStack() {
            SchnopsnLog.i("is your close");
            isCloseStackYou = true;
            myClosedPoints = myStack.getScore();
            closeStackListener.yes();
        }

        // Pending animations and queued messages are dropped, then the round end is shown as a
        // fold won by "me" after one animation interval (Globals.DT).
        @Override
        public void foldYourHand(Hand hand) {
            clearAllActionsAndEmptyMessageQueue();
            RunAction showEnd = new RunAction() {
                @Override
                public void run() {
                    showEndRound(true, true);
                }
            };
            addAction(Actions.sequence(Actions.delay(Globals.DT), showEnd));
        }

        // Same as foldYourHand, with the round shown as won by the opponent.
        @Override
        public void foldMyHand(Hand hand) {
            SchnopsnLog.i("fold my hand");
            clearAllActionsAndEmptyMessageQueue();
            RunAction showEnd = new RunAction() {
                @Override
                public void run() {
                    showEndRound(false, true);
                }
            };
            addAction(Actions.sequence(Actions.delay(Globals.DT), showEnd));
        }

        @Override
        public void showCards(Hand hand) {

        }

        @Override
        public void endGame() {
            showEndGame();
        }

        @Override
        public int getMyPoints() {
            return myStack.getScore();
        }

        @Override
        public int getYourPoints() {
            return yourStack.getScore();
        }

        @Override
        public void setPoints(int myPoints, int yourPoints) {
            myPlayerInfo.setPoints(myPoints);
            yourPlayerInfo.setPoints(yourPoints);
        }

        @Override
        public Hand getMyHand() {
            return myHand.getHand();
        }

        // Whose turn it is comes only from wasMyTrick, so the leading side counts as having the
        // turn.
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

        @Override
        public void endPause() {

        }

        @Override
        public void startPause() {

        }

        @Override
        public void succeededStartPause(long pauseTime) {

        }

    };

    /**
     * Creates and lays out every table actor and wires their listeners back into the replay flow.
     * It must run before initGameSettings, initRound or any other callback, because they all use
     * the actors created here. It ends by resetting bummerl points and starting the label blink.
     */
    public void init() {
        SchnopsnLog.i("init GameScreenActor isOffline = " + isOffline);

        // Skipped while isOffline is true, which the constructor sets before calling init.
        if (!isOffline) {
            bottomElement.setVisible(false);
            profileInfo.setBummerl(true);
        }

        self = this;

        // Pool of reusable card actors shared by both hands and the stack; reset recycles its
        // cards each round.
        cardPool = new CardPool(gameDelegate, 12);
        dealerDelegate = dealDelegator;

        setSize(Globals.WORLD_WIDTH, Globals.WORLD_EXTENDED_HEIGHT);

        // myHand listener: moves it makes report back to cardWasPlayed, and dealing or init
        // completion reports to gameMangerDelegate.actionDone.
        myHand = new HandActor(gameDelegate, true, cardPool, new CardListener() {
            @Override
            public void wasMoved(CardActor cardActor, boolean meld) {
                SchnopsnLog.i("your card hash = " + cardActor.hashCode());
                cardWasPlayed(cardActor, null);
            }

            // When dealing ends, the manager is told, the stale drop position is cleared and the
            // step clock restarts.
            @Override
            public void wasDealt() {
                gameMangerDelegate.actionDone("was dealt", false);
                playPos = null;
                resetLastAction("wasDealt");
            }

            @Override
            public void cardsWereInit() {
                gameMangerDelegate.actionDone("cards init", false);
                // If the opponent leads the first trick, its card is requested right after the
                // cards are laid out.
                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                }
            }

            @Override
            public void cardWasSwitched() {
                resetLastAction("cardWasSwitched");
            }

            @Override
            public void cardsWereHidden() {
            }

            // While dragging, switching is enabled only under the checkSwitch rules, and a meld is
            // checked only when "my" side leads.
            @Override
            public void pan(CardActor cardActor) {
                checkSwitch(cardActor);
                if (wasMyTrick) {
                    myHand.checkMeld(cardActor, !SchnopsnSettingsData.getInstance().isAutoAnnounce());
                }
            }

            // A double tap on the rank-4 trump card while leading and before closing sends the
            // card onto the stack for a switch; any other card goes to the drop slot, the leading
            // slot when no opponent card is there yet.
            @Override
            public void doubleTap(final CardActor cardActor) {
                if (wasMyTrick && cardActor.getCard().getSuit() == stack.getTrumpSuit() && cardActor.getCard().getRank() == 4 && !wasClosed){
                    myHand.enableSwitch(cardActor, false);
                    cardActor.moveCardToPos(stack.localToStageCoordinates(new Vector2(stack.getWidthH(), stack.getHeightH())));
                } else {
                    if (wasMyTrick) {
                        myHand.checkMeld(cardActor, false);
                    }
                    cardActor.moveCardToPos(dropActor.localToStageCoordinates(dropActor.getCardPos(yourPlayedCard == null)));
                }
            }

            @Override
            public void preDoubleTap() {

            }
        });

        // Opponent-hand listener: a played card is passed to cardWasPlayed as the second argument,
        // and a finished switch requests the opponent's card and restarts the clock.
        yourHand = new HandActor(gameDelegate, false, cardPool, new CardListener() {
            @Override
            public void wasMoved(CardActor cardActor, boolean meld) {
                SchnopsnLog.i("your card hash = " + cardActor.hashCode());
                cardWasPlayed(null, cardActor);
            }

            @Override
            public void wasDealt() {
            }

            @Override
            public void cardsWereInit() {
            }

            @Override
            public void cardWasSwitched() {
                gameMangerDelegate.actionDone("card switched", false);
                getYourPlayCard(null, null, false);
                resetLastAction("cardWasSwitched");
            }

            @Override
            public void cardsWereHidden() {
                gameMangerDelegate.actionDone("showed cards", false);
            }

            @Override
            public void pan(CardActor cardActor) {
            }

            @Override
            public void doubleTap(CardActor cardActor) {
            }

            @Override
            public void preDoubleTap() {
            }

        });
        // Both hands ignore touches, so cards move only through replay callbacks.
        yourHand.setTouchable(Touchable.disabled);

        myHand.setTouchable(Touchable.disabled);

        // Collected trick cards go to the stack of the side in wasMyTrick. cardWasPlayed sets that
        // field to the trick winner right after passing the cards to dropActor.addCards.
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

        // After the stack closes the clock restarts, and when the opponent leads its next card is
        // requested and the close is acknowledged.
        stack = new StackActor(gameDelegate) {
            @Override
            public void stackWasClosed() {
                resetLastAction("stackWasClosed");
                if (!wasMyTrick) {
                    getYourPlayCard(null, null, false);
                    gameMangerDelegate.actionDone("close stack", false);
                }
            }
            // Taking the last stack card counts as closed, so the closed-stack trick rules and the
            // no-draw path in stackDone apply from then on.
            @Override
            public void lastCardWasTaken() {
                wasClosed = true;
            }
        };

        // Runs after a trick is collected. It either ends the round or goes on with drawing and
        // the next lead.
        PlayerStackListener stackListener = new PlayerStackListener() {
            @Override
            public void done() {
                SchnopsnLog.i("werzeu points me = " + myStack.getScore() + ", you = " + yourStack.getScore());

                if (isEnd()) {
                    // On a closed stack the closer wins only by reaching 66: if "me" closed with
                    // 60 points, showEndRound(false) gives the round to the opponent. If the
                    // opponent closed, "me" wins when the opponent is under 66. Without a close,
                    // the last trick's winner takes the round.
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
                    // Not the end: draw cards or continue, then bring the hand that leads next to
                    // the front.
                    stackDone();
                    if (wasMyTrick) {
                        myHand.toFront();
                    } else {
                        yourHand.toFront();
                    }
                }
            }
        };

        replayLabel = gameDelegate.getAssetManager().getBigLabel(Color.GRAY);
        replayLabel.setText(TranslationManager.translate("txtReplayBack"));
        // The color arguments are above 1; only the 0.5 alpha matters here because flickReplay
        // animates the alpha from then on.
        replayLabel.setColor(10,10,10,0.5f);
        replayLabel.setPosition(getWidth()/2, getHeight() * 46 / 100f);
        replayLabel.setScale(1.0f);

        myStack = new PlayerStackActor(stackListener, gameDelegate, true);
        myStack.initLabel(gameDelegate);
        yourStack = new PlayerStackActor(stackListener, gameDelegate, false);
        yourStack.setTouchable(Touchable.disabled);
        yourStack.initLabel(gameDelegate, false);

        myStack.setPosition(getWidth() - 20, -10, Align.bottomRight);

        myStack.setTouchable(Touchable.disabled);
        myHand.setPosition(10, 10);

        myPlayerInfo = new PlayerInfo(gameDelegate, profileImageListener, !isOffline);
        yourPlayerInfo = new PlayerInfo(gameDelegate, profileImageListener, !isOffline);

        billingBoxButton = gameDelegate.getAssetManager().getButton("png/ui/roundlist_up", "png/ui/roundlist_down");
        billingBoxButton.setPosition(myHand.getWidth() + 20, myHand.getY() + myHand.getHeight() - 10 - billingBoxButton.getHeight(), Align.topLeft);
        billingBoxButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                super.clicked(event, x, y);
                billingBox.fadeIn(false, false);
            }
        });

        // Small screens place the opponent's stack and hand from the top edge and push my hand
        // further below the bottom.
        if (Globals.isSmall()) {
            yourStack.setPosition(-120, getHeight(), Align.topLeft);
            yourHand.setPosition(yourStack.getX() + yourStack.getWidth(), getHeight() - 100 - 45, Align.bottomLeft);
            myHand.setY(10 - 140);
        } else {
            yourHand.setPosition(10, getHeight() - 85 - 90, Align.bottomLeft);
            yourStack.setPosition(-140, yourHand.getY() + 20, Align.topLeft);
            myHand.setY(-140);
        }


        // Places the player infos 40% of the way from the top of myHand to yourStack's y. For
        // example, with myHand's top at 200 and yourStack at 700, yValue = 200 + 500 × 0.4 = 400.
        float yValue = (myHand.getY() + myHand.getHeight() + ((yourStack.getY() - (myHand.getY() + myHand.getHeight())) * 4 / 10));

        yourPlayerInfo.setPosition(20, yValue + 15, Align.bottomLeft);
        alignToTop(yourPlayerInfo, myPlayerInfo, 25);

        // The drop area is half the width and fills the vertical gap between the hands minus 50;
        // the stack is positioned relative to its middle.
        dropActor.setSize(getWidth() * 0.5f, yourHand.getY() - (myHand.getY() + myHand.getHeight()) - 50);
        dropActor.setPosition(getWidthH() - (getWidth() * 0.05f), myHand.getY() + myHand.getHeight() + 50 - (Globals.isSmall() ? 45 : 90) , Align.bottom);

        stack.setPosition(getWidth() - 10, dropActor.getY() + dropActor.getHeightH() + (Globals.isSmall() ? 45 : 90) + 75, Align.right);

        // Closes the stack once. A second request, or one without a trump card, is only logged.
        closeStackListener = new InfoBoxListener() {
            @Override
            public void yes() {
                if (!wasClosed && stack.getTrump() != null) {
                    stack.toFront();
                    exit.toFront();
                    stack.close();
                    wasClosed = true;
                } else {
                    SchnopsnLog.iStrange("close should not be possible is closed = "+ wasClosed + " is trump = "+(stack.getTrump() != null));
                }
            }

            // Declining drops the pending "me" close flag, so the end-of-round rules do not treat
            // "me" as the closer.
            @Override
            public void no() {
                super.no();
                if (isCloseStackMe) {
                    isCloseStackMe = false;
                }
            }
        };

        myPlayerInfo.updatePlayerInfoMe();

        exit = getAssetManager().getButton("png/ui/exit_up", "png/ui/exit_down");
        exit.setPosition(getWidth() - Globals.EXIT_PAD_X, getHeight() - Globals.EXIT_PAD_Y, Align.topRight);
        exit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                triggerExit();
            }
        });

        // Speed bar with four buttons in the order stop, slow, default and fast. Selecting index 2
        // before the listener is attached sets no values; it matches the SPEED_2 and DT values
        // already in place.
        ButtonBar bar = new ButtonBar(gameDelegate);
        bar.addButton("png/ui/stop_up", "png/ui/stop_down", 0);
        bar.addButton("png/ui/slow_up", "png/ui/slow_down", 0);
        bar.addButton("png/ui/normalspeed_up", "png/ui/normalspeed_down", 0);
        bar.addButton("png/ui/fast_up", "png/ui/fast_down", 0);
        bar.select(2);
        bar.setBarListener(new ButtonBarListener() {
            @Override
            public void selectionChanged(ButtonBar bar, int prev, int selected) {
                // Each speed pairs a step interval with an animation duration, so faster steps
                // also get shorter animations. Stop sets speed to -1 and leaves Globals.DT
                // unchanged.
                SchnopsnLog.v("Speed selected " + selected);
                // 0:  STOP, 1 : SLOW, 2 : Default, 3: FAST

                if (selected == 0) speed = -1;
                if (selected == 1) {
                    Globals.DT = 1.25f;
                    speed = SPEED_1;
                }
                if (selected == 2) {
                    speed = SPEED_2;
                    Globals.DT = 0.65f;
                }
                if (selected == 3) {
                    Globals.DT = 0.3f;
                    speed = SPEED_3;
                }
            }
        });

        yesNoBox = new YesNoBox(gameDelegate);
        yesNoBox.setZIndex(2);
        alignToCenter(yesNoBox);

        // Swaps the rank-4 trump card in the chosen hand with the stack's trump card. The hand is
        // searched first for the stack's trump card itself; if that is not found (index < 0), for
        // a rank-4 card of the trump suit.
        switchCardListener = new InfoBoxListener() {
            @Override
            public void yes() {
                HandActor theHand = myHand;
                if (isSwitchCardYou) {
                    theHand = yourHand;
                }
                theHand.printHand();
                int switchIndex = theHand.getCardIndex(stack.getTrump().getCard());
                SchnopsnLog.v("switch index is " + switchIndex);
                if (switchIndex < 0) {
                    switchIndex = theHand.getCardIndex(new Card(4, stack.getTrumpSuit()));
                    SchnopsnLog.v("switch index 2 is " + switchIndex);
                }
                CardActor switchCard = theHand.getYourSwitchCardIndex(stack.getTrumpSuit(), switchIndex);
                theHand.toFront();
                stack.toFront();
                exit.toFront();
                switchCard.toFront();
                switchCard.turnToFront();

                // switchTrumpCard returns the former trump card actor, which is then added to the
                // same hand.
                CardActor trumpActor = stack.switchTrumpCard(switchCard);

                SchnopsnLog.v("Old TC:" + trumpActor.getCard().getCardString() + " switchCard:" + switchCard.getCard().getCardString() );
                theHand.addTrumpCard(trumpActor, false, true);
                theHand.toFront();
                // Cleared after each switch so the next switch defaults to myHand.
                isSwitchCardYou = false;

            }
        };
        yesBox = new YesBox(gameDelegate);
        // Message boxes fade out on their own after 3 (the argument to setAutoFadeOutDelay), so
        // replay messages do not block the display.
        yesBox.setAutoFadeOutDelay(3);
        alignToCenter(yesBox);

        yourBonus = new BonusSymbols(gameDelegate);
        yourBonus.setPosition(getWidth() - 600, yourHand.getY() - 60, Align.topLeft);

        myBonus = new BonusSymbols(gameDelegate);
        myBonus.setPosition(yourBonus.getX(), myHand.getY() + myHand.getHeight() + 60, Align.bottomLeft);

        creditLabel = new CreditLabel(gameDelegate, Globals.F_MEDIUM, Globals.C_DARK);
        creditLabel.setVisible(false);
        creditLabel.setPosition(getWidth() - 1000, stack.getY() + (stack.getHeight() / 2), Align.right);

        tournamentRewardImage = gameDelegate.getAssetManager().getImage("png/ui/tournament");
        tournamentRewardImage.setVisible(false);
        tournamentRewardImage.setPosition(creditLabel.getX(), creditLabel.getY(), Align.right);

        endGameBox = new EndGameBox(gameDelegate, isOffline, true, menuScreenDelegate) {
        };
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

        // Runs when the round billing box is confirmed: it reports the score and then starts
        // another round while both bummerl totals are below 7, or ends the game otherwise. For
        // example, 6:7 ends the game.
        endRoundListener = new InfoBoxListener() {
            @Override
            public void yes() {
                gameMangerDelegate.actionDone("end round " + myPlayerInfo.getPointNum() + ":" + yourPlayerInfo.getPointNum(), true);
                if (myPlayerInfo.getPointNum() < 7 && yourPlayerInfo.getPointNum() < 7) {
                    gameMangerDelegate.initRound();
                } else {
                    gameMangerDelegate.sendEndGame();
                }
            }
        };
        billingBox = new BillingBox(gameDelegate, myuser, opponent, endRoundListener, false, billingBoxButton);
        alignToCenter(billingBox);
        addActor(billingBox);
        billingBox.toFront();


        // With isOffline set, "play again" shows an interstitial, zeroes the bummerl points and
        // restarts through gameMangerDelegate.initGame. The tournament and revanche branches apply
        // only when online.
        endGameListener = new InfoBoxListener() {
            @Override
            public void yes() {
                // play again
                SchnopsnLog.i("on end game yes");
                if (isOffline) {
                    InterstitialManager.getInstance().showInterstitial("END_GAME_OFFLINE_CONTINUE");
                    initNewGame();
                    gameMangerDelegate.initGame();
                } else if (isTournament) {
                    SchnopsnLog.logScreen("TOURNAMENT_AGAIN");
                    setNewGamePossible(true);
                    MessageManager.getInstance().sendTournamentPlay(MessageReceiver.getInstance().getCurrentTournament());
                    menuScreenDelegate.fadeInLoadingBox();
                } else {
                    if (opponent != null) {
                        SchnopsnLog.logScreen("ONLINE_REVANCHE");
                        inviteBox.fadeIn(opponent, true);
                    }
                }
            }

            // "No" leaves the replay the same way the exit button does while isOffline is true.
            @Override
            public void no() {
                // Back to Lobby
                if (isOffline) {
                    offlineBackToHome();
                } else {
                    goToOnlineScreen("END_GAME_LISTENER_NO");
                }
            }
        };

        endGameBox.setInfoBoxListener(endGameListener);

        // On small screens the speed bar sits beside myHand; otherwise it sits left of the exit
        // button.
        if (Globals.isSmall()) {
            bar.setPosition(myHand.getWidth() + 20, (myHand.getHeight() - 140) / 2, Align.topLeft);

        } else {
            bar.setPosition(getWidth() - Globals.EXIT_PAD_X * 2 - exit.getWidth(), getHeight() - Globals.EXIT_PAD_Y - exit.getHeight() / 8, Align.topRight);
        }

        layer0.addActor(myBonus);
        layer0.addActor(yourBonus);
        layer0.addActor(creditLabel);
        layer0.addActor(tournamentRewardImage);
        layer0.addActor(billingBoxButton);
        layer0.addActor(yourPlayerInfo);
        layer0.addActor(myPlayerInfo);
        layer0.addActor(myStack);
        layer0.addActor(yourStack);
        layer0.addActor(dropActor);
        layer0.addActor(stack);
        layer0.addActor(yourHand);
        layer0.addActor(myHand);
        layer0.addActor(replayLabel);

        myHand.enableFontCacheDraw();
        stack.enableFontCacheDraw();
        yourHand.enableFontCacheDraw();
        myStack.enableFontCacheDraw();
        yourStack.enableFontCacheDraw();

        layer0.addActor(exit);
        layer0.addActor(bar);
        // The end-game box lives on the top layer so it covers the whole table.
        layer2.addActor(endGameBox);

        addActor(yesBox);
        addActor(yesNoBox);
        addActor(layer0);
        addActor(layer1);
        addActor(layer2);

        initNewGame();

        // Starts the endless blink of the replay label.
        flickReplay();
        // Back navigation first closes layer2 and then this actor, which ends in triggerExit
        // through onBackRoot.
        setBackRoot(new LinkedList<SchnopsnActor>(Arrays.asList(layer2, this)));
    }

    /**
     * Optionally sends the last touched card back to its place, then always clears the static
     * touch reference so no old drag carries over.
     */
    private void setPanCardToNull(boolean send) {
        if (send && CardActor.lastTouchActor != null) {
            CardActor.lastTouchActor.moveToCardPos();
        }
        CardActor.lastTouchActor = null;
    }

    /**
     * Leaves for the tournament or online screen. An interstitial shows only when no poll offer is
     * ready (0); a positive offer count is passed to the new screen's menu actor after the screen
     * is set.
     */
    private void goToOnlineScreen(String shopName) {
        int offerReady = PollfishManager.getInstance().pollOfferReady();
        if (offerReady == 0) {
            InterstitialManager.getInstance().showInterstitial(shopName);
        }
        MessageManager.getInstance().confirmLogon();
        MenuScreenActor menuScreenActor;
        if (isTournament) {
            final TournamentScreen tournamentScreen = new TournamentScreen(gameDelegate);
            if (currentTournament != null) {
                SchnopsnLog.v("Showing Tournament Result!");
                gameDelegate.setScreen(tournamentScreen);
                tournamentScreen.getTournamentScreenActor().showTournamentInfo(currentTournament);
            } else {
                gameDelegate.setScreen(tournamentScreen);
            }
            menuScreenActor = tournamentScreen.getMenuScreenActor();
        } else {
            final OnlineScreen onlineScreen = new OnlineScreen(gameDelegate, false);
            gameDelegate.setScreen(onlineScreen);
            menuScreenActor = onlineScreen.getMenuScreenActor();
        }

        if (offerReady > 0 && menuScreenActor != null) {
            menuScreenActor.pollOffer(offerReady);
        }
    }

    /**
     * Continues after a collected trick that did not end the round: on an open stack both players
     * draw. On a closed stack the clock restarts, and when the opponent leads its card is
     * requested. The manager is told in every case.
     */
    private void stackDone() {
        if (!wasClosed) {
            SchnopsnLog.i("stack done closed");
            gameMangerDelegate.getMyStackCard();
        } else if (wasClosed && wasMyTrick) {
            SchnopsnLog.i("stack done wasMyTrick");
            resetLastAction("stackDone");
        } else if (wasClosed && !wasMyTrick) {
            SchnopsnLog.i("stack done not wasMyTrick");
            getYourPlayCard(null, null, false);
            resetLastAction("stackDone");
        }
        gameMangerDelegate.actionDone("stack done", false);
    }

    /**
     * Loads the drawn stack actors with their recorded cards; the first actor goes to myHand and
     * the second to yourHand.
     */
    private void giveStackCards(CardActor myCard, CardActor yourCard, Card myCard2, Card yourCard2) {
        myCard.initCard(myCard2);
        yourCard.initCard(yourCard2);
        myHand.addMyCard(myCard, true);
        yourHand.addYourCard(yourCard);
    }


    public DealerDelegate getDealerDelegate() {
        return dealerDelegate;
    }

    /**
     * Must be set before any callback or timer step, because nearly every flow here calls back
     * into gameMangerDelegate.
     */
    public void setGameMangerDelegate(GameMangerDelegate gameMangerDelegate) {
        this.gameMangerDelegate = gameMangerDelegate;
    }

    /**
     * Enables the trump switch only if nobody has closed, a trump card lies on the stack, "me"
     * leads, and the card is the rank-4 trump card. It must also be dragged over the stack or the
     * auto-switch setting must be on; otherwise any switch offer is removed.
     */
    private void checkSwitch(final CardActor cardActor) {
        if (!isCloseStackMe && !isCloseStackYou && stack.getTrump() != null && wasMyTrick && cardActor.getCard().getRank() == 4
                && cardActor.getCard().getSuit() == stack.getTrumpSuit()
                && (getHitPos(cardActor, stack, false) != null
                || SchnopsnSettingsData.getInstance().isAutoSwitch())) {
            myHand.enableSwitch(cardActor, true);
        } else {
            myHand.disableSwitch();
        }
    }

    /**
     * Records a played card from either side; either argument may be null. Cards are kept in
     * fields until both sides have played, and then the trick is resolved. A meld that reaches 66
     * ends the round right away, before the trick is completed.
     */
    public void cardWasPlayed(CardActor myPlayedCard, CardActor yourPlayedCard) {
        boolean meld = false;

        SchnopsnLog.i("cardWasPlayed debug0 myCardNull = " + (myPlayedCard == null) + ", yourCardNull = " + (yourPlayedCard == null)+" my size = "+myHand.getHand().getCards().size()+"wasMyTrick:"+wasMyTrick);

        if (myPlayedCard != null) {
            SchnopsnLog.i("myCard.getCard = " + myPlayedCard.getCard());
            SchnopsnLog.i("meld card = " + myPlayedCard.getMeldCard() + " autoAnnounce" + SchnopsnSettingsData.getInstance().isAutoAnnounce());
            getRandomCardSound();
            this.myPlayedCard = myPlayedCard;
            yourHand.toFront();

            // A meld adds a bonus symbol and 20 or 40 points; checkBonusEnd reports whether that
            // reached 66.
            if (this.myPlayedCard.getMeldCard() != null) {
                myBonus.addBonus(this.myPlayedCard.getCard(), stack.getTrumpSuit(), true);
                meld = checkBonusEnd(myStack, myPlayedCard);
            }
        }
        SchnopsnLog.i("cardWasPlayed debug2");
        if (yourPlayedCard != null) {
            SchnopsnLog.i("yourCard.getCard = " + yourPlayedCard.getCard());
            SchnopsnLog.i("meld card = " + yourPlayedCard.getMeldCard());
            getRandomCardSound();
            this.yourPlayedCard = yourPlayedCard;
            myHand.toFront();

            if (this.yourPlayedCard.getMeldCard() != null) {
                yourBonus.addBonus(this.yourPlayedCard.getCard(), stack.getTrumpSuit(), true);
                meld = checkBonusEnd(yourStack, yourPlayedCard);
            }

        }
        SchnopsnLog.i("cardWasPlayed debug3");
        // After a winning meld, a card played by "me" is still passed on with myTrick=true before
        // the round is shown as won by the side that played this card.
        if (meld) {
            boolean myCardIsHere = myPlayedCard != null;
            SchnopsnLog.i("cardWasPlayed debug4 is my win" + myCardIsHere);
            if (myCardIsHere) {
                SchnopsnLog.i("cardWasPlayed debug4.1 " + myPlayedCard.getCard());
                SchnopsnLog.i("cardWasPlayed debug4.2 " + myPlayedCard.getMeldCard());
                SchnopsnLog.i("cardWasPlayed debug4.3 " + myPlayedCard.getMeldCard().getCard());
                getYourPlayCard(myPlayedCard.getCard(), myPlayedCard.getMeldCard().getCard(), true);

            }
            showEndRound(myCardIsHere, false);
            resetLastAction("cardWasPlayed1");

        } else if (this.myPlayedCard != null && this.yourPlayedCard == null) {
            // Only my card is down, so the opponent's response is requested, passing my card and
            // any meld card.
            SchnopsnLog.i("cardWasPlayed debug5");
            CardActor yourMeld = this.myPlayedCard.getMeldCard();
            Card meldCard = null;
            if (yourMeld != null) {
                meldCard = yourMeld.getCard();
            }
            getYourPlayCard(this.myPlayedCard.getCard(), meldCard, false);
            resetLastAction("cardWasPlayed2");
        } else if (this.myPlayedCard == null && this.yourPlayedCard != null) {
            // Only the opponent's card is down, so my hand is unblocked and the clock waits for my
            // recorded card.
            SchnopsnLog.i("cardWasPlayed debug6");
            myHand.unblockAll();
            resetLastAction("cardWasPlayed3");
        } else if (this.myPlayedCard != null && this.yourPlayedCard != null) {
            SchnopsnLog.i("cardWasPlayed debug7 " + this.myPlayedCard.getCard() + "  -  " + this.yourPlayedCard.getCard() + ", was my trick = " + wasMyTrick);
            // When the opponent led, my answering card is reported to the manager before the trick
            // is resolved.
            if (!wasMyTrick) {
                gameMangerDelegate.sendMyPlayCard(this.myPlayedCard.getCard());
            }
            yourHand.moveBackMeldCard(this.yourPlayedCard);
            myHand.moveBackMeldCard(this.myPlayedCard);
            // The winner is computed here instead of being read from the recording, using the
            // lead, trump and closed-stack rules in isCard0Trick.
            boolean isMyTrick = this.isMyTrick(this.myPlayedCard.getCard(), this.yourPlayedCard.getCard());
            SchnopsnLog.i("is my trick = " + isMyTrick);
            // The sound depends on who led and who won the trick.
            if (!wasMyTrick) {
                if (isMyTrick) {
                    getAssetManager().playSound("sounds/play_card_human_wintrick.mp3", 1f, false);
                } else {
                    getAssetManager().playSound("sounds/play_card_human_losetrick.mp3", 1f, false);
                }
            } else {
                if (!isMyTrick) {
                    getAssetManager().playSound("sounds/play_card_ai_wintrick.mp3", 1f, false);
                } else {
                    getAssetManager().playSound("sounds/play_card_ai_losetrick.mp3", 1f, false);
                }
            }

            dropActor.toFront();
            dropActor.addCards(this.myPlayedCard, this.yourPlayedCard, wasMyTrick);

            // Updated after the cards go to dropActor, so the winner leads next and
            // dropCardsFinish picks the winner's stack.
            wasMyTrick = isMyTrick;

            myHand.removeCard(this.myPlayedCard);
            yourHand.removeCard(this.yourPlayedCard);
            this.myPlayedCard = null;
            this.yourPlayedCard = null;

            // With a closed stack no cards are drawn, so both hands are compacted right away.
            if (wasClosed) {
                myHand.rearrangeCards(true);
                yourHand.rearrangeCards(true);
            }
            myHand.unblockAll();
        }
    }

    /**
     * Picks one of four sounds with equal chance: Math.random() * 4 truncated gives 0 to 3, and
     * values other than 0, 1 or 2 take the last branch.
     */
    public void getRandomCardSound(){
        int n = (int)(Math.random() * 4);
        if (n ==0){
            getAssetManager().playSound("sounds/play_card_human_wintrick.mp3", 1f, false);
        } else if ( n == 1){
            getAssetManager().playSound("sounds/play_card_human_losetrick.mp3", 1f, false);
        } else if ( n == 2){
            getAssetManager().playSound("sounds/play_card_ai_wintrick.mp3", 1f, false);
        } else {
            getAssetManager().playSound("sounds/play_card_ai_losetrick.mp3", 1f, false);
        }
    }

    /**
     * The round ends when myHand reports its end or either collected score reaches 66.
     */
    private boolean isEnd() {
        return myHand.isEnd() || myStack.getScore() >= 66
            || yourStack.getScore() >= 66;
    }

    /**
     * Adds 40 for a meld whose card is in the trump suit, otherwise 20, then reports whether the
     * score reached 66. For example, 50 + 20 = 70 returns true.
     */
    private boolean checkBonusEnd(PlayerStackActor playerStackActor, CardActor playedCard) {
        if (playedCard.getMeldCard() != null) {
            if (playedCard.getMeldCard().getCard().getSuit() == stack.getTrumpSuit()) {
                playerStackActor.addBonus(40);
            } else {
                playerStackActor.addBonus(20);
            }
        }
        return playerStackActor.getScore() >= 66;
    }

    /**
     * Deals one stack card to each side after a trick; the trick winner gets the first card taken.
     * If the opponent won, the second actor taken becomes mine. A null myCard or an empty draw is
     * only logged, and nothing is dealt.
     */
    private void giveStackCards(Card myCard, Card yourCard) {
        if (myCard != null) {
            CardActor myCard2 = stack.takeCard();
            CardActor yourCard2 = stack.takeCard();
            if (myCard2 != null && yourCard2 != null) {
                if (wasMyTrick) {
                    giveStackCards(myCard2, yourCard2, myCard, yourCard);
                } else {
                    giveStackCards(yourCard2, myCard2, myCard, yourCard);
                }

            } else {
                SchnopsnLog.iStrange("giveStackCards: card0 or card1 is null!");
            }
        } else {
            SchnopsnLog.iStrange("giveStackCards: myCard is null!");
        }
    }

    /**
     * card0 is always the leading card: if "me" led, my card is card0; otherwise "me" wins exactly
     * when the opponent's leading card loses.
     */
    public boolean isMyTrick(Card myCard, Card yourCard) {
        if (wasMyTrick) {
            return isCard0Trick(myCard, yourCard);
        } else {
            // other player is card0
            return !isCard0Trick(yourCard, myCard);
        }
    }

    /**
     * Decides whether the leading card0 beats card1. A lower rank value is the stronger card: in
     * the same non-trump suit, a lead of rank 2 beats rank 4 because 2 < 4.
     */
    private boolean isCard0Trick(Card card0, Card card1) {
        int trumpSuit = stack.getTrumpSuit();

        // Open stack: a leading trump loses only to a lower-ranked trump; a trump answer to a
        // non-trump lead wins; a different non-trump suit loses.
        if (!wasClosed) {
            if (card0.getSuit() == trumpSuit) {
                return (card1.getSuit() != card0.getSuit()) || (card1.getRank() >= card0.getRank());

            } else if (card1.getSuit() == trumpSuit) {
                return false;

            } else {
                if (card0.getSuit() != card1.getSuit()) {
                    return true;
                }
                return card0.getRank() < card1.getRank();
            }
        } else {
            // Closed stack: a trump beats a non-trump lead, any other off-suit card loses to the
            // lead, and the same suit compares ranks.
            if (card0.getSuit() != trumpSuit && card1.getSuit() == trumpSuit) {
                return false;
            } else {
                if (card0.getSuit() != card1.getSuit()) {
                    return true;
                }
                return card0.getRank() < card1.getRank();
            }

        }

    }

    /**
     * Shows the round result. The winner receives bummerl points from
     * GameLogic.getWinningPoints(loser score, loser closed points, winner closed points), and the
     * billing box opens; its endRoundListener then continues the game.
     */
    public void showEndRound(boolean isMyWin, boolean fold) {
        clearAllActionsAndEmptyMessageQueue();

        SchnopsnLog.i("is my win = " + isMyWin);

        String msg0 = "";

        // name ends up as the winner and myName as the loser. yourPoints and myPoints are swapped
        // the same way, so the text shows the winner first: if "me" wins 70 to 40, the line is "70
        // : 40".
        String name = opponent.getName();
        String myName = myuser.getName();

        int yourPoints = yourStack.getScore();
        int myPoints = myStack.getScore();

        if (isMyWin) {
            name = myuser.getName();
            myName = opponent.getName();

            yourPoints = myStack.getScore();
            myPoints = yourStack.getScore();
        }


        if (isMyWin) {
            SchnopsnLog.v("I won with other score " + yourStack.getScore() + " other closed Score " + yourClosedPoints + " my Closed score " + myClosedPoints);
            myPlayerInfo.addPoints(GameLogic.getWinningPoints(yourStack.getScore(), yourClosedPoints, myClosedPoints));
        } else {
            SchnopsnLog.v("other won with my Score " + myStack.getScore() + " my Closed score " + myClosedPoints + "  other closed Score  " + yourClosedPoints);
            yourPlayerInfo.addPoints(GameLogic.getWinningPoints(myStack.getScore(), myClosedPoints, yourClosedPoints));
        }



        // Folds show no score line and use their own message, naming the loser.
        if (!fold) {
            msg0 = "\n"+yourPoints + " : " + myPoints;
        }
        String message = TranslationManager.translate("txtWonRoundReplay", name) + msg0;

        if (fold) {
            message = TranslationManager.translate("wonMessageFoldReplay", myName);
        }

        // Fold flags go in per side: the opponent's fold counts when "me" won, and "my" fold
        // counts when "me" lost.
        billingBox.update(this.myStack.getScore(), this.yourStack.getScore(), myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum(), isCloseStackMe, isCloseStackYou, !isMyWin && fold, isMyWin && fold, isMyWin);
        billingBox.fadeIn(true,message);
    }

    /**
     * Clears the saved game state, shows the final bummerl points of both users and tells the
     * manager the game is over.
     */
    public void showEndGame() {
        SchnopsnSettingsData.getInstance().setGameState(null);
        endGameBox.fadeInReplay(myPlayerInfo.getPointNum(), yourPlayerInfo.getPointNum(), myuser, opponent);
        endGameBox.fadeIn();
        gameMangerDelegate.actionDone("end game", true);
        if (isOffline) {
            SchnopsnSettingsData.getInstance().setGameState(null);
        }
    }

    /**
     * Fills the table with data from the recorded bummerl: the opponent, player infos, images,
     * tournament badge or credit change.
     */
    private void initGameSettings() {
        endGameBox.fadeOut();

        opponent = replayBummerl.getOpponent();
        if (!wasOnceInit) {
            wasOnceInit = true;
        }

        //update names and settings
        myPlayerInfo.updatePlayerInfo(myuser);
        yourPlayerInfo.updatePlayerInfo(opponent);

        billingBox.updateImages(myuser, opponent);

        endGameBox.getYourImage().update(opponent);
        endGameBox.setOpponent(opponent);

        long tournamentId = replayBummerl.getTournamentId();
        // Any nonzero tournament id marks a tournament, but the tournament is looked up only for
        // positive ids; otherwise currentTournament stays null.
        isTournament = tournamentId != 0;
        if (tournamentId > 0) {
            currentTournament = MessageReceiver.getInstance().getTournamentByRound(tournamentId);
            if (currentTournament != null) {
                SchnopsnLog.v("Tournament for Round " + tournamentId + " found");
            } else {
                SchnopsnLog.v("NO Tournament for Round " + tournamentId + " found");
            }
        } else {
            currentTournament = null;
        }

        // The credit change is shown as a magnitude. At 0 a tournament shows a badge instead;
        // modes other than 1 to 4 keep the image's current drawable.
        int creditChange = Math.abs(replayBummerl.getCreditChange());
        if (creditChange == 0) {
            creditLabel.setVisible(false);

            if (isTournament) {

                tournamentRewardImage.setVisible(true);

                if (currentTournament != null) {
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
            }
        } else {
            creditLabel.setVisible(true);
            creditLabel.initLabel(creditChange, -1);
            tournamentRewardImage.setVisible(false);
        }
    }

    /**
     * Clears the table and lays out the recorded hands, resetting each hand to 5 before filling it
     * with its cards.
     */
    public void initNewRound(Hand ownHand, Hand otherHand) {
        reset();

        getAssetManager().playSound("sounds/deal.mp3", 1f, false);
        stack.reset(cardPool);
        CardActor.movingCard = null;

        myHand.reset(5);
        yourHand.reset(5);
        myHand.initHandCards(ownHand);
        yourHand.initHandCards(otherHand);
    }

    /**
     * Clears every per-round value and animation so a new round starts with no leftover cards,
     * flags, bonuses, queued messages or drag state.
     */
    public void reset(){
        menuScreenDelegate.fadeOutBoxes();
        yesBox.clearMessageQueue();
        yesNoBox.clearMessageQueue();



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
        // -1 marks "no close"; this is the value showEndRound passes to GameLogic.getWinningPoints
        // when neither side closed.
        myClosedPoints = -1;
        yourClosedPoints = -1;


        clearAllActionsAndEmptyMessageQueue();

        cardPool.resetAllCards();

        SchnopsnLog.i("card pool size = " + cardPool.numCards() + " / " + cardPool.numBlockCards());

        myStack.reset();
        yourStack.reset();
        myBonus.reset();
        yourBonus.reset();

        // Makes the opponent's stack fully opaque again at the start of each round.
        yourStack.getColor().a = 1;

        myHand.unblockAll();
        myStack.hideCards();

        setPanCardToNull(false);
    }

    /**
     * Starts a fresh bummerl by zeroing both players' bummerl points.
     */
    public void initNewGame() {
        CardActor.movingCard = null;
        SchnopsnLog.i("initNewGame");

        myPlayerInfo.resetPoints();
        yourPlayerInfo.resetPoints();
    }


    /**
     * The exit button and back navigation both end the replay the same way.
     */
    private void triggerExit() {
        SchnopsnLog.v("Trigger Exit");

        offlineBackToHome();
    }

    /**
     * Stops running animations on all table actors and clears pending messages, except boxes whose
     * listener is endRoundListener or endGameListener, so a round or game result cannot be lost.
     */
    private void clearAllActionsAndEmptyMessageQueue() {
        SchnopsnLog.i("clear all actions");
        yesNoBox.clearMessageQueue();
        yesBox.clearMessageQueueWhitlist(new LinkedList<InfoBoxListener>(Arrays.asList(endRoundListener, endGameListener)));
        dropActor.clearActions();
        myStack.clearActions();
        yourStack.clearActions();
        stack.clearActions();
        myHand.clearActions();
        yourHand.clearActions();
        myHand.clearAllCardActions();
        yourHand.clearAllCardActions();
        this.clearActions();
    }

    /**
     * Checks the step clock once per frame after normal actor updates.
     */
    @Override
    public void act(float delta) {
        super.act(delta);
        this.onUpdateTime();
    }

    @Override
    public void onUpdateTime() {
        super.onUpdateTime();

        // Advance the replay once the selected speed interval has elapsed
        if (lastAction != null) {
            Date now = new Date();
            long delta = now.getTime() - lastAction.getTime();
            // A step fires only once the interval has passed and the speed is positive. For
            // example, with speed 1000 and 1200 ms elapsed it fires; with stop (-1) it never
            // fires.
            if (delta > speed && speed > 0) {
                SchnopsnLog.v("I have to act!");
                // Clearing lastAction lets only one step fire per resetLastAction, so the next
                // step waits until some callback restarts the clock.
                lastAction = null;
                gameMangerDelegate.actionDone("TIME", false);
            }
        }
    }

    @Override
    public void onBackRoot() {
        SchnopsnLog.v("OnBackGameScreenActor");
        triggerExit();
    }

    /**
     * Asks the manager for the opponent's next card; myCard and meldCard are the card just led by
     * "me", if any, and myTrick marks the meld-ends-round case.
     */
    void getYourPlayCard(Card myCard, Card meldCard, boolean myTrick) {
        gameMangerDelegate.getYourPlayCard(myCard, meldCard, myTrick);
    }


    /**
     * Ends the replay. Screen sources 3 and 4 open the online screen, 5 and 6 the tournament
     * screen, and all others the home screen; the chosen screen then shows the profile of myuser.
     */
    void offlineBackToHome() {
        SystemScreen nextScreen;
        // Restore the DT_SAVE
        Globals.DT = DT_SAVE;

        if (screenSource == 4 || screenSource == 3) {
            nextScreen = new OnlineScreen(gameDelegate, false);
        } else if (screenSource == 6 || screenSource == 5) {
            nextScreen = new TournamentScreen(gameDelegate);
        } else {
            nextScreen = new HomeScreen(gameDelegate);
        }

        // Restore the user whose profile the replay was opened from
        if (screenSource == 4 || screenSource == 2 || screenSource == 6) {
            // Applies only to sources 2, 4 and 6, matching the constructor, so the profile shown
            // is that of the user passed in rather than the logged-in user.
            myuser = vsuser;
        }

        gameDelegate.setScreen(nextScreen);
        nextScreen.showProfile(myuser, (int) screenSource);
        SchnopsnLog.logScreen("REPLAY_FINISHED");
        InterstitialManager.getInstance().showInterstitial("REPLAY_FINISHED");

        // Resumes the messaging and polling that the constructor paused.
        if (MessageManager.getInstance().isLoggedOn()) {
            MessageManager.getInstance().sendLeaveAppWithPhoneCall(false, false, true);
            MessageManager.getInstance().startPolling();
        }
    }

    /**
     * Restarts the step clock; the next replay step fires one speed interval from now, and msg is
     * only used for logging.
     */
    void resetLastAction(String msg) {
        lastAction = new Date();
        SchnopsnLog.v("Last Action reset from " + msg);
    }

}
