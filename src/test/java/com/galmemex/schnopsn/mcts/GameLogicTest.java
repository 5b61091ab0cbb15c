/*
 * Builds GameLogic positions from space-separated card strings, plays moves as Transitions, and
 * checks trick winners, points, legal answers, marriages, the trump-jack exchange, closing, round
 * ends and round scores. Further tests check that a copy and a saved and restored state give the
 * same scores and next starter, and that the AI picks one of the possible moves in several phases.
 * The helpers call resetGame and then fix hands, stack, trump and turn, so each position is set by
 * hand rather than dealt.
 */
package com.galmemex.schnopsn.mcts;

import static com.galmemex.schnopsn.mcts.GameLogic.BONUS;
import static com.galmemex.schnopsn.mcts.GameLogic.CLOSE;
import static com.galmemex.schnopsn.mcts.GameLogic.ME;
import static com.galmemex.schnopsn.mcts.GameLogic.NONE;
import static com.galmemex.schnopsn.mcts.GameLogic.PLAY_CARD;
import static com.galmemex.schnopsn.mcts.GameLogic.SWITCH;
import static com.galmemex.schnopsn.mcts.GameLogic.YOU;
import static com.galmemex.schnopsn.mcts.GameLogic.getWinningPoints;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;

import org.junit.Test;

import java.util.LinkedList;
import java.util.stream.Collectors;

/** The rules of mcts.GameLogic the training game and the computer rest on; trump is hearts throughout. */
public class GameLogicTest {

    /**
     * Empty tokens are skipped, so "" gives an empty list, as used for an empty stack.
     */
    static LinkedList<Card> cards(String list) {
        LinkedList<Card> cards = new LinkedList<>();
        for (String card : list.split(" ")) {
            if (!card.isEmpty()) {
                cards.add(new Card(card));
            }
        }
        return cards;
    }

    static GameLogic logic(String my, String your, String stack, String trump, int turn) {
        // resetGame runs first, and the setters then replace hands, stack, trump and turn.
        GameLogic logic = new GameLogic();
        logic.resetGame();
        logic.setMyHand(cards(my));
        logic.setYourHand(cards(your));
        logic.setStack(cards(stack));
        logic.setTrump(new Card(trump));
        logic.setTurnPlayerKey(turn);
        return logic;
    }

    static void play(GameLogic logic, int moveKey, String card) {
        // A null card is used for CLOSE, which names no card.
        logic.playMove(new Transition(card == null ? null : new Card(card), moveKey, 0));
    }

    /** ME leads, YOU answers; returns the trick's winner, who leads next. */
    static int trick(String lead, String answer) {
        // QD and JD keep both hands non-empty after the trick and the three stack cards keep the
        // talon open, so NONE confirms the round goes on.
        GameLogic logic = logic(lead + " QD", answer + " JD", "AD TD KD", "QH", ME);
        play(logic, PLAY_CARD, lead);
        play(logic, PLAY_CARD, answer);
        assertEquals(NONE, logic.getWinTeamKey());
        return logic.getTurnPlayerKey();
    }

    static String allowed(GameLogic logic, int playerKey) {
        StringBuilder allowed = new StringBuilder();
        for (Card card : logic.getHand(playerKey)) {
            if (logic.isCardAllowed(card, playerKey)) {
                allowed.append(card).append(' ');
            }
        }
        return allowed.toString().trim();
    }

    @Test
    public void trickGoesToTheHigherCardOfTheLedSuitOrToTheTrump() {
        // Worked cases: TS beats KS, AS beats KS, the trump JH beats AS, AC off the led suit
        // loses, TH beats KH, and the trump KH beats AS.
        assertEquals(ME, trick("TS", "KS"));
        assertEquals(YOU, trick("KS", "AS"));
        assertEquals(YOU, trick("AS", "JH"));
        assertEquals(ME, trick("KS", "AC"));
        assertEquals(ME, trick("TH", "KH"));
        assertEquals(ME, trick("KH", "AS"));

        GameLogic logic = logic("TS QD", "KS JD", "AD TD KD", "QH", ME);
        play(logic, PLAY_CARD, "TS");
        play(logic, PLAY_CARD, "KS");
        // 14 is the ten's 10 plus the king's 4.
        assertEquals(14, logic.getMyScore());
        // Each player draws after the trick: the stack goes from 3 to 1 and the hand back to 2.
        assertEquals(2, logic.getMyCardList().size());
        assertEquals(1, logic.getStack().size());
    }

