/*
 * Builds a hidden 1300 by 800 offer box and registers for server action 360. On that action it
 * looks up the product of the last received offer in the store's product list. If there is no
 * offer or no matching product, the box stays hidden. Otherwise it fills in the title, the text
 * and the price button, moves to the front and fades in. A click on buy closes the box, shows the
 * wait box with the product title and starts the purchase; when the purchase finishes, the wait
 * box fades out again.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.utility.SchnopsnLog;

/**
 * Shows the special offer of the last logon (action 360): its title and text and a buy button
 * with the store price. Offers of products the store does not list are not shown.
 */
public class SpecialOfferNew extends SchnopsnActor {
    private final YesBox.BoxText text;
    private final SchnopsnTextButton buy;
    /**
     * Set on every action 360 and null when no store product matched; the buy click reads it.
     */
    private IAPProduct product;

    public SpecialOfferNew(final GameDelegate gameDelegate, final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate);
        setSize(1300, 800);
        addBlackBackground();
        addCancel();
        Image box = getAssetManager().getImage("png/ui/box_round");
        box.setSize(getWidth(), getHeight());
        addActor(box);
        // The text width leaves 60 on each side of the 1300-wide box.
        text = new YesBox.BoxText(gameDelegate, getWidth() - 120);
        addActor(text);
        buy = getAssetManager().getBigTextButton("", "png/ui/button_21_up", "png/ui/button_21_down");
        // Centred horizontally, with its bottom edge 40 above the box bottom.
        buy.setPosition(getWidthH(), 40, Align.bottom);
        buy.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
                menuScreenDelegate.getWaitBox().fadeIn("", product.getTitle());
                gameDelegate.getGameListener().purchaseProduct(product, new IAPPurchaseFlowListener() {
                    @Override
                    public void purchaseFinished(IAPProduct iapProduct, int result) {
                        // The wait box closes whatever the result code.
                        menuScreenDelegate.getWaitBox().fadeOut();
                    }
                });
            }
        });
        addActor(buy);
        // Hidden until an offer with a known product arrives.
        setVisible(false);

        MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
            @Override
            public int[] getReactions() {
                return new int[]{360};
            }

            @Override
            public void actionReceived(int action) {
                XMPPOffer offer = MessageReceiver.getInstance().getLastOffer();
                // A null offer and an unknown product ID both leave product null.
                product = offer == null ? null : IAPProduct.findProduct(gameDelegate.getGameListener().getIAPProducts(), offer.getProductID());
                if (product == null) {
                    SchnopsnLog.v("Special offer without a store product");
                    return;
                }
                text.setText(offer.getTitle(), offer.getText());
                // Anchored by its top edge, 50 below the box top, once the new text is in place.
                text.setPosition(getWidthH(), getHeight() - 50, Align.top);
                buy.setText(product.getStrPrice());
                // Moves to the front so it draws over siblings added after it.
                toFront();
                fadeIn();
            }

            @Override
            public String getReceiverName() {
                return "SpecialOfferNew";
            }
        });
    }
}
