/*
 * Checks Card's two-character strings, scores and marriage partner, and Hand's JSON round trip and
 * copy, over every one of the 20 cards of 5 ranks and 4 suits.
 */
package com.galmemex.schnopsn.data;

import com.galmemex.schnopsn.json.JSONArray;

import org.junit.Test;

import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class CardTest {

    @Test
    public void everyCardStringRoundTrips() {
        Set<String> strings = new HashSet<>();
        int points = 0;
        // Each card's string must read back to the same rank and suit through both the constructor
        // and cardfromShortcode; the 20 strings must differ and the scores must add up to 120.
        for (int suit = 0; suit < 4; suit++) {
            for (int rank = 0; rank < 5; rank++) {
                Card card = new Card(rank, suit);
                String s = card.getCardString();
                assertEquals(2, s.length());
                assertEquals(s, card.toString());
                for (Card back : new Card[]{new Card(s), Card.cardfromShortcode(s)}) {
                    assertEquals(rank, back.getRank());
                    assertEquals(suit, back.getSuit());
                }
                strings.add(s);
                points += card.getScore();
            }
        }
        assertEquals(20, strings.size());
        assertEquals(120, points);
    }

    @Test
    public void badCardStringsAreRejected() {
        // Covers empty, too short, unknown rank, unknown suit and too long; any RuntimeException
        // counts as a rejection.
        for (String bad : new String[]{"", "A", "XH", "AX", "AHS"}) {
            try {
                new Card(bad);
                fail(bad);
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void marriagePartnerIsKingOrQueenOfTheSameSuit() {
        // Ranks 2 and 3 are each other's partner within a suit; rank 0 has none.
        assertEquals(new Card(3, 2), new Card(2, 2).getBonusCard());
        assertEquals(new Card(2, 1), new Card(3, 1).getBonusCard());
        assertNull(new Card(0, 1).getBonusCard());
    }

    @Test
    public void handJsonRoundTripsAndCopiesAreDeep() {
        Hand hand = Hand.parseHand(new JSONArray("[\"AH\",\"QS\",\"JC\"]"));
        assertEquals("[\"AH\",\"QS\",\"JC\"]", hand.getHandJson().toString());
        Hand copy = new Hand(hand);
        // The third card JC has rank 4; changing it on the original must leave the copy at 4, and
        // contains relies on cards being equal by value.
        hand.getCards().get(2).setRank(0);
        assertEquals(4, copy.getCards().get(2).getRank());
        assertTrue(copy.getCards().contains(new Card("QS")));
    }
}
