package com.galmemex.schnopsn.data;

/**
 * One of the 20 Schnapsen cards. Rank 0..4 is Ace, Ten, King, Queen, Jack (a lower rank beats a
 * higher one of the same suit; King and Queen make the 20/40 pair); suit 0..3 is Hearts, Diamonds,
 * Spades, Clubs.
 * <p>
 * The one card string, used by getCardString(), toString(), Card(String) and cardfromShortcode()
 * alike (server messages, saved game states and replay histories), is two characters: the rank
 * letter (A, T, K, Q, J) followed by the suit letter (H, D, S, C). Example: "QS" is the Queen of
 * Spades, "TH" the Ten of Hearts.
 */
public class Card {

    private static final String RANKS = "ATKQJ";
    private static final String SUITS = "HDSC";
    private static final int[] SCORES = {11, 10, 4, 3, 2};

    private int rank;
    private final int suit;
    private int side;

    public Card(int rank, int suit) {
        this.rank = rank;
        this.suit = suit;
    }

    /** A copy; a null card (the card of a close move) gives a card of rank and suit -1. */
    public Card(Card other) {
        this(other == null ? -1 : other.rank, other == null ? -1 : other.suit);
        side = other == null ? 0 : other.side;
    }

    public Card(String cardString) {
        this(RANKS.indexOf(cardString.charAt(0)), SUITS.indexOf(cardString.charAt(1)));
        if (cardString.length() != 2 || rank < 0 || suit < 0) {
            throw new IllegalArgumentException("Not a card: " + cardString);
        }
    }

    public static Card cardfromShortcode(String shortcode) {
        return new Card(shortcode);
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getSuit() {
        return suit;
    }

    public int getSide() {
        return side;
    }

    public void setSide(int side) {
        this.side = side;
    }

    /** The trick value: 11, 10, 4, 3, 2 for Ace to Jack. */
    public int getScore() {
        return SCORES[rank];
    }

    /** The other card of the 20/40 pair (King and Queen of the same suit), else null. */
    public Card getBonusCard() {
        return rank == 2 || rank == 3 ? new Card(5 - rank, suit) : null;
    }

    public boolean isEqualValue(Card other) {
        return rank == other.rank && suit == other.suit;
    }

    public String getCardString() {
        return "" + RANKS.charAt(rank) + SUITS.charAt(suit);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Card && isEqualValue((Card) o);
    }

    @Override
    public int hashCode() {
        return rank * 4 + suit;
    }

    @Override
    public String toString() {
        return getCardString();
    }
}
