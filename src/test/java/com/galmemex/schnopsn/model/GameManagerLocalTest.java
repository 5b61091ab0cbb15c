/*
 * Plays training rounds through GameManagerLocal with the real GameLogic and AI, with a dynamic
 * proxy for DealerDelegate taking the screen's side. The manager calls DealerDelegate methods,
 * Table.invoke dispatches on the method name, and each step answers through the manager's
 * GameMangerDelegate, so control bounces between manager and table on the render thread. No game
 * state is kept in the table: every decision rebuilds a GameLogic from the manager's JSON state.
 * The test plays seven leads, saves the manager state into the settings, restores it in a second
 * manager and plays on until a side reaches seven bummerl points.
 */
package com.galmemex.schnopsn.model;

import static com.galmemex.schnopsn.mcts.GameLogic.BONUS;
import static com.galmemex.schnopsn.mcts.GameLogic.CLOSE;
import static com.galmemex.schnopsn.mcts.GameLogic.ME;
import static com.galmemex.schnopsn.mcts.GameLogic.NONE;
import static com.galmemex.schnopsn.mcts.GameLogic.SWITCH;
import static com.galmemex.schnopsn.mcts.GameLogic.YOU;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.HeadlessGdx;
import com.galmemex.schnopsn.actors.coregame.DealerDelegate;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.mcts.Transition;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Training games through GameManagerLocal with the real GameLogic and AI. The test plays the
 * screen's part (as GameScreenActor drives a manager) and the player's random legal moves.
 */
public class GameManagerLocalTest {

    /**
     * The headless backend must run before any manager is built, because run posts its first step
     * to Gdx.app and the moves continue on that render thread; the AI iteration count is set low
     * for the AI search used in these games.
     */
    @BeforeClass
    public static void startGdx() throws Exception {
        HeadlessGdx.start();
        Globals.AI_ITERATIONS = 30;
    }

    /** The screen's side of one manager; it stops when the given number of leads is played or the bummerl ends. */
    static class Table implements InvocationHandler {
        /**
         * The manager under test; its DealerDelegate is this table's proxy, set in the
         * constructor.
         */
        final GameManagerLocal manager;
        final GameMangerDelegate down;
        final CountDownLatch stopped = new CountDownLatch(1);
        final Random random = new Random();
        /**
         * Leads still allowed; lead post-decrements it and stops at zero, so -1 never reaches zero
         * and the table then runs until endGame.
         */
        int leads;
        /**
         * Bummerl points that the proxy reports to the manager and that roundEnd adds to.
         */
        int myPoints;
        int yourPoints;
        /**
         * Whether the player led the current trick; playCard uses it to tell an answer to the
         * player's lead from a computer lead.
         */
        boolean myLead;
        /**
         * Taken at each lead as the negation of isColorDuty, so trickDone draws from the talon
         * only while it is open.
         */
        boolean draw;
        /**
         * Manager state as JSON text right after syncGame, compared with the saved state at the
         * end of the test.
         */
        String resumed;
        /**
         * The first Throwable from any step; it also releases the latch so run can rethrow it.
         */
        Throwable failure;

        Table(boolean isRestore, int leads) {
            this.leads = leads;
            manager = new GameManagerLocal(isRestore);
            // The proxy routes every DealerDelegate call to invoke below, with this table as
            // handler.
            manager.setDealerDelegate((DealerDelegate) Proxy.newProxyInstance(DealerDelegate.class.getClassLoader(),
                    new Class<?>[]{DealerDelegate.class}, this));
            down = manager.getGameMangerDelegate();
        }

        /** Runs on the render thread, where the computer's moves arrive, until the table stops. */
        void run(Runnable start) throws InterruptedException {
            // The first step is posted so it runs on the render thread like all later callbacks;
            // run then blocks up to 60 seconds for the latch.
            Gdx.app.postRunnable(() -> invoke(null, start));
            assertTrue(stopped.await(60, TimeUnit.SECONDS));
            if (failure != null) {
                // A failure caught on the render thread is rethrown here so JUnit reports it on
                // the test thread.
                throw new AssertionError(failure);
            }
        }

        /**
         * Runs one step and turns any Throwable, including a failed assertion, into failure plus a
         * released latch; result is handed back so a proxy method can return it.
         */
        Object invoke(Object result, Runnable step) {
            try {
                step.run();
            } catch (Throwable t) {
                failure = t;
                stopped.countDown();
            }
            return result;
        }

