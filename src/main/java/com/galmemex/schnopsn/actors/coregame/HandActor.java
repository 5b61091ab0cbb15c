package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.data.Hand;
import com.galmemex.schnopsn.mcts.GameLogic;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnLog;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A player's cards in a row, sorted by suit and rank where known. The own hand shows its faces;
 * the opponent's hand shows backs unless its cards are given (replay) or shown. It takes touches
 * only once the game enables it.
 */
public class HandActor extends SchnopsnActor {

    private static final float STEP = 200;
    private final CardPool cardPool;
    private final CardListener cardListener;
    private final LinkedList<CardActor> cards = new LinkedList<>();
    private boolean open;
    private CardActor switchCard;

    public HandActor(GameDelegate gameDelegate, boolean isMine, CardPool cardPool, CardListener cardListener) {
        super(gameDelegate);
        this.cardPool = cardPool;
        this.cardListener = cardListener;
        this.open = isMine;
        setSize(STEP * 5 + CardActor.W, CardActor.H);
        setTouchable(Touchable.disabled);
    }

    private static int order(CardActor card) {
        return card.getCard() == null ? 100 : card.getCard().getSuit() * 10 + card.getCard().getRank();
    }

    private void add(CardActor card) {
        addActorWithPos(card);
        card.cardListener = cardListener;
        int i = 0;
        while (i < cards.size() && order(cards.get(i)) <= order(card)) i++;
        cards.add(i, card);
    }

    /** Gives every card its place in the row (and the matching drawing order). */
    private void place(boolean animate) {
        float x = 0;
        for (CardActor card : cards) {
            card.setCardPos(x, 0);
            if (animate) {
                card.moveToCardPos();
            } else {
                card.clearActions();
                card.setPosition(x, 0);
            }
            card.toFront();
            x += STEP;
        }
    }

    private void after(float delay, Runnable runnable) {
        addAction(Actions.sequence(Actions.delay(delay), new RunAction() {
            @Override
            public void run() {
                runnable.run();
            }
        }));
    }

    /** n face-down cards without value. */
    public void reset(int n) {
        cards.clear();
        switchCard = null;
        for (int i = 0; i < n; i++) {
            CardActor card = cardPool.pollCard();
            card.cardListener = cardListener;
            addActor(card);
            cards.add(card);
        }
        place(false);
    }

    /** Deals the cards: they fly in one after the other and turn up; then cardsWereInit. */
    public void initHandCards(Hand hand) {
        open = true;
        setValues(hand);
        for (int i = 0; i < cards.size(); i++) {
            final CardActor card = cards.get(i);
            card.getColor().a = 0;
            card.moveBy(0, CardActor.H / 2f);
            card.addAction(Actions.sequence(Actions.delay(i * 0.08f),
                    Actions.parallel(Actions.moveBy(0, -CardActor.H / 2f, 0.25f), Actions.fadeIn(0.25f)),
                    new RunAction() {
                        @Override
                        public void run() {
                            card.turnToFront();
                        }
                    }));
        }
        after(cards.size() * 0.08f + 0.5f, cardListener::cardsWereInit);
    }

    private void setValues(Hand hand) {
        Iterator<Card> values = hand.getCards().iterator();
        for (CardActor card : cards) {
            card.initCard(values.hasNext() ? values.next() : null);
        }
        cards.sort((a, b) -> order(a) - order(b));
        place(false);
    }

    /** The cards of a restored game, open at once. */
    public void syncInitHandCards(Hand hand) {
        reset(hand.getCards().size());
        setValues(hand);
        for (CardActor card : cards) card.turnToFront();
    }

    public void syncInitHand(int n) {
        reset(n);
    }

    public void rearrangeCards(boolean animate) {
        place(animate);
    }

    /** A card drawn from the talon; wasDealt once it is in place. */
    public void addMyCard(CardActor card, boolean turn) {
        add(card);
        if (turn) card.turnToFront();
        place(true);
        after(Globals.DT * 0.4f + 0.05f, cardListener::wasDealt);
    }

    public void addYourCard(CardActor card) {
        add(card);
        if (open) card.turnToFront();
        place(true);
    }

    /** The old trump card after a trump exchange; cardWasSwitched once it is in place. */
    public void addTrumpCard(CardActor card, boolean faceUp, boolean isReplay) {
        add(card);
        if (faceUp || isReplay) card.turnToFront(); else card.turnToBack();
        place(true);
        after(Globals.DT * 0.5f, cardListener::cardWasSwitched);
    }

    /** The card leaves the hand (it stays where it is drawn until its new place takes it). */
    public void removeCard(CardActor card) {
        cards.remove(card);
        card.cardListener = null;
        if (switchCard == card) switchCard = null;
    }

    public Hand getHand() {
        return getHandWithoutCard(null);
    }

    public Hand getHandWithoutCard(CardActor exclude) {
        Hand hand = new Hand();
        for (CardActor card : cards) {
            if (card != exclude && card.getCard() != null) hand.getCards().add(card.getCard());
        }
        return hand;
    }

    public CardActor getCard(Card value) {
        int i = getCardIndex(value);
        return i < 0 ? null : cards.get(i);
    }

