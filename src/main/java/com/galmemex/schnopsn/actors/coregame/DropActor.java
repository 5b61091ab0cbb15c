package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.utility.Globals;

/**
 * The middle of the table where a trick is played. The played cards stay here for a moment,
 * then dropCardsFinish hands them on to the winner's pile.
 */
public abstract class DropActor extends SchnopsnActor {

    public DropActor() {
        super(null);
        setTouchable(Touchable.disabled);
    }

    public abstract void dropCardsFinish(CardActor myCard, CardActor yourCard);

    /** Centre of the first (leading) or the second card of a trick, in local coordinates. */
    public Vector2 getCardPos(boolean first) {
        return new Vector2(getWidthH() + (first ? -CardActor.W * 0.55f : CardActor.W * 0.55f), getHeightH() + (first ? 0 : -40));
    }

    /** The leader's card goes down first, the answer on top of it. */
    public void addCards(final CardActor myCard, final CardActor yourCard, boolean wasMyTrick) {
        addActorWithPos(wasMyTrick ? myCard : yourCard);
        addActorWithPos(wasMyTrick ? yourCard : myCard);
        addAction(Actions.sequence(Actions.delay(Globals.DT), new RunAction() {
            @Override
            public void run() {
                dropCardsFinish(myCard, yourCard);
            }
        }));
    }
}
