package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

/**
 * The talon with the open trump card under it. Once the trump card is taken, the trump suit stays
 * shown as a symbol. A click on the open talon asks for a close (wasClicked).
 */
public class StackActor extends SchnopsnActor {

    private static final float TALON_X = 120;
    private final LinkedList<CardActor> talon = new LinkedList<>();
    private final Image symbol;
    private CardActor trump;
    private int trumpSuit;
    private boolean closed;

    public StackActor(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(CardActor.W + TALON_X, CardActor.H);
        symbol = new Image();
        symbol.setSize(120, 120);
        symbol.setPosition(TALON_X / 2f, (CardActor.H - 120) / 2f);
        symbol.setVisible(false);
        addActor(symbol);
        addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!closed && !talon.isEmpty()) {
                    wasClicked();
                }
            }
        });
    }

    public void wasClicked() {
    }

    public void lastCardWasTaken() {
    }

    public void stackWasClosed() {
    }

    public void reset(CardPool cardPool) {
        reset(9, cardPool);
    }

    /** cardsOnStack face-down cards over a trump card whose value initTrump gives. */
    public void reset(int cardsOnStack, CardPool cardPool) {
        clearActions();
        talon.clear();
        setClosed(false);
        symbol.setVisible(false);
        trump = cardPool.pollCard();
        trump.setPosition(0, 0);
        addActor(trump);
        for (int i = 0; i < cardsOnStack; i++) {
            CardActor card = cardPool.pollCard();
            card.setPosition(TALON_X + i * 1.5f, i * 1.5f);
            addActor(card);
            talon.add(card);
        }
    }

    public void initTrump(Card card) {
        trump.initCard(card);
        trump.turnToFront();
        setSuit(card.getSuit());
    }

    /** Only the trump suit is left (talon and trump card are gone). */
    public void initTrumpSymbol(int suit) {
        setSuit(suit);
        talon.clear();
        trump = null;
        symbol.setVisible(true);
    }

    private void setSuit(int suit) {
        trumpSuit = suit;
        symbol.setDrawable(getAssetManager().getDrawable("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/color/" + suit));
    }

    public CardActor getTrump() {
        return trump;
    }

    public int getTrumpSuit() {
        return trumpSuit;
    }

    /** Includes the trump card. */
    public int getNumberCards() {
        return talon.size() + (trump != null ? 1 : 0);
    }

    /** The top card of the talon; the trump card is the last one. Null when nothing is left. */
    public CardActor takeCard() {
        if (!talon.isEmpty()) {
            return talon.removeLast();
        }
        if (trump == null) {
            return null;
        }
        CardActor last = trump;
        trump = null;
        symbol.setVisible(true);
        lastCardWasTaken();
        return last;
    }

    /** The jack goes under the talon as the new trump card; returns the old trump card. */
    public CardActor switchTrumpCard(CardActor jack) {
        final CardActor old = trump;
        trump = jack;
        addActorWithPos(jack);
        jack.clearActions();
        jack.addAction(Actions.sequence(Actions.moveTo(0, 0, Globals.DT * 0.5f, Interpolation.fade), new RunAction() {
            @Override
            public void run() {
                trump.setZIndex(1);
            }
        }));
        return old;
    }

    /** The trump card is turned down onto the talon; stackWasClosed follows. */
    public void close() {
        closed = true;
        trump.clearActions();
        trump.toFront();
        trump.turnToBack();
        trump.addAction(Actions.sequence(Actions.moveTo(TALON_X + talon.size() * 1.5f, talon.size() * 1.5f, Globals.DT * 0.5f, Interpolation.fade),
                new RunAction() {
                    @Override
                    public void run() {
                        stackWasClosed();
                    }
                }));
    }

    public void syncClose() {
        closed = true;
        trump.turnToBack();
        trump.toFront();
        trump.setPosition(TALON_X + talon.size() * 1.5f, talon.size() * 1.5f);
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
        symbol.setColor(closed ? Color.GRAY : Color.WHITE);
    }
}
