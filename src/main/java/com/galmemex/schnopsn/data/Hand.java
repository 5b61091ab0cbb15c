package com.galmemex.schnopsn.data;

import com.galmemex.schnopsn.json.JSONArray;

import java.util.LinkedList;

/**
 * The cards of one player. Its JSON form is an array of card strings (see Card).
 */
public class Hand {

    private LinkedList<Card> cards = new LinkedList<>();

    public Hand() {
    }

    /** A deep copy, so the copy's cards do not change with the original's. */
    public Hand(Hand other) {
        for (Card card : other.cards) {
            cards.add(new Card(card));
        }
    }

    public Hand(JSONArray cardStrings) {
        for (int i = 0; i < cardStrings.length(); i++) {
            cards.add(new Card(cardStrings.getString(i)));
        }
    }

    public static Hand parseHand(JSONArray cardStrings) {
        return new Hand(cardStrings);
    }

    public LinkedList<Card> getCards() {
        return cards;
    }

    public void setCards(LinkedList<Card> cards) {
        this.cards = cards;
    }

    public JSONArray getHandJson() {
        JSONArray json = new JSONArray();
        for (Card card : cards) {
            json.put(card.getCardString());
        }
        return json;
    }
}
