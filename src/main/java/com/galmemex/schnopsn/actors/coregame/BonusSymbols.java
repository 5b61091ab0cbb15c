/*
 * Shows up to four suit badges side by side, one for each distinct bonus card reported in a round,
 * and plays a sound for each new one. Slots are pre-built and hidden; addBonus fills the next slot
 * in order and reset hides all of them and forgets the cards.
 */
package com.galmemex.schnopsn.actors.coregame;

import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.data.Card;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.LinkedList;

public class BonusSymbols extends SchnopsnActor {

    private int usedNum;
    private LinkedList<Image> list;
    private LinkedList<Card> cards;

    public BonusSymbols(GameDelegate gameDelegate){
        super(gameDelegate);
        list = new LinkedList<Image>();

        // Four 92.65-wide slots placed edge to edge, which matches the 370.6 total width set
        // below; the suit-0 image is only an initial drawable replaced in addBonus.
        for (int i = 0; i < 4; i++) {
            Image image = gameDelegate.getAssetManager().getImage("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/color/" + 0);
            image.setSize(92.65f, 108.8f);
            image.setPosition(i * image.getWidth(),0);
            addActor(image);
            list.add(image);
            image.setVisible(false);
        }
        setSize(370.6f, 108.8f);
        cards = new LinkedList<Card>();
    }

    public void reset(){
        for(Image image : list){
            image.setVisible(false);
        }
        usedNum = 0;

        cards.clear();
    }

    /**
     * Matches by isEqualValue rather than identity, so an equal card from another object still
     * counts as added.
     */
    public boolean hasBonusCard(Card card){
        for(Card cardList : cards){
            if(cardList.isEqualValue(card)){
                return true;
            }
        }
        return false;
    }

    /**
     * A card already held is only logged. A new card in the trump suit plays one sound and logs
     * 40, any other suit the other sound and logs 20.
     */
    public void addBonus(Card card, int trump, boolean isSound) {
        if(!hasBonusCard(card)) {
            int suit = card.getSuit();
            cards.add(card);
            if (isSound) {
                if (suit == trump) {
                    getAssetManager().playSound("sounds/vierzig.mp3", 1f, false);
                    SchnopsnLog.i("add bonus 40");
                } else {
                    getAssetManager().playSound("sounds/zwanzig.mp3", 1f, false);
                    SchnopsnLog.i("add bonus 20");
                }
            }

            // usedNum picks the next free slot; at most four distinct cards fit between resets, as
            // a fifth would index past the list.
            Image image = list.get(usedNum);
            image.setDrawable(gameDelegate.getAssetManager().getDrawable("card/" + SchnopsnSettingsData.getInstance().getDeckTyeCardPrefix() + "cards/color/" + suit));
            image.setVisible(true);
            usedNum++;
        } else {
            SchnopsnLog.iStrange("BONUS CARD " + card.getCardString() + " already added!");
        }

    }
}