    public int getCardIndex(Card value) {
        for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).getCard() != null && cards.get(i).getCard().isEqualValue(value)) return i;
        }
        return -1;
    }

    public int getNumCard(CardActor exclude) {
        return cards.size() - (cards.contains(exclude) ? 1 : 0);
    }

    public boolean hasBonusCard() {
        for (CardActor card : cards) {
            Card bonus = card.getCard() == null ? null : card.getCard().getBonusCard();
            if (bonus != null && getCard(bonus) != null) return true;
        }
        return false;
    }

    public boolean isEnd() {
        return cards.isEmpty();
    }

    /** The actor holding this card: the known one, else one not known. */
    private CardActor find(Card value, CardActor exclude) {
        CardActor known = getCard(value);
        if (known != null && known != exclude) return known;
        for (CardActor card : cards) {
            if (card.getCard() == null && card != exclude) return card;
        }
        for (CardActor card : cards) {
            if (card != exclude) return card;
        }
        return null;
    }

    /**
     * Plays the given card (and shows its 20/40 partner) onto the table at the stage point; an
     * answer to the other side's lead lies a bit beside it.
     */
    public void playYourCard(Card card, Card meldCard, Vector2 pos, boolean wasMyTrick, boolean isReplay) {
        CardActor actor = find(card, null);
        actor.initCard(card);
        actor.turnToFront();
        if (meldCard != null) {
            CardActor partner = find(meldCard, actor);
            partner.initCard(meldCard);
            actor.initMeldCard(partner, true);
        }
        Vector2 target = new Vector2(pos);
        if (wasMyTrick && !isReplay) target.add(CardActor.W * 0.6f, -40);
        actor.moveCardToPos(target);
    }

    public void syncPlayCard(CardActor card, Vector2 pos) {
        Vector2 local = stageToLocalCoordinates(new Vector2(pos));
        card.clearActions();
        card.setPosition(local.x - CardActor.W / 2f, local.y - CardActor.H / 2f);
        card.turnToFront();
        card.toFront();
    }

    /** The countdown ran out: a card the rules allow goes onto the table. */
    public void playRandomCard(Vector2 pos) {
        LinkedList<CardActor> allowed = new LinkedList<>();
        for (CardActor card : cards) {
            if (card.getTouchable() == Touchable.enabled) allowed.add(card);
        }
        if (allowed.isEmpty()) allowed.addAll(cards);
        CardActor card = allowed.get((int) (Math.random() * allowed.size()));
        CardActor.lastTouchActor = card;
        card.moveCardToPos(pos, false);
    }

    public void blockAll() {
        for (CardActor card : cards) card.setBlocked(true);
    }

    public void unblockAll() {
        for (CardActor card : cards) card.setBlocked(false);
    }

    /** Under the duty to follow only the cards GameLogic allows against the led card stay playable. */
    public void blockSuit(int playSuit, int playRank, int trumpSuit) {
        LinkedList<Card> allowed = GameLogic.getAllowedCards(getHand(), playSuit, playRank, trumpSuit);
        for (CardActor card : cards) card.setBlocked(!allowed.contains(card.getCard()));
    }

    /** A played king or queen takes its partner along as a 20/40. */
    public void checkMeld(CardActor card, boolean animate) {
        Card bonus = card.getCard().getBonusCard();
        CardActor partner = bonus == null ? null : getCard(bonus);
        if (!card.hasMeldCard() && partner != null) {
            card.initMeldCard(partner, animate);
        }
    }

    public void moveBackMeldCard(CardActor card) {
        CardActor partner = card.getMeldCard();
        if (partner != null) {
            partner.moveToCardPos();
            if (!open) partner.turnToBack();
            card.clearMeldCard();
        }
    }

    public void enableSwitch(CardActor card, boolean highlight) {
        disableSwitch();
        switchCard = card;
        card.setHighlight(highlight);
    }

    public void disableSwitch() {
        if (switchCard != null) switchCard.setHighlight(false);
        switchCard = null;
    }

    public boolean isSwitch() {
        return switchCard != null;
    }

    /** The opponent's trump jack for an exchange (taken out of the hand). */
    public CardActor getYourSwitchCard(int trumpSuit) {
        return getYourSwitchCardIndex(trumpSuit, cards.indexOf(find(new Card(4, trumpSuit), null)));
    }

    public CardActor getYourSwitchCardIndex(int trumpSuit, int index) {
        CardActor card = cards.get(Math.max(0, Math.min(index, cards.size() - 1)));
        removeCard(card);
        card.initCard(new Card(4, trumpSuit));
        return card;
    }

    /** Lays the given cards of this hand open in view (the played card stays on the table). */
    public void showCards(Hand hand, CardActor exclude) {
        LinkedList<Card> values = new LinkedList<>(hand.getCards());
        if (exclude != null && exclude.getCard() != null) values.remove(exclude.getCard());
        for (CardActor card : cards) {
            if (card == exclude || values.isEmpty()) continue;
            card.initCard(values.poll());
            card.turnToFront();
            card.clearActions();
            card.addAction(Actions.moveTo(card.getX(), -CardActor.H * 0.75f, Globals.DT * 0.4f));
        }
    }

    public void hideCards(CardActor exclude) {
        for (CardActor card : cards) {
            if (card != exclude) {
                if (!open) card.turnToBack();
                card.moveToCardPos();
            }
        }
        after(Globals.DT * 0.4f, cardListener::cardsWereHidden);
    }

    public void clearAllCardActions() {
        for (CardActor card : cards) card.clearActions();
    }

    public void printHand() {
        SchnopsnLog.v("hand " + getHand().getHandJson() + " of " + cards.size() + " cards");
    }
}
