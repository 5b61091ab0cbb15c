/*
 * Runs the client's MessageManager, MessageReceiver and GameManagerServer against a game server
 * started in-process through JobClient. One test checks logon, one plays a whole challenged
 * bummerl with Player on the client side, and one feeds GameManagerServer a hand-built action
 * queue. Player is a DealerDelegate proxy that keeps its own hand, talon count and round scores,
 * mirrors the rules, and replies through the manager's GameMangerDelegate, mostly by posting the
 * reply to the render thread so it runs after the manager's call returns. The shared state is the
 * singleton MessageReceiver, whose queues and user data every test reads.
 */
package com.galmemex.schnopsn.model;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.JobClient;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.communication.GameAction;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The client's MessageManager, MessageReceiver and GameManagerServer against the game-server
 * stand-in, started in-process on a free loopback port.
 */
public class GameManagerServerTest {
    /**
     * The server is started once per class and stopped in stopServer; the headless backend must be
     * up first because manager work is posted to Gdx.app.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        HeadlessGdx.start();
        JobClient.startServer();
    }

    @AfterClass
    public static void stopServer() {
        JobClient.stopServer();
    }

    @Before
    public void logOn() throws InterruptedException {
        // A nanoTime suffix gives each test a new account; the wait allows 20 seconds for both the
        // logon and the user record.
        JobClient.quickLogon("test-" + System.nanoTime(), "Tester");
        waitFor(() -> MessageManager.getInstance().isLoggedOn() && MessageReceiver.getInstance().getMyUser() != null, 20);
    }

    /**
     * Polls every 50 ms for seconds times 20 tries, so 10 gives 200 polls of about ten seconds,
     * then asserts the condition one last time.
     */
    private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void aNewPlayerLogsOnWithTheNameItChose() {
        XMPPUser me = MessageReceiver.getInstance().getMyUser();
        assertEquals("Tester", me.getName());
        // The server assigns a positive id, and the settings store that same id.
        assertTrue(me.getId() > 0);
        assertEquals(me.getId(), SchnopsnSettingsData.getInstance().getServerUserID().longValue());
    }

