/*
 * Builds a shop panel whose three side-by-side tables hold paid credit packs, account items and
 * free giveaways, filled from the platform's in-app product list plus locally built free products,
 * and scrolled horizontally under a three-button tab bar. The constructor lays out the tabs, the
 * scroll pane and the balance view and fills the tables once. fadeIn refills the tables, registers
 * the message receiver and refreshes the balance, and fadeOut unregisters it, so the two must stay
 * paired. Choosing a tab scrolls to a table's start, and panning picks the tab again through
 * tabPositionCheck. A reaction 190 refreshes the balance and animates the credit change.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Interpolation;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.SchnopsnActor;
import com.galmemex.schnopsn.communication.IMessageActionReceiver;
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

public class ShopBoxNew extends Info {

    /**
     * The three product tables sit left to right inside scrollTable in this order (credits,
     * account, giveaways), and the tab scroll offsets depend on that order.
     */
    private final Table creditsShopTable = new Table();
    private final Table giveawaysShopTable = new Table();
    private final Table accountShopTable = new Table();
    private final Table scrollTable = new Table();

    private SchnopsnLabel balanceLabel;
    private Image credit;
    private SchnopsnActor addCredit;

    private SchnopsnScrollPane scrollPane;
    /**
     * Width of one item column, rewritten by every addElement call; it keeps the default of 100
     * only until the first item is built.
     */
    private float shopItemWidth = 100;

    /**
     * exit is added first because getBalanceView positions the balance view from exit's position
     * and size.
     */
    public ShopBoxNew(GameDelegate gameDelegate, ProfileImageListener profileImageListener, MenuScreenDelegate menuScreenDelegate) {
        super(gameDelegate, profileImageListener, menuScreenDelegate);
        addActor(exit);

        fillInitialContent();

        fadeOutLoading();
    }

    /**
     * The tables are rebuilt on every show, so items hidden after a purchase, or gated by premium,
     * ads or ELO, reflect the current state; the receiver added here is removed in fadeOut.
     */
    @Override
    public void fadeIn() {
        super.fadeIn();
        SchnopsnLog.logScreen("SHOW_SHOP_NEW");

        fillTables();

        MessageReceiver.getInstance().addActionReceiver(rcv);

        updateCreditsVal();
    }

    private void fillInitialContent() {

        tabBar.addButton("png/ui/tab_credit_up", "png/ui/tab_credit_down", new TabBarListener() {
            @Override
            public void onTab() {
                // The credits table is the first widget in scrollTable, so its start is scroll
                // position 0.
                scrollPane.scrollX(0);
            }
        });
        tabBar.addButton("png/ui/tab_shop_account_up", "png/ui/tab_shop_account_down", new TabBarListener() {
            @Override
            public void onTab() {
                // formatTable puts ceil(n/2) items on the first row, so a table is (n+1)/2 columns
                // wide; for example, 5 credit items give 3 columns and a scroll of 3 *
                // shopItemWidth.
                int rows = (creditsShopTable.getChildren().size + 1) / 2;
                float scroll = rows * shopItemWidth;
                SchnopsnLog.v("Rows is " + rows + " scroll is " + scroll);
                scrollPane.scrollX(scroll);
            }
        });
        tabBar.addButton("png/ui/tab_present_up", "png/ui/tab_present_down", new TabBarListener() {
            @Override
            public void onTab() {
                // The giveaways table starts after both earlier tables, so their column counts are
                // summed; 5 credit items and 2 account items give 3 + 1 = 4 columns.
                int rows = (creditsShopTable.getChildren().size + 1) / 2 + (accountShopTable.getChildren().size + 1) / 2;
                float scroll = rows * shopItemWidth;
                SchnopsnLog.v("Rows is " + rows + " scroll is " + scroll);
                scrollPane.scrollX(scroll);
            }
        });
        tabBar.activateIndex(0);

        // The balance falls back to "0" while no user is known yet.
        XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
        String balance = "0";
        if(myUser != null) {
            balance = String.valueOf(myUser.getCredits());
        }

        scrollPane = new SchnopsnScrollPane(null);
        // The pane fills the panel except for the strip taken by the tab bar.
        scrollPane.setSize(getWidth(), getHeight() - tabBar.getHeight());
        scrollPane.setPosition(0 , 0);
        scrollPane.setSchnopsnScrollPaneListener(new SchnopsnScrollPaneListener() {
            @Override
            public void pan(float x, float y) {

                // Every pan re-evaluates which tab matches the visible table.
                tabPositionCheck();
            }
        });

        // Tables are top-left aligned so tables with fewer rows stay at the top instead of being
        // centred vertically.
        final float scrollPadding = padElement / 4;
        scrollTable.add(creditsShopTable).padTop(scrollPadding).align(Align.topLeft);
        scrollTable.add(accountShopTable).padTop(scrollPadding).padLeft(padElement * 3 / 2f).align(Align.topLeft);
        scrollTable.add(giveawaysShopTable).padTop(scrollPadding).padLeft(padElement * 3 / 2f).align(Align.topLeft);

        scrollPane.setWidget(scrollTable);

        Group balanceView = getBalanceView(balance);
        // The balance view is placed a fixed distance to the left of the exit button and
        // vertically centred on it.
        balanceView.setPosition(exit.getX() - exit.getWidth() - 400, exit.getY() + exit.getHeight() / 2 + 13);

        addActor(balanceView);
        addActor(scrollPane);

        // scrollPane exists by now, so the tabPositionCheck at the end of fillTables can read its
        // scroll position.
        fillTables();
    }

    /**
     * Picks the rightmost table whose left edge, minus 750, the scroll position has passed; for an
     * account table at x = 2000, a scrollX of 1300 exceeds 1250 and selects tab 1. The x > 750
     * guard skips a table whose position is still small, such as 0 before layout.
     */
    private void tabPositionCheck() {
        if(scrollPane != null) {
            if (scrollPane.getScrollX() > giveawaysShopTable.getX() - 750 && giveawaysShopTable.getX() > 750) {
                tabBar.activateIndex(2);
            } else if(scrollPane.getScrollX() > accountShopTable.getX() - 750 && accountShopTable.getX() > 750) {
                tabBar.activateIndex(1);
            } else {
                tabBar.activateIndex(0);
            }
        }
    }

    /**
     * Rebuilds all three tables: filters the platform products, adds the free ones, sorts, drops
     * hidden items and splits the rest by kind.
     */
    private void fillTables() {
        giveawaysShopTable.clearChildren();
        creditsShopTable.clearChildren();
        accountShopTable.clearChildren();

        List<IAPProduct> iapProducts = new ArrayList<>();

        // trimProducts is applied to the listener's product list before that list is iterated.
        IAPProduct.trimProducts(gameDelegate.getGameListener().getIAPProducts());
        for (IAPProduct product : gameDelegate.getGameListener().getIAPProducts()) {
            // Type 10008 is offered only when there is no user or the user's ELO is below 1000.
            if(product.getType() == 10008) {
                XMPPUser user = MessageReceiver.getInstance().getMyUser();
                if(user != null && user.getElo() >= 1000) {
                    SchnopsnLog.v("More than 1000 ELO");
                } else {
                    SchnopsnLog.v("Adding ELORESET");
                    iapProducts.add(product);
                }
            } else if(product.getType() == 10007) {
                // Type 10007 is left out while any premium days remain.
                if(SchnopsnSettingsData.getInstance().getPremiumDaysRemaining() > 0) {
                    SchnopsnLog.v("Already premium");
                } else {
                    iapProducts.add(product);
                }
            } else if(product.getType() == 100020) {
                // Type 100020 is kept only while ads are enabled.
                if(SchnopsnSettingsData.getInstance().isAdEnabled()) {
                    iapProducts.add(product);
                }
            } else {
                iapProducts.add(product);
            }

        }

        SchnopsnLog.v("IAP Products gotten: " + iapProducts.size());

        PollfishManager.getInstance().setPollReady(gameDelegate.getGameListener().isPollfishReady());

        // The free products depend on whether the app runs on the desktop backend.
        iapProducts.addAll(IAPProduct.getFreeProducts(Gdx.app.getType().equals(Application.ApplicationType.Desktop)));

        IAPProduct.sortProducts(iapProducts);

        List<IAPProduct> credits = new ArrayList<>();
        List<IAPProduct> account = new ArrayList<>();
        List<IAPProduct> giveaways = new ArrayList<>();

        // isFree is tested before the type, so a free product always goes to giveaways, and only
        // paid types 10007 and 10008 go to account; every other paid type lands in credits.
        for (IAPProduct product: iapProducts) {
            if(product.isHidden()) {
                continue;
            }
            if(product.isFree()) {
                giveaways.add(product);
            } else if(product.getType() == 10007 || product.getType() == 10008) {
                account.add(product);
            } else {
                credits.add(product);
            }
        }

        formatTable(creditsShopTable, credits);

        formatTable(giveawaysShopTable, giveaways);

        formatTable(accountShopTable, account);

        // Table contents and widths changed, so the active tab is checked again.
        tabPositionCheck();
    }

    /**
     * Lays products out in two rows, breaking after item (size + 1) / 2; 5 products give 3 on top
     * and 2 below. size counts the list before hidden items are dropped; the lists from fillTables
     * already exclude hidden items, so there it equals the shown count.
     */
    public void formatTable(Table table, List<IAPProduct> products) {
        int mod = 1;

        int size = products.size();
        List<IAPProduct> iapProducts = new ArrayList<>();
        for (IAPProduct iap: products) {
            if(!iap.isHidden()) {
                iapProducts.add(iap);
            }
        }

        // break the row after the first half of the products
        for (IAPProduct product: iapProducts) {
            // mod is compared before it is incremented, so the first product is compared as 1.
            addElement(table, product, mod++ == (size + 1) / 2);
        }
    }

    /**
     * Builds one ShopItem for the product and adds it to the table's current row, starting a new
     * row when br is true.
     */
    public void addElement(final Table table, final IAPProduct block, final Boolean br) {

        float bigPadding = padElement, smallPadding = padElement / 3;
        // Small screens use a much tighter row gap but wider horizontal gaps between items.
        if (Globals.isSmall()) {
            bigPadding = padElement / 5;
            smallPadding = padElement / 2;
        }

        SchnopsnActor shopItem = new ShopItem(gameDelegate, block, getHeight() - tabBar.getHeight());
        // Every item gets the same content height, so each call stores the same width plus half
        // the side padding.
        shopItemWidth = shopItem.getWidth() + smallPadding / 2;

        // Add to table
        table.add(shopItem).padLeft(smallPadding).padRight(smallPadding);

        if (br) {
            // row() returns the defaults for the next row, so this top padding spaces the second
            // row from the first.
            table.row().padTop(bigPadding);
        }
    }

    /**
     * Requires balanceLabel, which getBalanceView creates in the constructor; the credit count is
     * shortened by Globals.getSuffixNum with argument 5.
     */
    public void updateCreditsVal() {

        XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
        String balance = "0";
        if(myUser != null) {
            balance = Globals.getSuffixNum(myUser.getCredits(),5);
        }

        balanceLabel.setText(balance);
    }

    /**
     * Builds the balance field, value label, credit icon and animated add label, and stores the
     * credit icon and add label in fields that addLabelAnimation uses later.
     */
    protected Group getBalanceView(String balance){

        Group view = new Group();
        // Without transform the group draws its children directly, so group scale and rotation are
        // not applied.
        view.setTransform(false);

        Image balanceField = getAssetManager().getImage("png/ui/teamMenue_ValueFieldB");

        credit = getAssetManager().getImage("png/ui/credit");

        balanceField.setSize(balanceField.getWidth() * 2, balanceField.getHeight() * 2);
        // The icon is sized relative to the tab bar height; a 150-high tab bar gives 1.8 times the
        // image's size.
        credit.setSize(credit.getWidth() * 1.8f * tabBar.getHeight() / 150f, credit.getHeight() * 1.8f * tabBar.getHeight() / 150f);

        balanceLabel = gameDelegate.getAssetManager().getMediumLabel(Globals.C_WHITE);
        balanceLabel.setText(balance);
        balanceLabel.setWrap(false);
        // The value is right-aligned so it ends just left of the credit icon.
        balanceLabel.setPosition(balanceField.getWidth() - credit.getWidth(), 0);
        balanceLabel.setAlignment(Align.right);

        balanceField.setPosition(0, -50);
        credit.setPosition(balanceField.getWidth() - 50, tabBar.getHeight() * -60 / 150f);

        addCredit = setupAddLabel(balanceField.getWidth());
        alignToTop(balanceLabel, addCredit, 29);
        // After alignToTop places the add label relative to balanceLabel with a gap of 29, it is
        // shifted 220 units to the left.
        addCredit.setPosition(addCredit.getX() - 220, addCredit.getY());

        // Add order sets draw order: the add label lies behind the field and the credit icon is
        // drawn last, on top.
        view.addActor(addCredit);
        view.addActor(balanceField);
        view.addActor(balanceLabel);
        view.addActor(credit);

        return view;
    }

    /**
     * Animates a credit gain: the add label bounces, the icon pops in, and the balance counts up
     * from the old value to the new one.
     */
    public void addLabelAnimation(final long credits, final SchnopsnActor addLabel){

        // Zero or negative changes are ignored entirely.
        if(credits <= 0) {
            return;
        }

        final long startCredits;
        final SchnopsnLabel label = (SchnopsnLabel)addLabel.getChildren().get(0);

        label.setColor(Globals.C_GREEN_LIGHT);

        addLabel.addAction(Actions.sequence(Actions.moveBy(0, 60, 1, Interpolation.sineOut), Actions.moveBy(0, -60, 1, Interpolation.bounceOut)));

        // The icon starts four times larger and transparent, then shrinks to normal size and fades
        // in over 2 seconds.
        credit.setScale(4);
        credit.getColor().a = 0;
        credit.addAction(Actions.parallel(Actions.scaleTo(1, 1, 2, Interpolation.bounceOut), Actions.fadeIn(2)));

        // Up to 30 counting steps, one step per credit for smaller gains; 300 credits give steps
        // of 10, 5 credits give 5 steps of 1.
        int countsPerSecond = 30; // max
        if(credits < countsPerSecond){
            countsPerSecond = (int)credits;
        }
        final int interval = (int)(credits / countsPerSecond);
        float duration = 2;
        if(countsPerSecond < 10){
            // Below 10 steps the duration drops 0.2 seconds per missing step, so 5 steps take 1
            // second.
            duration = duration - ((10 - countsPerSecond) / 5f);
        }

        int start;
        try {
            // Decoding fails on suffixed or non-numeric text, and -1 then turns off counting
            // unless a user is known.
            start = Integer.decode(balanceLabel.getText().toString());
        } catch (Exception e) {
            SchnopsnLog.v("Cannot Parse Credit Value " + balanceLabel.getText().toString());
            start = -1;
        }

        if(MessageReceiver.getInstance().getMyUser() != null) {
            // The user already holds the new total, so the old balance is that total minus the
            // change.
            startCredits = (int) MessageReceiver.getInstance().getMyUser().getCredits() - (int) credits;
        } else {
            startCredits = start;
        }

        // Counting runs only for a non-negative start and a change of at most 500000; otherwise
        // the label keeps the value updateCreditsVal set.
        if(startCredits >= 0 && credits <= 500000) {
            balanceLabel.setText(BottomElement.suffixText((int)startCredits));
            // For 300 credits with interval 10 this gives 31 ticks, each 2/31 seconds apart.
            final int cycles = (int) credits / interval + 1;
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    // Each tick reads the label back, turning a "K" suffix into "000", and the cap
                    // below makes the last value exactly startCredits + credits.
                    int current = Integer.decode(balanceLabel.getText().toString().replace("K","000"));
                    if (current + interval > startCredits + credits) {
                        balanceLabel.setText(BottomElement.suffixText((int)(startCredits + credits)));
                    } else {
                        balanceLabel.setText(BottomElement.suffixText(current + interval));
                    }

                }
            }, duration/cycles, duration/cycles, cycles);
        }


        // The add label shows the gain even when counting was skipped.
        label.setText("+" + Globals.getSuffixNum(credits,5));
    }

    /**
     * The label is the actor's first child, which addLabelAnimation reads with
     * getChildren().get(0).
     */
    private SchnopsnActor setupAddLabel(float fieldWidth) {

        SchnopsnActor actor = new SchnopsnActor(gameDelegate);
        actor.setSize(fieldWidth, 50);
        // The origin sits at the left middle, and the label is right-aligned and tilted by 3
        // degrees.
        actor.setOrigin(0, actor.getHeight() / 2);

        SchnopsnLabel label = getAssetManager().getMediumLabel(Globals.C_GREEN);
        label.setSize(actor.getWidth(), actor.getHeight());
        label.setAlignment(Align.right);
        label.addAction(Actions.rotateBy(3f));

        actor.addActor(label);

        return actor;
    }

    @Override
    public void fadeOut() {
        super.fadeOut();
        // Pairs with the registration in fadeIn so the panel receives reactions only while shown.
        MessageReceiver.getInstance().removeActionReceiver(rcv);
    }

    /**
     * Shopable Item, needs certain width and height
     */
    class ShopItem extends SchnopsnActor {

        /**
         * Lays out one product card: background bar, product image, title, description and an
         * action button whose click handler depends on the product.
         */
        public ShopItem(GameDelegate gameDelegate, IAPProduct iap, float contentHeight) {
            super(gameDelegate);

            // Each card takes 46% of the content height, leaving room for two rows and the gap
            // between them.
            final float height = contentHeight * 0.46f;
            setHeight(height);

            // free products (except 10010) show a credit icon on the button
            boolean isProduct = false;
            if (iap.isFree() && iap.getType() != 10010) {
                isProduct = true;
            }
            // Type 10020 with branch share credits disabled shows no credit icon and replaces the
            // product's price and description with translated texts.
            if(iap.getType() == 10020 && !SchnopsnSettingsData.getInstance().isEnableBranchShareCred()) {
                isProduct = false;
                iap.setStrPrice(TranslationManager.translate("btnAgain"));
                iap.setDescription(TranslationManager.translate("freeInviteFirebaseTitleDoneText"));
            }

            // STYLE
            final SchnopsnTextButton button = getAssetManager().getBigTextButton(iap.getStrPrice(), "png/ui/button_shop", "png/ui/button_shop_pressed");

            Image bar = getAssetManager().getImage("png/ui/04_shop_window_big04");
            float barRatio = bar.getWidth() / bar.getHeight();
            // Card width follows the bar image's aspect ratio at the card height.
            setWidth(getHeight() * barRatio);

            bar.setSize(getHeight() * barRatio, getHeight());
            bar.setPosition(0, 0);

            float padding = getWidth() * .06f;

            final Image offer = getAssetManager().getImage("png/ui/badge/shop_new/" + IAPProduct.convertTypeToImageName(iap.getType()));
            float offerHeight = height * 0.62f;
            // The product image is 62% of the card height, and its width is capped at 4/5 of that
            // height while keeping its ratio: at height 100 and ratio 1.2 the width 120 is cut to
            // 80, and the height becomes about 66.7.
            float offerMaxWidth = 4 * offerHeight / 5f;
            float offerRatio = offer.getWidth() / offer.getHeight();
            offer.setHeight(offerHeight);
            offer.setWidth(offerHeight * offerRatio);

            if (offer.getWidth() > offerMaxWidth) {
                offer.setWidth(offerMaxWidth);
                offer.setHeight(offerMaxWidth / offerRatio);
            }

            offer.setPosition(bar.getWidth() - offer.getWidth() * 1.15f, 25);

            final SchnopsnLabel headline = getAssetManager().getMediumLabel(Globals.C_DARK);
            // check for better font size
            GlyphLayout test = new GlyphLayout();
            test.setText(headline.getBitmapFontCache().getFont(), "Kleines Credit Paket");
            // The text scale comes from the width of a fixed reference string, so every card
            // scales its title and description by the same factor, remainingWidth / widthDefault.
            float widthDefault = test.width;

            test.setText(headline.getBitmapFontCache().getFont(), iap.getTitle());
            test.setText(headline.getBitmapFontCache().getFont(), iap.getDescription());

            float remainingWidth = getWidth() - offer.getWidth() * 1.15f - padding;
            float scale = remainingWidth / widthDefault;

            headline.setAlignment(Align.left);
            headline.setSize(remainingWidth, Globals.ELEMENT_HEIGHT * .52f);
            final SchnopsnLabel desc = getAssetManager().getSmallLabel(Globals.C_DARK);
            desc.setSize(remainingWidth, Globals.ELEMENT_HEIGHT * .8f);

            headline.setText(iap.getTitle());
            desc.setText(iap.getDescription());
            desc.setAlignment(Align.topLeft);

            // POSITIONING
            if(Globals.isSmall()) {
                headline.setPosition(padding, getHeight() * .71f, Align.topLeft);
            } else {
                headline.setPosition(padding, getHeight() * .69f, Align.topLeft);
            }

            float descSpace = 8;
            if(Globals.isSmall()) {
                descSpace = 1;
            }

            alignToTop(headline, desc, descSpace);

            desc.setPosition(headline.getX(), desc.getY() - 0);
            headline.setPosition(headline.getX(), headline.getY() - 0);

            // The button is scaled so its height is 1/4.6 of the card height, and its label font
            // to 90% of that factor.
            float buttonScale = (float) (height / (button.getHeight() * 4.6));
            button.setWidth(button.getWidth() * buttonScale);
            button.setHeight(button.getHeight() * buttonScale);
            button.getLabel().fontScaleWithRatio(buttonScale * .9f);

            headline.fontScaleWithRatio(scale);
            desc.fontScaleWithRatio(scale);

            button.setPosition(padding, button.getHeight() - 22, Align.left);

            if(isProduct) {
                // Trailing spaces make room for the credit icon placed at the right end of the
                // button.
                button.setText(button.getText() + "    ");
                Image creditImage = gameDelegate.getAssetManager().getImage("png/ui/credit");
                creditImage.setPosition(button.getWidth() - 22, button.getHeight() / 2, Align.right);
                button.addActor(creditImage);
            }

            addActor(bar);
            addActor(offer);
            addActor(headline);
            addActor(desc);
            addActor(button);

            // Paid products start a purchase behind a wait box; the free branches below each map
            // one type to its flow, and free types not listed get no click handler.
            if(!iap.isFree()) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        menuScreenDelegate.getWaitBox().fadeIn(TranslationManager.translate("textTitleWait"), TranslationManager.translate("textBodyShop"));

                        SchnopsnLog.logScreen("CLICK_SHOP_BUY_" + iap.getProductID());

                        // to not disturb purchase flow with an interstitial
                        InterstitialManager.getInstance().setLastInterstitialShown(new Date());

                        gameDelegate.getGameListener().purchaseProduct(iap, new IAPPurchaseFlowListener() {
                            @Override
                            public void purchaseFinished(IAPProduct product, int finishState) {
                                // Only finish state 1 for types 100020 and 10007 updates the
                                // settings and hides the product, and the next fillTables leaves
                                // hidden products out; the wait box closes in every case.
                                if(finishState == 1) {
                                    if (product.getType() == 100020) {
                                        SchnopsnSettingsData.getInstance().adFreePurchased();
                                        product.setHidden(true);
                                    }
                                    if (product.getType() == 10007) {
                                        SchnopsnSettingsData.getInstance().premiumPurchased();
                                        product.setHidden(true);
                                    }
                                }
                                menuScreenDelegate.getWaitBox().fadeOut();
                            }
                        });
                    }
                });
            } else if(iap.getType() == 10010) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_CREDIT_CODE");
                        onVoucher();
                    }
                });
            } else if(iap.getType() == 10016) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.v("Showing Pollfish");
                        SchnopsnLog.logScreen("CLICK_SHOP_POLLFISH");
                        gameDelegate.getGameListener().showPollfish();
                    }
                });
            } else if(iap.getType() == 10018) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.v("Showing Pollfish");
                        SchnopsnLog.logScreen("CLICK_SHOP_POLLFISH_OFFEREWALL");
                        gameDelegate.getGameListener().showPollfishOfferwall();
                    }
                });
            } else if(iap.getType() == 10012) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_INVITE_MAIL");
                        menuScreenDelegate.inviteEmail();
                    }
                });
            } else if(iap.getType() == 10011) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_VIDEO");
                        InterstitialManager.getInstance().showRewardedVideo(false);
                        SchnopsnLog.logScreen("REWARDED_PURCHASEMENU");
                    }
                });
            } else if(iap.getType() == 10020) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_INVITE_BRANCH");
                        gameDelegate.inviteBranch();
                    }
                });
            } else if(iap.getType() == 10009) {
                button.addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        SchnopsnLog.logScreen("CLICK_SHOP_INVITE_FIREBASE_DYNAMIC");
                        gameDelegate.inviteFirebase();
                    }
                });
            }
        }
    }

    /**
     * Does nothing in this class; the type 10010 button calls it.
     */
    public void onVoucher() {

    }

    /**
     * Subscribes to reaction 190 only; the balance is set to the new total first, and the
     * animation then counts up from the old balance.
     */
    IMessageActionReceiver rcv = new IMessageActionReceiver() {

        @Override
        public int[] getReactions() {
            return new int[]{190};
        }

        @Override
        public void actionReceived(int reaction) {
            if (reaction == 190) {
                updateCreditsVal();
                addLabelAnimation(MessageReceiver.getInstance().getLastCreditChange(), addCredit);
            }
        }

        @Override
        public String getReceiverName() {
            return "MenuScreenActor";
        }
    };


}