    @Test
    public void afterClosingTheAnswerMustBeatFollowOrTrump() {
        GameLogic logic = logic("KS AD", "AS QS TH JC", "TD KD", "QH", ME);
        play(logic, PLAY_CARD, "KS");
        // With the talon open any card may answer.
        assertEquals("AS QS TH JC", allowed(logic, YOU));

        logic = logic("KS AD", "AS QS TH JC", "TD KD", "QH", ME);
        play(logic, CLOSE, null);
        assertFalse(logic.isCloseAllowed());
        play(logic, PLAY_CARD, "KS");
        // After a close the answer must take the trick in the led suit (AS); without that it must
        // follow suit (QS), else trump (TH), else anything (JC); removeFirst takes the cards off
        // in that order.
        assertEquals("AS", allowed(logic, YOU));
        logic.getHand(YOU).removeFirst();
        assertEquals("QS", allowed(logic, YOU));
        logic.getHand(YOU).removeFirst();
        assertEquals("TH", allowed(logic, YOU));
        logic.getHand(YOU).removeFirst();
        assertEquals("JC", allowed(logic, YOU));

        Hand hand = new Hand();
        hand.setCards(cards("AS QS TH JC"));
        // The static form gives AS for one set of arguments and TH for the other.
        assertEquals("[AS]", GameLogic.getAllowedCards(hand, 2, 2, 0).toString());
        assertEquals("[TH]", GameLogic.getAllowedCards(hand, 1, 2, 0).toString());
    }

    @Test
    public void marriageCountsAtOnceAndEndsTheRoundAt66() {
        GameLogic logic = logic("KS QS KH QH AD", "AS TS JS AC TC", "TD KD", "JH", ME);
        // QS counts because its partner KS is in the same hand; AD has no partner.
        assertTrue(logic.isBonusCard(new Card("QS"), ME));
        assertFalse(logic.isBonusCard(new Card("AD"), ME));
        play(logic, BONUS, "KS");
        // A marriage in a suit that is not trump counts 20, and the king is led, so the turn
        // passes.
        assertEquals(20, logic.getMyScore());
        assertEquals(YOU, logic.getTurnPlayerKey());
        assertFalse(logic.isBonusCard(new Card("KH"), ME));

        logic = logic("KS QS KH QH AD", "AS TS JS AC TC", "TD KD", "JH", ME);
        // 30 plus 40 for the trump marriage gives 70, which ends the round at once with ME still
        // to move.
        logic.setMyScore(30);
        play(logic, BONUS, "QH");
        assertEquals(70, logic.getMyScore());
        assertEquals(ME, logic.getWinTeamKey());
        assertEquals(ME, logic.getTurnPlayerKey());
        assertEquals("KH", logic.getSecondBonusCard(new Card("QH"), ME).toString());
    }

    @Test
    public void trumpJackIsExchangedByTheLeaderWhileTheTalonIsOpen() {
        GameLogic logic = logic("JH AS", "KS QS", "AD TD", "TH", ME);
        assertTrue(logic.isSwitchCard(new Card("JH")));
        assertFalse(logic.isSwitchCard(new Card("AS")));
        play(logic, SWITCH, "JH");
        // TH takes the jack's place in the hand, and the jack becomes the trump card.
        assertEquals("[TH, AS]", logic.getMyCardList().toString());
        assertEquals("JH", logic.getTrump().toString());
        assertEquals(ME, logic.getTurnPlayerKey());

        logic = logic("JH AS", "KS QS", "AD TD", "TH", ME);
        play(logic, CLOSE, null);
        assertFalse(logic.isSwitchCard(new Card("JH")));
        // Only the leader may exchange: after a close, or when answering a lead, the jack no
        // longer counts.
        logic = logic("JH AS", "KS QS", "AD TD", "TH", YOU);
        play(logic, PLAY_CARD, "KS");
        assertFalse(logic.isSwitchCard(new Card("JH")));
    }

    @Test
    public void roundEndsAt66OrWithTheLastTrick() {
        GameLogic logic = logic("AS QD", "KS JD", "AD TD", "QH", ME);
        // 55 plus 11 for AS and 4 for KS gives 70.
        logic.setMyScore(55);
        play(logic, PLAY_CARD, "AS");
        play(logic, PLAY_CARD, "KS");
        assertEquals(ME, logic.getWinTeamKey());

        // With no talon left, the last trick decides the round: the AS answer wins it even with
        // both scores at 0.
        logic = logic("KS", "AS", "", "QH", ME);
        logic.setStackEmpty(true);
        play(logic, PLAY_CARD, "KS");
        play(logic, PLAY_CARD, "AS");
        assertEquals(YOU, logic.getWinTeamKey());

        // the closer takes the last trick but misses 66
        logic = logic("AS", "KS", "AD TD", "QH", ME);
        play(logic, CLOSE, null);
        play(logic, PLAY_CARD, "AS");
        play(logic, PLAY_CARD, "KS");
        assertEquals(YOU, logic.getWinTeamKey());
    }