        /**
         * A fresh GameLogic each call, synced from the manager's current JSON state, so every
         * decision sees the manager's view rather than a copy that could go stale.
         */
        GameLogic view() {
            GameLogic view = new GameLogic();
            view.syncGameState(down.getManagerGameState());
            return view;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            switch (method.getName()) {
                case "initRound":
                    return invoke(null, () -> {
                        // initRound's third argument says whether the player starts; it must agree
                        // with the synced turn key.
                        assertEquals(view().getTurnPlayerKey() == ME, args[2]);
                        lead();
                    });
                case "syncGame":
                    return invoke(null, () -> {
                        // The saved settings wrap the manager state under "localGameManager", as
                        // the test writes it before the restore.
                        down.syncWithGameState(((JSONObject) args[0]).getJSONObject("localGameManager"));
                        resumed = down.getManagerGameState().toString();
                        lead();
                    });
                case "playCard":
                    // After the player's lead the computer's card completes the trick; after a
                    // computer lead, a winner already set means its meld ended the round,
                    // otherwise the player must answer.
                    return invoke(null, myLead ? this::trickDone : view().getWinTeamKey() != NONE ? () -> roundEnd(YOU) : this::answer);
                case "giveStackCards":
                    return invoke(null, () -> {
                        // The card handed over must already be in the player's hand in the
                        // manager's state.
                        assertTrue(view().getMyCardList().contains((Card) args[0]));
                        lead();
                    });
                case "switchCard":
                case "closeStack":
                    // After the computer switches or closes it still holds the lead, so it is
                    // asked to lead again.
                    return invoke(null, this::computerLeads);
                case "foldMyHand":
                    return invoke(null, () -> roundEnd(YOU));
                case "endGame":
                    // Zeroing leads makes any later lead call stop at once.
                    leads = 0;
                    stopped.countDown();
                    return null;
                case "getMyBummerlScore":
                    return myPoints;
                case "getYourBummerlScore":
                    return yourPoints;
            }
            // Any other DealerDelegate call fails the test, so a new call from the manager cannot
            // pass unnoticed.
            throw new AssertionError("unexpected " + method.getName());
        }

        void lead() {
            // Post-decrement: with leads 7 the first seven calls lead and the eighth stops the
            // table.
            if (leads-- == 0) {
                stopped.countDown();
            } else if (view().getTurnPlayerKey() == ME) {
                playerLeads();
            } else {
                computerLeads();
            }
        }

        void computerLeads() {
            myLead = false;
            draw = !view().isColorDuty();
            // A null card asks the manager for the computer's move, which comes back as playCard.
            down.getYourPlayCard(null, null, false);
        }

        void playerLeads() {
            GameLogic view = view();
            draw = !view.isColorDuty();
            // About one lead in thirty folds the hand instead of playing.
            if (random.nextInt(30) == 0) {
                down.foldCards(view.getMyHand());
                return;
            }
            LinkedList<Transition> moves = view.getAllPossibleMoves(ME);
            Transition move = moves.get(random.nextInt(moves.size()));
            Card card = move.getCard();
            // Closing and switching do not use up the lead, so the player picks again from the
            // updated state.
            if (move.getMoveKey() == CLOSE) {
                down.sendCloseStack();
                playerLeads();
            } else if (move.getMoveKey() == SWITCH) {
                down.sendSwitch(card);
                playerLeads();
            } else {
                myLead = true;
                Card meld = move.getMoveKey() == BONUS ? view.getSecondBonusCard(card, ME) : null;
                // A meld ends the round when the player's score plus 40 for the trump pair or 20
                // otherwise reaches 66; for example 30 plus a trump pair gives 70, so the round is
                // scored at once.
                boolean isEnd = meld != null && view.getMyScore() + (card.getSuit() == view.getTrump().getSuit() ? 40 : 20) >= 66;
                down.getYourPlayCard(card, meld, isEnd);
                if (isEnd) {
                    roundEnd(ME);
                }
            }
        }

        void answer() {
            LinkedList<Transition> moves = view().getAllPossibleMoves(ME);
            // A random legal reply from the player's possible moves.
            down.sendMyPlayCard(moves.get(random.nextInt(moves.size())).getCard());
            trickDone();
        }

        void trickDone() {
            myLead = false;
            GameLogic view = view();
            // The winner check comes first; with an open talon getMyStackCard leads to
            // giveStackCards, which leads the next trick, otherwise the next trick is led
            // directly.
            if (view.getWinTeamKey() != NONE) {
                roundEnd(view.getWinTeamKey());
            } else if (draw) {
                down.getMyStackCard();
            } else {
                lead();
            }
        }

        /** Scores the round as the screen does and deals the next one, or ends the bummerl at 7. */
        void roundEnd(int winner) {
            GameLogic view = view();
            // getRoundScore depends on the winner, so it is set on the fresh view before scoring.
            view.setWinTeamKey(winner);
            if (winner == ME) {
                myPoints += view.getRoundScore(ME);
            } else {
                yourPoints += view.getRoundScore(YOU);
            }
            // Seven bummerl points on either side end the bummerl through sendEndGame; otherwise
            // the next round is dealt.
            if (myPoints >= 7 || yourPoints >= 7) {
                down.sendEndGame();
            } else {
                down.initRound();
            }
        }
    }

    @Test
    public void bummerlSavedHalfwayResumesAndIsPlayedToSeven() throws Exception {
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        int booked = settings.getMyScore() + settings.getAIScore();

        Table first = new Table(false, 7);
        first.run(() -> first.manager.start(true));
        JSONObject saved = first.down.getManagerGameState();
        first.manager.dispose();
        settings.setGameState(new JSONObject().put("localGameManager", saved).toString());

        // Built with isRestore and leads -1 so it plays until endGame; the bummerl points carry
        // over from the first table.
        Table second = new Table(true, -1);
        second.myPoints = first.myPoints;
        second.yourPoints = first.yourPoints;
        assertTrue(second.down.isRestore());
        second.run(() -> second.manager.start(true));
        second.manager.dispose();

        assertEquals(saved.toString(), second.resumed);
        assertFalse(second.down.isRestore());
        int winner = Math.max(second.myPoints, second.yourPoints);
        int loser = Math.min(second.myPoints, second.yourPoints);
        assertTrue(winner >= 7 && loser < 7);
        assertEquals(booked + (loser == 0 ? 2 : 1), settings.getMyScore() + settings.getAIScore());
    }
}