    @Test
    public void aChallengedBummerlAgainstTheStandInsPlayerEndsWithTheStakeBooked() throws Exception {
        long creditsBefore = MessageReceiver.getInstance().getMyUser().getCredits();
        Player player = new Player();
        // A one-element array so the posted lambda can hand the manager back out.
        GameManagerServer[] manager = new GameManagerServer[1];
        // The manager is built on the render thread, and its wait actor is ticked by a
        // self-reposting runnable, once per render frame, until the player has ended.
        Gdx.app.postRunnable(() -> {
            manager[0] = new GameManagerServer(false);
            manager[0].setDealerDelegate(player.delegate);
            player.manager = manager[0].getGameMangerDelegate();
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    manager[0].getWaitActor().act(1 / 30f);
                    if (!player.ended) {
                        Gdx.app.postRunnable(this);
                    }
                }
            });
        });
        XMPPUser[] computer = new XMPPUser[1];
        // Scans the online users for one named "Computer"; a later match overwrites an earlier
        // one.
        waitFor(() -> {
            for (Long id : MessageReceiver.getInstance().getOnlineUsers()) {
                XMPPUser user = MessageReceiver.getInstance().getUserInfo(id);
                computer[0] = user != null && user.getName().equals("Computer") ? user : computer[0];
            }
            return computer[0] != null;
        }, 10);
        // The 20 passed here is the amount the assertions below expect as the credit change.
        MessageManager.getInstance().sendMatchChallenge(computer[0], false, 20);

        // A whole bummerl may take up to 240 seconds.
        waitFor(() -> player.ended, 240);
        XMPPBummerlResult result = MessageReceiver.getInstance().getLastBummerlResult();
        // The result must agree with the seven-point rule on both sides.
        assertEquals(result.isWon(), result.getMyPoints() >= 7);
        assertEquals(!result.isWon(), result.getOpponentPoints() >= 7);
        assertEquals(result.isWon() ? 20 : -20, result.getCreditChange());
        // The credit update arrives on its own, so it is polled rather than read once.
        waitFor(() -> MessageReceiver.getInstance().getMyUser().getCredits() == creditsBefore + (result.isWon() ? 20 : -20), 10);
    }

    /**
     * Builds a queued action of the given type with the given payload.
     */
    private static GameAction action(int type, JSONObject payload) {
        GameAction action = new GameAction();
        action.setActionType(type);
        action.setPayload(payload);
        return action;
    }

    /** The deal of a new bummerl, reaching a ready game, is dealt once; the move after it waits for the deal to end. */
    @Test
    public void aNewBummerlIsDealtOnceAndItsFirstMoveWaitsForTheDeal() {
        // Counts initRound calls made on the proxy.
        int[] deals = {0};
        GameManagerServer manager = new GameManagerServer(false);
        manager.setDealerDelegate((DealerDelegate) Proxy.newProxyInstance(DealerDelegate.class.getClassLoader(), new Class<?>[]{DealerDelegate.class},
                (proxy, method, args) -> {
                    deals[0] += method.getName().equals("initRound") ? 1 : 0;
                    // The proxy answers every call with a default: 0 for int getters, an empty
                    // Hand for Hand getters, null otherwise.
                    return method.getReturnType() == int.class ? 0 : method.getReturnType() == Hand.class ? new Hand() : null;
                }));
        // The screen's first action is reported done before the queue is filled.
        manager.getGameMangerDelegate().actionDone("screen shown", false);
        LinkedList<GameAction> queue = MessageReceiver.getInstance().getGameActionQueue();
        // The queue is a shared singleton, so entries left by other tests are removed first.
        queue.clear();
        // The first action carries the deal (bummerl scores, trump card, start player and five
        // cards); the second carries one played card with no announcement.
        queue.add(action(10, new JSONObject().put("bumPlayer", 0).put("bumOpp", 0).put("trumpCard", "QH").put("startPlayer", false)
                .put("hand", new JSONArray().put("AS").put("TS").put("KS").put("QS").put("JS"))));
        queue.add(action(20, new JSONObject().put("cardPlayed", "AD").put("fourtyAnnounced", false).put("twentyAnnounced", false)));

        // Two ticks: the first deals; the second must leave the played card queued because the
        // proxy never reports the deal as done.
        manager.getWaitActor().act(0);
        manager.getWaitActor().act(0);
        assertEquals(1, deals[0]);
        assertEquals(1, queue.size());
        assertEquals(20, queue.getFirst().getActionType());
    }

    /**
     * Plays its side the way the game screen does: acknowledges each action, leads with a pair
     * (announcing 20/40) or its first card, exchanges the trump jack, and follows suit once the
     * talon is closed or used up.
     */
    private static class Player {
        /**
         * Player's own hand, changed as cards are drawn, switched and played.
         */
        final LinkedList<Card> hand = new LinkedList<>();
        /**
         * Bummerl points, index 0 for this player and 1 for the opponent, overwritten by
         * setPoints.
         */
        final int[] points = new int[2];
        GameMangerDelegate manager;
        /**
         * myLead holds this player's lead card until the opponent answers; yourLead the opponent's
         * lead while it is answered.
         */
        Card trump, myLead, yourLead;
        /**
         * talon starts at 10 each round and drops by 2 per draw; closeMy is this player's round
         * score when the talon was closed, or -1 if it was not.
         */
        int talon, my, your, closeMy;
        boolean leader, closed;
        /**
         * Volatile because it is set on the render thread and polled by waitFor on the test
         * thread.
         */
        volatile boolean ended;

        final DealerDelegate delegate = (DealerDelegate) Proxy.newProxyInstance(DealerDelegate.class.getClassLoader(),
                new Class<?>[]{DealerDelegate.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "initRound":
                            // Resets all round state from the dealt hand, trump card and start
                            // flag.
                            hand.clear();
                            hand.addAll(((Hand) args[0]).getCards());
                            trump = (Card) args[1];
                            leader = (Boolean) args[2];
                            talon = 10;
                            my = your = 0;
                            closeMy = -1;
                            closed = false;
                            myLead = yourLead = null;
                            // The acknowledgement is posted so it runs after initRound has
                            // returned to the manager; only the leader leads afterwards.
                            later(() -> {
                                manager.actionDone("was dealt", false);
                                if (leader) {
                                    lead();
                                }
                            });
                            return null;
                        case "playCard":
                            // Handled later with the opponent's card and its meld partner, which
                            // is null when nothing was announced.
                            later(() -> opponentPlayed((Card) args[0], (Card) args[1]));
                            return null;
                        case "giveStackCards":
                            hand.add((Card) args[0]);
                            // Each draw takes a card for each side; once the talon reaches 0 the
                            // follow rules apply as if closed, for example 10 falls to 0 after
                            // five draws.
                            talon -= 2;
                            closed |= talon == 0;
                            later(() -> {
                                manager.actionDone("was dealt", false);
                                if (leader) {
                                    lead();
                                }
                            });
                            return null;
                        case "switchCard":
                            // After a switch the trump card is the rank-4 card of the trump suit.
                            trump = new Card(4, trump.getSuit());
                            later(() -> manager.actionDone("card switched", false));
                            return null;
                        case "closeStack":
                            closed = true;
                            // Records this player's score at the moment of closing, which endRound
                            // passes on.
                            closeMy = my;
                            later(() -> manager.actionDone("close stack", false));
                            return null;
                        case "setPoints":
                            points[0] = (Integer) args[0];
                            points[1] = (Integer) args[1];
                            return null;
                        case "endGame":
                            // endGame is acknowledged with true and then marks the player ended,
                            // which stops the wait actor ticks and the test's wait.
                            manager.actionDone("end game", true);
                            ended = true;
                            return null;
                        case "getMyHand":
                            Hand h = new Hand();
                            // A new Hand over a copy of the list is returned.
                            h.setCards(new LinkedList<>(hand));
                            return h;
                        case "getMyScore":
                        case "getMyPoints":
                            return my;
                        case "getYourScore":
                        case "getYourPoints":
                            return your;
                        case "getMyBummerlScore":
                            return points[0];
                        case "getYourBummerlScore":
                            return points[1];
                        case "getIsMyTurn":
                            // The turn is read from who won the last trick.
                            return leader;
                        case "getMyPlayedCards":
                        case "getYourPlayedCards":
                            return new LinkedList<Card>();
                        default:
                            return null;
                    }
                });

        void later(Runnable r) {
            Gdx.app.postRunnable(r);
        }

        /**
         * Returns the held card of that rank and suit, or null.
         */
        Card find(int rank, int suit) {
            for (Card c : hand) {
                if (c.getRank() == rank && c.getSuit() == suit) {
                    return c;
                }
            }
            return null;
        }

        /**
         * Exchanges the rank-4 trump card while the talon is open, updating the hand and trump
         * locally, before choosing the lead.
         */
        void lead() {
            Card jack = find(4, trump.getSuit());
            if (jack != null && trump.getRank() != 4 && !closed) {
                manager.sendSwitch(jack);
                hand.remove(jack);
                hand.add(new Card(trump.getRank(), trump.getSuit()));
                trump = new Card(4, trump.getSuit());
            }
            for (Card c : hand) {
                // The first rank-2 card whose rank-3 card of the same suit is held is led with the
                // announcement, scoring 40 in trumps and 20 otherwise; at 30 points a trump pair
                // gives 70, so the round ends at once.
                Card pair = c.getRank() == 2 ? find(3, c.getSuit()) : null;
                if (pair != null) {
                    my += c.getSuit() == trump.getSuit() ? 40 : 20;
                    hand.remove(c);
                    boolean bonusEnd = my >= 66;
                    manager.getYourPlayCard(c, pair, bonusEnd);
                    if (bonusEnd) {
                        endRound(true);
                    } else {
                        myLead = c;
                    }
                    return;
                }
            }
            // Without a pair the first card in hand is led.
            myLead = hand.removeFirst();
            manager.getYourPlayCard(myLead, null, false);
        }

        void opponentPlayed(Card card, Card meld) {
            // An opponent's meld scores 40 or 20 the same way and ends the round as lost at 66 or
            // more.
            if (meld != null) {
                your += meld.getSuit() == trump.getSuit() ? 40 : 20;
                if (your >= 66) {
                    endRound(false);
                    return;
                }
            }
            // With a lead of this player's on the table, the incoming card is the answer and
            // closes the trick.
            if (myLead != null) {
                trick(myLead, card, true);
                return;
            }
            yourLead = card;
            Hand h = new Hand();
            h.setCards(hand);
            // When closed, the first card GameLogic allows for the led suit and rank is played;
            // otherwise simply the first card in hand.
            Card answer = closed ? GameLogic.getAllowedCards(h, card.getSuit(), card.getRank(), trump.getSuit()).getFirst() : hand.getFirst();
            hand.remove(answer);
            manager.notReadyForAction("Two Cards Played");
            manager.sendMyPlayCard(answer);
            trick(card, answer, false);
        }

        /** Books the round's points, as the game screen does before its result box is closed. */
        void endRound(boolean won) {
            // The winner's side gains getWinningPoints of the loser's round score, with closeMy as
            // the second argument when this player lost and as the third when it won, -1 in the
            // other place.
            points[won ? 0 : 1] += GameLogic.getWinningPoints(won ? your : my, won ? -1 : closeMy, won ? closeMy : -1);
            manager.actionDone("end round", true);
        }

        void trick(Card lead, Card answer, boolean iLed) {
            // Within one suit the lower rank number wins; across suits the answer wins only with a
            // trump.
            boolean answerWins = lead.getSuit() == answer.getSuit() ? answer.getRank() < lead.getRank()
                    : answer.getSuit() == trump.getSuit();
            // The winner leads next: leader is true when exactly one of iLed and answerWins holds,
            // for example a winning answer to this player's own lead hands the lead over.
            leader = iLed != answerWins;
            if (leader) {
                my += lead.getScore() + answer.getScore();
            } else {
                your += lead.getScore() + answer.getScore();
            }
            myLead = yourLead = null;
            // The round ends at 66 points or with an empty hand; without 66 on either side this
            // player is the winner when it closed or took the last trick.
            if (my >= 66 || your >= 66 || hand.isEmpty()) {
                endRound(my >= 66 || your < 66 && (closeMy >= 0 || leader));
            } else {
                // After the acknowledgement only a closed-talon leader leads at once; with an open
                // talon the lead waits for giveStackCards.
                manager.actionDone("stack done", false);
                if (closed && leader) {
                    lead();
                }
            }
        }
    }
}
