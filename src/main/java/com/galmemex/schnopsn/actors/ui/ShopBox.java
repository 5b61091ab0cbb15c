/*
 * Shop dialog that lists paid and free products in two tables, with one scroll pane showing
 * either. Each fadeIn rebuilds both tables. It filters the platform's IAP products by the player's
 * current state (ELO, premium days, ad setting), appends the free offers, sorts the result and
 * sends each visible product to the free or paid table through addElement. addElement builds one
 * row and wires its button to an action chosen by product type: a store purchase for paid items,
 * or a voucher, survey, offerwall, invite or rewarded video for free ones. The tabs only swap
 * which table the scroll pane shows.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class ShopBox extends Box {

    /**
     * Both tables are emptied and refilled on every fadeIn.
     */
    private final Table paidTable;
    private final Table freeTable;
    private final SchnopsnScrollPane scrollPane;
    private final MenuScreenDelegate menuScreenDelegate;

    public ShopBox(GameDelegate gameDelegate, MenuScreenDelegate menuScreenDelegate, boolean isSubShop) {
        super(gameDelegate, 1650f, 870f, Globals.BOX_CORNER);

        this.menuScreenDelegate = menuScreenDelegate;

        setEaseIn(false);

        paidTable = new Table();
        freeTable = new Table();

        // The pane starts on the paid table, which matches the first tab.
        scrollPane = new SchnopsnScrollPane(paidTable);
        scrollPane.setSize(getWidth() - 70f, getHeight() - 140f);
        scrollPane.setPosition(getWidthH(), 70f, Align.bottom);

        // tabBar is inherited. Tab index 0 shows the paid table and index 1 the free table.
        tabBar = new TabBar(gameDelegate);
        tabBar.addButton("png/ui/tab_credtisgame_up", "png/ui/tab_credtisgame_down", new TabBarListener() {
            @Override
            public void onTab() {
                scrollPane.setWidget(paidTable);
            }
        });
        // A sub-shop gets only the paid tab, so index 1 does not exist there.
        if (!isSubShop) {
            tabBar.addButton("png/ui/tab_freegame_up", "png/ui/tab_freegame_down", new TabBarListener() {
                @Override
                public void onTab() {
                    scrollPane.setWidget(freeTable);
                }
            });
        }

        addCancel();
        addActor(scrollPane);
        addTabBar();

        // Once addCancel and addTabBar have placed their parts, the box frame, tab bar and scroll
        // pane are raised together by 65, which keeps their layout relative to each other. The
        // cancel control is not moved.
        box.setPosition(box.getX(), box.getY() + 65f);
        tabBar.setPosition(tabBar.getX(), tabBar.getY() + 65f);
        scrollPane.setPosition(scrollPane.getX(), scrollPane.getY() + 65f);
    }

    /**
     * Builds one row (badge, title, description, button and a 2-unit spacer) for a product,
     * attaches the type-specific click action and appends the row to the given table.
     */
    public void addElement(Table table, IAPProduct iapProduct) {
        float bigHeight = 0f;

        // Firebase dynamic invite entries get a taller row
        if (iapProduct.getType() == 10009) {
            // Row height becomes 1.44 × ELEMENT_HEIGHT instead of 1.24, and the description area
            // grows from 0.57 to 0.77 by the same amount.
            bigHeight = 0.2f;
        }

        SchnopsnActor element = new SchnopsnActor(gameDelegate);
        element.setSize(getWidth() * 0.85f, Globals.ELEMENT_HEIGHT * (1.24f + bigHeight));

        Image badgeRect = getAssetManager().getImage("png/ui/badge/shop/" + IAPProduct.convertTypeToImageName(iapProduct.getType()));
        badgeRect.setSize(Globals.ELEMENT_HEIGHT * 1.24f, Globals.ELEMENT_HEIGHT * 1.24f);

        SchnopsnLabel title = getAssetManager().getMediumLabel(Globals.C_DARK);
        title.setAlignment(Align.left);

        SchnopsnLabel description = getAssetManager().getSmallLabel(Globals.C_DARK);
        description.setAlignment(Align.topLeft);

        title.setSize(element.getWidth() * 0.6f, Globals.ELEMENT_HEIGHT * 0.52f);
        description.setSize(element.getWidth() * 0.6f, Globals.ELEMENT_HEIGHT * (0.57f + bigHeight));

        // The title is anchored top-left, 30 units right of the badge and 0.08 × ELEMENT_HEIGHT
        // below the row top. alignToTop stacks the description under it.
        title.setPosition(badgeRect.getWidth() + 30f, element.getHeight() - Globals.ELEMENT_HEIGHT * 0.08f, Align.topLeft);
        alignToTop(title, description, 0);

        // Free products other than vouchers (10010) show a credit icon on their button
        boolean isCredits = iapProduct.isFree() && iapProduct.getType() != 10010;

        // When branch share credits are disabled, the invite row is relabelled as a repeat with
        // the done text and shows no credit icon. This changes the product object passed in, and
        // the row keeps its click action.
        if (iapProduct.getType() == 10020 && !SchnopsnSettingsData.getInstance().isEnableBranchShareCred()) {
            iapProduct.setStrPrice(TranslationManager.translate("btnAgain"));
            iapProduct.setDescription(TranslationManager.translate("freeInviteFirebaseTitleDoneText"));
            isCredits = false;
        }

        final SchnopsnTextButton buyButton;

        // Free products other than vouchers and the offerwall (10018) get the big button; all
        // others get the small one. So the credit icon appears only for free types other than
        // 10010 and 10018, and for 10020 only when share credits are enabled.
        if (iapProduct.isFree() && iapProduct.getType() != 10010 && iapProduct.getType() != 10018) {
            buyButton = getAssetManager().getBigTextButton(iapProduct.getStrPrice(), "png/ui/button_21_up", "png/ui/button_21_down");
        } else {
            buyButton = getAssetManager().getSmallTextButton(iapProduct.getStrPrice(), "png/ui/button_21_up", "png/ui/button_21_down");
            isCredits = false;
        }

        // The button is widened by 20 %, right-aligned to the row edge and centered vertically.
        buyButton.setWidth(buyButton.getWidth() * 1.2f);
        buyButton.setPosition(element.getWidth(), element.getHeight() / 2, Align.right);

        if (isCredits) {
            // The two trailing spaces leave room for the credit icon, whose right edge sits 22
            // units inside the button's right edge.
            buyButton.setText(buyButton.getText() + "  ");
            Image creditImage = gameDelegate.getAssetManager().getImage("png/ui/credit");
            creditImage.setPosition(buyButton.getWidth() - 22, buyButton.getHeight() / 2, Align.right);
            buyButton.addActor(creditImage);
        }

        title.setText(iapProduct.getTitle());
        description.setText(iapProduct.getDescription());

        final Image spacer = getAssetManager().getBoxRect(element.getWidth(), 2, Globals.C_TRANSPARENT_MEDIUM);
        element.addActor(badgeRect);
        element.addActor(title);
        element.addActor(description);
        element.addActor(buyButton);
        element.addActor(spacer);

        // Every paid product goes through the store purchase flow, and free products are
        // dispatched by type. A free type not matched below gets no listener, so its button does
        // nothing.
        if (!iapProduct.isFree()) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // The wait box stays up during the purchase and is hidden in purchaseFinished
                    // whatever the result.
                    menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyShop"));
                    SchnopsnLog.logScreen("CLICK_SHOP_BUY_" + iapProduct.getProductID());

                    // Records now as the last interstitial time before the purchase starts.
                    InterstitialManager.getInstance().setLastInterstitialShown(new Date());

                    gameDelegate.getGameListener().purchaseProduct(iapProduct, new IAPPurchaseFlowListener() {
                        @Override
                        public void purchaseFinished(IAPProduct iapProduct, int result) {
                            // Only result 1 counts as success. Then the no-ads and premium
                            // products are recorded in settings and hidden, so later rebuilds skip
                            // them. This iapProduct is the callback's parameter, not the row's.
                            if (result == 1) {
                                // no-ads product
                                if (iapProduct.getType() == 100020) {
                                    SchnopsnSettingsData.getInstance().adFreePurchased();
                                    iapProduct.setHidden(true);
                                }
                                // premium product
                                if (iapProduct.getType() == 10007) {
                                    SchnopsnSettingsData.getInstance().premiumPurchased();
                                    iapProduct.setHidden(true);
                                }
                            }
                            menuScreenDelegate.getWaitBox().fadeOut();
                        }
                    });
                }
            });
        } else if (iapProduct.getType() == 10010) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("CLICK_SHOP_CREDIT_CODE");
                    onVoucher();
                }
            });
        } else if (iapProduct.getType() == 10016) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.v("Showing Pollfish");
                    SchnopsnLog.logScreen("CLICK_SHOP_POLLFISH");
                    gameDelegate.getGameListener().showPollfish();
                    // The survey, offerwall and invite actions close the shop, while the voucher,
                    // email invite and rewarded video actions leave it open.
                    fadeOut();
                }
            });
        } else if (iapProduct.getType() == 10018) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.v("Showing Pollfish");
                    SchnopsnLog.logScreen("CLICK_SHOP_POLLFISH_OFFEREWALL");
                    gameDelegate.getGameListener().showPollfishOfferwall();
                    fadeOut();
                }
            });
        } else if (iapProduct.getType() == 10012) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("CLICK_SHOP_INVITE_MAIL");
                    menuScreenDelegate.inviteEmail();
                }
            });
        } else if (iapProduct.getType() == 10011) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("CLICK_SHOP_VIDEO");
                    InterstitialManager.getInstance().showRewardedVideo(false);
                    SchnopsnLog.logScreen("REWARDED_PURCHASEMENU");
                }
            });
        } else if (iapProduct.getType() == 10020) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("CLICK_SHOP_INVITE_BRANCH");
                    gameDelegate.inviteBranch();
                    fadeOut();
                }
            });
        } else if (iapProduct.getType() == 10009) {
            buyButton.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    SchnopsnLog.logScreen("CLICK_SHOP_INVITE_FIREBASE_DYNAMIC");
                    gameDelegate.inviteFirebase();
                    fadeOut();
                }
            });
        }

        // Each call appends a new row, so row order follows call order.
        table.add(element).row();
    }

    /**
     * Switches to the free tab. Call this after fadeIn, because fadeIn resets to the first tab and
     * the paid table. It needs the free tab, which a sub-shop lacks.
     */
    public void openSecondTab() {
        SchnopsnLog.logScreen("SHOW_SHOP_FREE");
        tabBar.activateIndex(1);
        scrollPane.setWidget(freeTable);
    }

    @Override
    public void fadeIn() {
        super.fadeIn();

        SchnopsnLog.logScreen("SHOW_SHOP");
        tabBar.activateFirst(-1);
        scrollPane.setWidget(paidTable);

        // Clearing first keeps rows from doubling on each open.
        freeTable.clearChildren();
        paidTable.clearChildren();

        List<IAPProduct> tmpPurchases = new ArrayList<>();

        // The listener's own product list is trimmed in place before it is iterated.
        IAPProduct.trimProducts(gameDelegate.getGameListener().getIAPProducts());

        for (IAPProduct iapProduct : gameDelegate.getGameListener().getIAPProducts()) {
            // ELO reset product
            if (iapProduct.getType() == 10008) {
                XMPPUser user = MessageReceiver.getInstance().getMyUser();
                // The reset is offered unless the user is known and has more than 1000 ELO. A
                // missing user, or exactly 1000, still sees it.
                if (user != null && user.getElo() > 1000) {
                    SchnopsnLog.v("More than 1000 ELO");
                } else {
                    SchnopsnLog.v("Adding ELORESET");
                    tmpPurchases.add(iapProduct);
                }
            } else if (iapProduct.getType() == 10007) {
                // Premium is offered only when no premium days remain.
                if (SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() > 0) {
                    SchnopsnLog.v("Already premium");
                } else {
                    tmpPurchases.add(iapProduct);
                }
            } else if (iapProduct.getType() == 100020) {
                // The no-ads product is offered only while ads are enabled.
                if (SchnopsnSettingsData.getInstance().isAdEnabled()) {
                    tmpPurchases.add(iapProduct);
                }
            } else {
                tmpPurchases.add(iapProduct);
            }
        }

        SchnopsnLog.v("IAP Products gotten: " + tmpPurchases.size());

        // Pollfish readiness is passed on before the free product list is built on the next line.
        PollfishManager.getInstance().setPollReady(gameDelegate.getGameListener().isPollfishReady());

        // Free products are appended and then the whole list is sorted, so the sort decides the
        // row order in both tables.
        tmpPurchases.addAll(IAPProduct.getFreeProducts(false));
        IAPProduct.sortProducts(tmpPurchases);

        for (IAPProduct iapProduct : tmpPurchases) {
            // Hidden products, such as one already bought, get no row.
            if (!iapProduct.isHidden()) {
                if (iapProduct.isFree()) {
                    addElement(freeTable, iapProduct);
                    SchnopsnLog.i("addtable free");
                } else {
                    addElement(paidTable, iapProduct);
                    SchnopsnLog.i("addtable paid");
                }
            }
        }
    }

    /**
     * Called by the voucher button; it does nothing by default.
     */
    public void onVoucher() {}
}