    @Test
    public void roundScoresThreeTwoOrOne() {
        // With no close, a loser at 0 gives 3, up to 32 gives 2, and 33 or more gives 1.
        assertEquals(3, getWinningPoints(0, -1, -1));
        assertEquals(2, getWinningPoints(32, -1, -1));
        assertEquals(1, getWinningPoints(33, -1, -1));
        // the closer won: the loser's points at the close count
        assertEquals(3, getWinningPoints(50, 0, -1));
        assertEquals(2, getWinningPoints(50, 20, -1));
        assertEquals(1, getWinningPoints(50, 40, -1));
        // the close failed: 3 if the winner had no point at the close, else 2
        assertEquals(3, getWinningPoints(70, -1, 0));
        assertEquals(2, getWinningPoints(70, -1, 40));

        GameLogic logic = logic("AS QD", "KS JD", "AD TD", "QH", ME);
        logic.setMyScore(55);
        logic.setYourScore(20);
        play(logic, PLAY_CARD, "AS");
        play(logic, PLAY_CARD, "KS");
        // ME ends on 70 against 20, which by the rule above gives 2; the loser scores 0.
        assertEquals(2, logic.getRoundScore(ME));
        assertEquals(0, logic.getRoundScore(YOU));
    }

    /** The computer's copies (AI nodes) scored a won close as 3 whatever the loser had. */
    @Test
    public void copyKeepsTheCloseScores() {
        // ME closes with 55 against 40, wins AS and KS for 70; the loser had 40 at the close, so
        // the result is 1 on the original and on the copy.
        GameLogic logic = logic("AS QD", "KS JD", "AD TD", "QH", ME);
        logic.setMyScore(55);
        logic.setYourScore(40);
        play(logic, CLOSE, null);
        play(logic, PLAY_CARD, "AS");
        play(logic, PLAY_CARD, "KS");
        assertEquals(ME, logic.getWinTeamKey());
        assertEquals(1, logic.getRoundScore(ME));
        assertEquals(1, logic.copyGameLogic().getRoundScore(ME));
    }

    /** A failed close gave the winner 3/2/1 on the closer's points instead of 3/2 on his own. */
    @Test
    public void failedCloseScoresLikeTheRealRule() {
        // YOU closes at 40 and leads KS, ME wins with AS and ends the round; ME had 20 at the
        // close, so the expected value is 2.
        GameLogic logic = logic("AS", "KS", "AD TD", "QH", YOU);
        logic.setMyScore(20);
        logic.setYourScore(40);
        play(logic, CLOSE, null);
        play(logic, PLAY_CARD, "KS");
        play(logic, PLAY_CARD, "AS");
        assertEquals(ME, logic.getWinTeamKey());
        assertEquals(getWinningPoints(logic.getYourScore(), -1, 20), logic.getRoundScore(ME));
    }

    /** A restored game lost the starter and the close scores. */
    @Test
    public void savedStateRestoresTheSamePosition() {
        GameLogic logic = new GameLogic();
        logic.resetGame();
        logic.setYourScore(12);
        play(logic, CLOSE, null);
        // After the close one random move is played, and it is then YOU's turn; the state goes
        // through its JSON text and must write back the same.
        logic.playRandomMove();
        assertEquals(YOU, logic.getTurnPlayerKey());
        GameLogic restored = new GameLogic();
        restored.syncGameState(new JSONObject(logic.getGameState().toString()));
        assertEquals(logic.getGameState().toString(), restored.getGameState().toString());

        // Both sides are forced to 70; equal round scores show the close data survived, and equal
        // starters after reset show the starter did too.
        logic.setMyScore(70);
        restored.setMyScore(70);
        logic.checkEndGame();
        restored.checkEndGame();
        assertEquals(logic.getRoundScore(ME), restored.getRoundScore(ME));
        logic.resetGame();
        restored.resetGame();
        assertEquals(logic.getTurnPlayerKey(), restored.getTurnPlayerKey());
    }

    @Test
    public void computerPlaysALegalMoveInEveryPhase() {
        // A small iteration count keeps each search short.
        Globals.AI_ITERATIONS = 30;
        GameLogic dealt = new GameLogic();
        // The turn is set before resetGame, so this position is dealt fresh from that starter.
        dealt.setTurnPlayerKey(ME);
        dealt.resetGame();
        GameLogic answer = logic("KS AD QD TC JC", "AS QS TH JS KC", "TD KD JD", "QH", ME);
        play(answer, PLAY_CARD, "KS");
        GameLogic closed = logic("KS AD QD TC JC", "AS QS TH JS KC", "TD KD JD", "QH", ME);
        play(closed, CLOSE, null);
        play(closed, PLAY_CARD, "KS");
        GameLogic lead = logic("KS AD QD TC JC", "JH KC QC TS AS", "TD KD JD", "QH", YOU);
        GameLogic talonEmpty = logic("KS AD", "JH KC", "", "QH", YOU);
        talonEmpty.setStackEmpty(true);
        // Covers a fresh deal, an answer with the talon open, an answer after a close, a lead
        // holding the trump jack, and play with an empty talon.
        for (GameLogic logic : new GameLogic[]{dealt, answer, closed, lead, talonEmpty}) {
            AI ai = AI.getInstance();
            ai.rest(logic);
            ai.run();
            Transition transition = ai.getBestTransition();
            assertNotNull(transition);
            // Moves are compared by their toString, since the chosen Transition is a separate
            // object from those in the list.
            assertTrue(logic.getAllPossibleMoves(YOU).stream().map(Transition::toString).collect(Collectors.toList())
                    .contains(transition.toString()));
        }
    }
}
