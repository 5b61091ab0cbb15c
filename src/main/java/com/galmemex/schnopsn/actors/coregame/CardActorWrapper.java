/*
 * Holds one CardActor reference that can be swapped through the setter, so code sharing this
 * holder sees whichever actor is currently stored.
 */
package com.galmemex.schnopsn.actors.coregame;

public class CardActorWrapper {

    private CardActor cardActor;

    public CardActorWrapper(CardActor cardActor) {
        this.cardActor = cardActor;
    }

    public CardActor getCardActor() {
        return cardActor;
    }

    public void setCardActor(CardActor cardActor) {
        this.cardActor = cardActor;
    }

}
