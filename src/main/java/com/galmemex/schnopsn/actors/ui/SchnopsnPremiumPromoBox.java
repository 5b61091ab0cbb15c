/*
 * show stores the product, writes its price on the buy button and starts loading the promo
 * picture; nothing appears until the URLImage calls onLoaded. onLoaded scales and places the
 * picture, logs the showing, stamps the promo time and fades the box in. The buy button closes the
 * box, shows the wait box, marks an interstitial as just shown and starts the platform purchase.
 * The purchase callback records premium on result 1 and closes the wait box for any result.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.Date;

/**
 * Promotes the premium product with a picture from the promo server and a buy button with the
 * store price. It shows once the picture has loaded, which also starts the one-day pause between
 * promos; the purchase runs like the shop's.
 */
public class SchnopsnPremiumPromoBox extends Box {
    private final URLImage promoImage;
    private final SchnopsnTextButton buy;
    /**
     * Set by show and read by the buy click; the box only becomes visible after a load that show
     * started, so the product is set before the button can be pressed.
     */
    private IAPProduct product;

    public SchnopsnPremiumPromoBox(final GameDelegate gameDelegate, final MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, 1300, 900, Globals.BOX_ROUND);
        this.menuScreenDelegate = menuScreenDelegate;
        addCancel();

        promoImage = new URLImage() {
            @Override
            public void onLoaded() {
                // The picture fits the space above the button, keeping its aspect ratio.
                float scale = Math.min((SchnopsnPremiumPromoBox.this.getWidth() - 80) / getWidth(), (SchnopsnPremiumPromoBox.this.getHeight() - 220) / getHeight());
                // For example, a 1000 by 1000 picture in the 1300 by 900 box gives min(1220/1000,
                // 680/1000) = 0.68, so it is drawn 680 by 680.
                setSize(getWidth() * scale, getHeight() * scale);
                // The picture is centered at the top, 40 below the box's top edge.
                setPosition(SchnopsnPremiumPromoBox.this.getWidthH(), SchnopsnPremiumPromoBox.this.getHeight() - 40, Align.top);
                SchnopsnLog.logScreen("PREMIUM_PROMO_SHOW");
                // The promo time is stamped when the box actually shows, not when show is called,
                // so a picture that never loads does not start the one-day pause.
                SchnopsnSettingsData.getInstance().makePremiumPromoTimestamp();
                SchnopsnPremiumPromoBox.this.fadeIn();
            }
        };
        addActor(promoImage);

        // The button text starts empty; show fills in the price.
        buy = getAssetManager().getBigTextButton("", "png/ui/button_21_up", "png/ui/button_21_down");
        buy.setPosition(getWidthH(), 40, Align.bottom);
        buy.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                fadeOut();
                SchnopsnLog.logScreen("CLICK_PREMIUM_PROMO_BUY");
                menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyShop"));
                // to not disturb purchase flow with an interstitial
                InterstitialManager.getInstance().setLastInterstitialShown(new Date());
                gameDelegate.getGameListener().purchaseProduct(product, new IAPPurchaseFlowListener() {
                    @Override
                    public void purchaseFinished(IAPProduct iapProduct, int result) {
                        // Only result 1 counts as a purchase: premium is recorded and the product
                        // hidden. Any other result just closes the wait box.
                        if (result == 1) {
                            SchnopsnSettingsData.getInstance().premiumPurchased();
                            iapProduct.setHidden(true);
                        }
                        menuScreenDelegate.getWaitBox().fadeOut();
                    }
                });
            }
        });
        addActor(buy);
    }

    public void show(String url, IAPProduct product) {
        this.product = product;
        // The price is set before the picture starts loading, so it is already on the button when
        // onLoaded fades the box in.
        buy.setText(product.getStrPrice());
        promoImage.load(url);
    }
}
