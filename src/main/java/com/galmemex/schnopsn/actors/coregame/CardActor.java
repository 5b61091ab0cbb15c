/*
 * A single card drawn as an Image child that shows either the card's face or the current deck
 * back. Its input listener lets a card that has a CardListener be dragged or double-tapped, and it
 * reports drops and taps to that listener; the static movingCard field lets only one card take
 * touches at a time. Moves and flips are scene2d actions, and recycle resets every field so a pool
 * can hand the actor out again.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actions.RunAction;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

/**
 * One card on the table: its face (when the card is known and turned up) or the back. A card in
 * a hand can be dragged or double-tapped; it reports to the hand's CardListener.
 */
public class CardActor extends SchnopsnActor {

    public static final float W = 200, H = 300;
    /** The card being dragged (one at a time) and the card touched last. */
    public static CardActor movingCard;
    public static CardActor lastTouchActor;

    private final Image image;
    private Drawable back;
    private Card card;
    private boolean front;
    private CardActor meldCard;
    private final Vector2 cardPos = new Vector2();
    CardListener cardListener;
    private float dragX, dragY;
    private long lastTap;
    private boolean doubleTapped;

    CardActor(GameDelegate gameDelegate) {
        super(gameDelegate);
        setSize(W, H);
        back = getAssetManager().getDrawable(deck() + "back");
        image = new Image(back);
        image.setSize(W, H);
        image.setOrigin(W / 2f, H / 2f);
        addActor(image);
        addListener(new InputListener() {
            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Returning false refuses the touch, so this listener gets no drag or up events
                // for it. That happens when the card has no listener (it is not in a hand) or
                // another card is being dragged.
                if (cardListener == null || (movingCard != null && movingCard != CardActor.this)) {
                    return false;
                }
                long now = System.currentTimeMillis();
                // Taps at 1000 ms and then 1300 ms differ by 300 (under 350), so they count as a
                // double tap; a second tap at 1400 ms would not. lastTap is updated on every
                // touch, so each quick tap is measured from the one before it.
                doubleTapped = SchnopsnSettingsData.getInstance().isDoubleTap() && now - lastTap < 350;
                lastTap = now;
                lastTouchActor = CardActor.this;
                // A double tap starts no drag: movingCard stays unset, and touchUp skips its drop
                // because doubleTapped is true.
                if (doubleTapped) {
                    cardListener.preDoubleTap();
                    cardListener.doubleTap(CardActor.this);
                    return true;
                }
                movingCard = CardActor.this;
                dragX = x;
                dragY = y;
                // Stops any move-back animation so the drag starts from where the card is now, and
                // draws the card above its siblings.
                clearActions();
                toFront();
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if (movingCard == CardActor.this) {
                    // x and y are relative to the card, which moves along with the pointer, so
                    // moving by the offset from the grab point keeps that point under the finger.
                    moveBy(x - dragX, y - dragY);
                    cardListener.pan(CardActor.this);
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if (!doubleTapped && movingCard == CardActor.this) {
                    CardActor.this.touchUp(true);
                }
            }
        });
    }

    private static String deck() {
        return "card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/";
    }

    /** Back to a fresh face-down card without value (the pool hands it out again). */
    void recycle() {
        // Clearing the static references stops a pooled card from still counting as dragged or
        // last touched.
        clearActions();
        remove();
        card = null;
        meldCard = null;
        cardListener = null;
        front = false;
        image.clearActions();
        image.setDrawable(back);
        image.setScaleX(1);
        setBlocked(false);
        getColor().a = 1;
        setVisible(true);
        if (movingCard == this) movingCard = null;
        if (lastTouchActor == this) lastTouchActor = null;
    }

    void setBack(Drawable back) {
        this.back = back;
        // A face-up card keeps showing its face; the new back appears at the next turnToBack.
        if (!front) image.setDrawable(back);
    }

    void setBlocked(boolean blocked) {
        setTouchable(blocked ? Touchable.disabled : Touchable.enabled);
        image.setColor(blocked ? Color.LIGHT_GRAY : Color.WHITE);
    }

