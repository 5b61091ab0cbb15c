/*
 * Recycles card actors for a table: all holds every actor created, and free holds those not handed
 * out. pollCard takes a free actor or creates one, resetAllCards makes every actor free again, and
 * updateCardBacks stores the back so that actors created later get it too.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.galmemex.schnopsn.GameDelegate;

import java.util.LinkedList;

/**
 * The card actors of a table. pollCard hands out a fresh face-down card (making one when all are
 * in use); resetAllCards takes every card back.
 */
public class CardPool {

    private final GameDelegate gameDelegate;
    private final LinkedList<CardActor> all = new LinkedList<>();
    private final LinkedList<CardActor> free = new LinkedList<>();
    private TextureRegionDrawable back;

    public CardPool(GameDelegate gameDelegate, int initial) {
        this.gameDelegate = gameDelegate;
        for (int i = 0; i < initial; i++) {
            free.add(create());
        }
    }

    private CardActor create() {
        CardActor card = new CardActor(gameDelegate);
        if (back != null) card.setBack(back);
        all.add(card);
        return card;
    }

    public CardActor pollCard() {
        // recycle runs on both branches, so a new actor and a reused one leave in the same state.
        CardActor card = free.isEmpty() ? create() : free.poll();
        card.recycle();
        return card;
    }

    public void resetAllCards() {
        free.clear();
        for (CardActor card : all) {
            card.recycle();
            free.add(card);
        }
    }

    public int numCards() {
        return all.size();
    }

    public int numBlockCards() {
        // Actors in use: for example, 20 created with 6 free gives 14.
        return all.size() - free.size();
    }

    public void updateCardBacks(TextureRegionDrawable back) {
        this.back = back;
        for (CardActor card : all) {
            card.setBack(back);
        }
    }
}
