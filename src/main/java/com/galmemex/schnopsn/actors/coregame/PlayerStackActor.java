/*
 * Keeps a player's won cards as child actors and a running score shown in an optional label.
 * addCards animates a trick onto the pile and adds both cards' scores only after the move delay,
 * then calls done. syncAddCards places cards without touching the score, which setScore and
 * addBonus set directly. On the own pile a click toggles between showCards and hideCards.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.actors.ui.SchnopsnLabel;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.utility.Globals;

import java.util.LinkedList;

/**
 * A player's pile of won tricks with its points (tricks plus 20/40). A click on the own pile
 * lays its cards open, another click closes it.
 */
public class PlayerStackActor extends SchnopsnActor {

    private final PlayerStackListener listener;
    private final LinkedList<CardActor> cards = new LinkedList<>();
    /**
     * The label is null until initLabel runs, and updateLabel skips it until then; a score set
     * earlier appears when initLabel calls updateLabel.
     */
    private SchnopsnLabel label;
    private int score;
    private boolean shown;

    public PlayerStackActor(PlayerStackListener listener, GameDelegate gameDelegate, boolean isMine) {
        super(gameDelegate);
        this.listener = listener;
        setSize(CardActor.W, CardActor.H);
        if (isMine) {
            addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if (shown) hideCards(); else showCards();
                }
            });
        }
    }

    public void initLabel(GameDelegate gameDelegate) {
        initLabel(gameDelegate, true);
    }

    /** The points above the pile, or beside it at its bottom. */
    public void initLabel(GameDelegate gameDelegate, boolean above) {
        label = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        label.setSize(getWidth(), 60);
        label.setAlignment(above ? Align.center : Align.left);
        // Above: centred, with its bottom at the card height. Beside: left aligned, 10 units right
        // of the pile, at y 0.
        label.setPosition(above ? 0 : getWidth() + 10, above ? getHeight() : 0);
        addActor(label);
        updateLabel();
    }

    private void updateLabel() {
        if (label != null) label.setText(String.valueOf(score));
    }

    private void take(CardActor card) {
        addActorWithPos(card);
        // Won cards take no touches of their own; clicks are handled by the pile.
        card.setTouchable(Touchable.disabled);
        cards.add(card);
    }

    /** The trick flies onto the pile; its points count when it lands. */
    public void addCards(final CardActor myCard, final CardActor yourCard) {
        // A pile that is laid open is closed first, so the new cards join a face-down pile.
        if (shown) hideCards();
        for (CardActor card : new CardActor[]{myCard, yourCard}) {
            take(card);
            card.clearActions();
            card.turnToBack();
            card.addAction(Actions.moveTo(0, 0, Globals.DT * 0.5f, Interpolation.fade));
        }
        addAction(Actions.sequence(Actions.delay(Globals.DT * 0.5f), new RunAction() {
            @Override
            public void run() {
                // Both cards must have a value here. The points count only after the same
                // Globals.DT * 0.5f the fly-in takes; for example, cards worth 11 and 10 add 21.
                score += myCard.getCard().getScore() + yourCard.getCard().getScore();
                updateLabel();
                listener.done();
            }
        }));
    }

    /** A trick of a restored game: put on the pile at once (unknown cards have no value). */
    public void syncAddCards(CardActor myCard, CardActor yourCard) {
        for (CardActor card : new CardActor[]{myCard, yourCard}) {
            take(card);
            card.turnToBack();
            card.setPosition(0, 0);
        }
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
        updateLabel();
    }

    public void addBonus(int bonus) {
        setScore(score + bonus);
    }

    public LinkedList<Card> getCards() {
        LinkedList<Card> list = new LinkedList<>();
        for (CardActor card : cards) {
            if (card.getCard() != null) list.add(card.getCard());
        }
        return list;
    }

    /** The won cards in trick pairs as card strings, "" for a card not known. */
    public JSONArray geWonCards() {
        JSONArray array = new JSONArray();
        for (CardActor card : cards) {
            // Unknown cards become empty strings, so the array keeps one entry per card.
            array.put(card.getCard() == null ? "" : card.getCard().getCardString());
        }
        return array;
    }

    public void reset() {
        for (CardActor card : cards) {
            // Only cards still parented to this pile are removed, so a card already moved to
            // another parent stays where it is.
            if (card.getParent() == this) card.remove();
        }
        cards.clear();
        shown = false;
        setScore(0);
    }

    private void showCards() {
        shown = true;
        int i = 0;
        for (CardActor card : cards) {
            if (card.getCard() != null) {
                card.turnToFront();
                card.clearActions();
                // Each known card fans out left by 0.4 card widths more than the one before and
                // rises by a fifth of the card height; unknown cards stay put and do not advance
                // i, so the third known card lands at -1.2 widths.
                card.addAction(Actions.moveTo(-(++i) * CardActor.W * 0.4f, CardActor.H * 0.2f, Globals.DT * 0.3f));
            }
        }
    }

    public void hideCards() {
        shown = false;
        for (CardActor card : cards) {
            card.turnToBack();
            card.clearActions();
            card.addAction(Actions.moveTo(0, 0, Globals.DT * 0.3f));
        }
    }
}