    void setHighlight(boolean highlight) {
        image.setColor(highlight ? Globals.C_YELLOW : Color.WHITE);
    }

    void setCardPos(float x, float y) {
        cardPos.set(x, y);
    }

    public Card getCard() {
        return card;
    }

    /** A null card hides the face: the card shows its back from now on. */
    public void setCard(Card card) {
        this.card = card;
        if (card == null) {
            front = false;
            image.setDrawable(back);
        } else if (front) {
            // The face changes at once only while the card is face up; otherwise turnToFront shows
            // it later.
            image.setDrawable(getAssetManager().getDrawable(deck() + card.getCardString()));
        }
    }

    public void initCard(Card card) {
        // Gives the actor its own Card object built from the argument, not the caller's instance.
        setCard(card == null ? null : new Card(card));
    }

    public CardActor getMeldCard() {
        return meldCard;
    }

    public boolean hasMeldCard() {
        return meldCard != null;
    }

    /** The 20/40 partner shows itself raised over its place in the hand. */
    public void initMeldCard(CardActor partner, boolean animate) {
        meldCard = partner;
        partner.turnToFront();
        partner.clearActions();
        if (animate) {
            // The partner rises 80 units above its hand slot, so its cardPos must already be set.
            partner.addAction(Actions.moveTo(partner.cardPos.x, partner.cardPos.y + 80, Globals.DT * 0.3f));
        } else {
            partner.setPosition(partner.cardPos.x, partner.cardPos.y + 80);
        }
    }

    void clearMeldCard() {
        meldCard = null;
    }

    /** Moves the card's centre to the stage point, then reports it as moved. */
    public void moveCardToPos(Vector2 stagePos) {
        moveCardToPos(stagePos, true);
    }

    void moveCardToPos(Vector2 stagePos, final boolean isInTime) {
        // The stage point is copied because stageToLocalCoordinates changes the vector it is
        // given. The result is the card's centre, so if it maps to local (500, 400), the card's
        // corner moves to (400, 250).
        Vector2 pos = getParent().stageToLocalCoordinates(new Vector2(stagePos));
        clearActions();
        toFront();
        addAction(Actions.sequence(Actions.moveTo(pos.x - W / 2f, pos.y - H / 2f, Globals.DT * 0.5f, Interpolation.fade),
                new RunAction() {
                    @Override
                    public void run() {
                        // The report comes only after the move ends, and it is skipped if the card
                        // was recycled in the meantime (its listener is then null).
                        if (cardListener != null) cardListener.wasMoved(CardActor.this, isInTime);
                    }
                }));
    }

    /** Back to its place in the hand. */
    public void moveToCardPos() {
        clearActions();
        addAction(Actions.moveTo(cardPos.x, cardPos.y, Globals.DT * 0.4f, Interpolation.fade));
    }

    /** Ends a drag; report tells the hand where the card was let go. */
    public void touchUp(boolean report) {
        if (movingCard == this) movingCard = null;
        if (report && cardListener != null) cardListener.wasMoved(this, true);
    }

    public void turnToFront() {
        // Cards with no value and cards already face up are not flipped.
        if (card != null && !front) {
            front = true;
            flip(getAssetManager().getDrawable(deck() + card.getCardString()));
        }
    }

    public void turnToBack() {
        if (front) {
            front = false;
            flip(back);
        }
    }

    private void flip(final Drawable face) {
        image.clearActions();
        // With turning disabled, the face swaps at once; scaleX is reset in case an earlier flip
        // stopped halfway.
        if (!SchnopsnSettingsData.getInstance().isTurnCardEnabled()) {
            image.setScaleX(1);
            image.setDrawable(face);
            return;
        }
        // The image shrinks to zero width around its centre in 0.1 s, swaps its drawable while it
        // has no width, and grows back in another 0.1 s.
        image.addAction(Actions.sequence(Actions.scaleTo(0, 1, 0.1f), new RunAction() {
            @Override
            public void run() {
                image.setDrawable(face);
            }
        }, Actions.scaleTo(1, 1, 0.1f)));
    }
}
