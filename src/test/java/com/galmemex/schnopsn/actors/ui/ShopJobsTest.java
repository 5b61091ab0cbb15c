/*
 * Runs the shop, credit, ad, survey, house-ad, push and log flows of one desktop client that logs
 * on once for the whole class. Each test drives the real boxes by reading their private fields
 * through `field`, clicking actors and polling with `waitFor`. It then checks the client against
 * the server's own user record and log, which it reads by reflection. The session, the server and
 * the credit balance carry over from test to test, so tests measure credits just before acting and
 * assert differences. `closeAll` puts the client back on the home screen with every box closed
 * before each test.
 */
package com.galmemex.schnopsn.actors.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.galmemex.schnopsn.DesktopGameListener;
import com.galmemex.schnopsn.JobClient;
import com.galmemex.schnopsn.PushNotification;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import standin.server.Fixture;

import static com.galmemex.schnopsn.HeadlessGdx.*;
import static com.galmemex.schnopsn.JobClient.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The shop, credit, ad, survey, house-ad, push and log jobs of a logged-on desktop client, through
 * the real boxes, the desktop GameListener and MessageManager, against the server stand-in.
 */
public class ShopJobsTest {
    /**
     * Becomes true once the message center, opened by the push tapped before logon, is visible
     * within the polling in `logOn`. A failed wait leaves it false instead of failing the class
     * setup, so only `pushNotificationsOpenTheirScreens` reports it.
     */
    private static boolean pushWaitedForLogon;

    @BeforeClass
    public static void logOn() throws Exception {
        // the push is tapped before the client is logged on, as at a cold start from the notification
        JobClient.logOn(settings -> {
            settings.setPlayername("Shopper");
            // The nanoTime suffix gives each run its own local reference.
            settings.setLocalref("SCHNOPNEW_shop" + System.nanoTime());
            settings.setGender("MALE");
            settings.setBirthday("1985-03-01");
        }, () -> gameDelegate.setPushNotification(new PushNotification("mc", true)));
        // Polls for at most 20 rounds of `act()` and stops as soon as the message center shows.
        for (int i = 0; i < 20 && !pushWaitedForLogon; i++) {
            act();
            pushWaitedForLogon = onGdx(() -> menu().messageCenterNew.isVisible());
        }
    }

    @AfterClass
    public static void stop() {
        stopServer();
    }

    @Before
    public void closeAll() throws Exception {
        // Some tests leave another screen active: the survey test goes online and the push test
        // opens the tournament screen. So each test first returns home, and only then closes the
        // boxes left open.
        if (!(onGdx(JobClient::menu) instanceof HomeScreenActor)) {
            home();
        }
        closeBoxes();
    }

    @Test
    public void shopOpensInBothStoresAndAPaidProductEndsUnpaid() throws Exception {
        ShopBox shop = field(menu(), "shopBox");
        // No remote config is set here, so the shop button opens the older ShopBox.
        run(() -> menu().bottomElement.clickedShop());
        assertTrue(shop.isVisible());
        Table paid = field(shop, "paidTable");
        // three credit packs, premium, Elo reset (Elo 1000) and no ads (ads on)
        assertEquals(6, (int) onGdx(() -> paid.getChildren().size));
        // Credits and the ad flag are captured before the purchase, because the assertions below
        // require the purchase to change neither.
        long credits = serverCredits();
        boolean ads = SchnopsnSettingsData.getInstance().isAdEnabled();
        // `row` finds the row whose label reads exactly "Premium", and `button` takes its first
        // text button.
        click(button(row(paid, "Premium")));
        // The wait box must appear at once and then go away before the unchanged credits are
        // checked, so the check comes after the purchase attempt ends.
        assertTrue(menu().waitBox.isVisible());
        waitFor(() -> !menu().waitBox.isVisible());
        assertEquals(credits, serverCredits());
        assertEquals(ads, SchnopsnSettingsData.getInstance().isAdEnabled());
        assertTrue(shop.isVisible());

        // the premium promo after a game: its picture comes from the stand-in, its purchase ends unpaid too
        SchnopsnPremiumPromoBox promo = field(menu(), "schnopsnPremiumPromoBox");
        // Both settings must be in place before `showPremiumPromo` runs, and `waitFor` covers the
        // time the promo's picture needs to arrive.
        SchnopsnSettingsData.getInstance().setShowPremiumPromo(true);
        SchnopsnSettingsData.getInstance().setPremiumPromoImage("spring");
        run(() -> menu().showPremiumPromo());
        waitFor(promo::isVisible);
        click(field(promo, "buy"));
        waitFor(() -> !promo.isVisible() && !menu().waitBox.isVisible());
        assertEquals(credits, serverCredits());
        assertEquals(ads, SchnopsnSettingsData.getInstance().isAdEnabled());

        ShopBoxNew shopNew = field(menu(), "shopBoxNew");
        // The flag only needs to hold while `clickedShop` chooses which store to open. The finally
        // block empties the config even if the click throws, so later tests open the older ShopBox
        // again.
        SchnopsnSettingsData.getInstance().setFirebaseRemoteConfig(Collections.singletonMap("showNewCreditsStore", "1"));
        try {
            run(() -> menu().bottomElement.clickedShop());
        } finally {
            SchnopsnSettingsData.getInstance().setFirebaseRemoteConfig(Collections.emptyMap());
        }
        assertTrue(shopNew.isVisible());
        // a pack's texts are scaled from their font's own size, so its description fills most of its line
        Label pack = label(field(shopNew, "creditsShopTable"), "A small credit pack");
        // `layout()` runs first so the glyph layout matches the current size. For a label 400
        // wide, the text must measure more than 200.
        assertTrue(onGdx(() -> {
            pack.layout();
            return pack.getGlyphLayout().width > pack.getWidth() / 2;
        }));
        // credit packs and no ads; premium (Elo reset only below 1000); the free offers (the headless backend is no desktop)
        assertEquals(4, (int) onGdx(() -> ((Table) field(shopNew, "creditsShopTable")).getChildren().size));
        assertEquals(1, (int) onGdx(() -> ((Table) field(shopNew, "accountShopTable")).getChildren().size));
        assertEquals(IAPProduct.getFreeProducts(false).size(), (int) onGdx(() -> ((Table) field(shopNew, "giveawaysShopTable")).getChildren().size));
    }

    @Test
    public void voucherIsRedeemedAndAWrongCodeRefused() throws Exception {
        ShopBox shop = field(menu(), "shopBox");
        VoucherBox voucher = field(menu(), "voucherBox");
        // Both calls run in one GL-thread step, so the free tab is showing before its table is
        // searched.
        run(() -> {
            shop.fadeIn();
            shop.openSecondTab();
        });
        // The free-table row titled with the translated "code" text opens the voucher box.
        click(button(row(field(shop, "freeTable"), TranslationManager.translate("code"))));
        assertTrue(voucher.isVisible());
        long credits = serverCredits();

        // A wrong code must raise the box tagged Menu.onCodeError, hide the loading box and keep
        // the voucher box open for another try.
        enterCode(voucher, "NOSUCHCODE");
        waitFor(() -> "Menu.onCodeError".equals(menu().yesBox.getTag()));
        assertFalse(menu().loadingBox.isVisible());
        assertTrue(voucher.isVisible());

        // The server books 100 credits for this code, and both boxes close. The server record and
        // the client's user must each show the rise, for example 500 to 600.
        enterCode(voucher, "WELCOME");
        waitFor(() -> !voucher.isVisible() && !shop.isVisible() && !menu().loadingBox.isVisible());
        assertEquals(credits + 100, serverCredits());
        assertEquals(credits + 100, MessageReceiver.getInstance().getMyUser().getCredits());
    }

    @Test
    public void rewardedAdBooksFreeCreditsAndShownAdsReportTheirRevenue() throws Exception {
        Actor badge = field(menu(), "freeCreditsButton");
        waitFor(badge::isVisible);
        long credits = serverCredits();
        click(badge);
        // The server books first and the client's balance follows, so there are two waits: one for
        // the rise and one for the two values to agree.
        waitFor(() -> serverCredits() > credits);
        waitFor(() -> serverCredits() == MessageReceiver.getInstance().getMyUser().getCredits());

        InterstitialManager ads = InterstitialManager.getInstance();
        // A last-shown time of epoch zero makes the last interstitial look long past, so
        // `showInterstitial` is not held back by the interval between ads.
        ads.setLastInterstitialShown(new Date(0));
        assertTrue(onGdx(() -> ads.showInterstitial("TEST")));
        // Waits for the ad to finish and for `adDiffSeconds` to count from the new show, which is
        // under a minute.
        waitFor(() -> !ads.isShowing() && ads.adDiffSeconds() < 60);
        // Then waits until an interstitial is ready again and an app-open ad is shown.
        waitFor(() -> ads.anyInterstitialReady() >= 0 && ads.showAppOpen());
        // Each ad unit must appear in a log entry of type ads. `logged` needs both parts in the
        // same entry.
        for (String unit : new String[]{"desktop3", "desktop1", "desktop7"}) {
            waitFor(() -> logged("\"type\":\"ads\"", "\"adunitid\":\"" + unit + "\""));
        }
    }

    @Test
    public void emojiPackIsBoughtWithCreditsAndTheBalanceFollowsEveryChange() throws Exception {
        // The box is built on the GL thread and added to the menu so it belongs to the stage.
        // `updateEmoji` picks the key whose count, pack size and price are read below.
        EmojiShopBox emojiShop = onGdx(() -> {
            EmojiShopBox box = new EmojiShopBox(gameDelegate, menu().getMenuScreenDelegate());
            menu().addActor(box);
            box.updateEmoji("1f600");
            box.fadeIn();
            return box;
        });
        SchnopsnSettingsData settings = SchnopsnSettingsData.getInstance();
        int count = settings.getEmojiCount("1f600"), pack = settings.getEmojiPackSize("1f600"), price = settings.getEmojiPrice("1f600");
        long credits = serverCredits();
        // A pack of zero could not make the count change visibly.
        assertTrue(pack > 0);
        click(field(emojiShop, "creditButton"));
        Label shown = field(emojiShop, "emojiCount");
        // Waits on the shown label, for example count 5 and pack 10 gives "15". The stored count,
        // the server credits and the box's CreditLabel must then all match.
        waitFor(() -> shown.getText().toString().equals(String.valueOf(count + pack)));
        assertEquals(count + pack, settings.getEmojiCount("1f600"));
        assertEquals(credits - price, serverCredits());
        CreditLabel balance = field(emojiShop, "creditLabel");
        assertEquals(credits - price, (long) onGdx(balance::getNum));

        // a credit change that is no emoji purchase (here a voucher)
        redeem("EMOJI", 30);
        // One `act()` lets the CreditLabel take in the voucher's change, for example 970 becomes
        // 1000 after 30.
        act();
        assertEquals(credits - price + 30, (long) onGdx(balance::getNum));
    }

    @Test
    public void houseAdIsShownWithItsTextsAndItsClickOpensTheAdPage() throws Exception {
        SchnopsnHouseAdBox houseAd = field(menu(), "schnopsnHouseAdBox");
        List<String> opened = new ArrayList<>();
        Net net = Gdx.net;
        // Replaces Gdx.net with a proxy that records each `openURI` argument in `opened` and
        // returns the list's `add` result. Every other call goes to the original, which the
        // finally block puts back.
        Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[]{Net.class}, (proxy, method, args) -> {
            if (method.getName().equals("openURI")) {
                return opened.add((String) args[0]);
            }
            return method.invoke(net, args);
        });
        try {
            // two logons that each bring the house ad
            for (int shown = 0; shown < 2; shown++) {
                // Each round resets the ad timestamp and removes "housead" from the server user's
                // seen set so the server sends it again. It also marks the next confirmation as a
                // logon.
                InterstitialManager.getInstance().resetTimestamp();
                ((Set<?>) field(serverUser(), "seen")).remove("housead");
                JobClient.nextConfirmationIsALogon();
                run(() -> {
                    // The box fades out before `confirmLogon`, so in the second round `waitFor`
                    // sees it reappear rather than still showing from the first round.
                    houseAd.fadeOut();
                    MessageManager.getInstance().confirmLogon();
                });
                waitFor(houseAd::isVisible);
                // Exactly one matching label after each showing means a repeat showing does not
                // add its texts twice.
                assertEquals(1, (int) onGdx(() -> labels(houseAd, "Visit the shop")));
            }
            click(field(houseAd, "urlImage"));
            waitFor(() -> !opened.isEmpty());
            // The click must open the ad page under the server's own base address.
            assertEquals(server.base() + "/app/ads/credits.html", opened.get(0));
        } finally {
            Gdx.net = net;
        }
    }

    @Test
    public void surveyIsOfferedOnTheWayOnlineAndShown() throws Exception {
        assertTrue(PollfishManager.getInstance().isPollReady());
        // no survey was offered in the last two days
        Field last = SchnopsnSettingsData.class.getDeclaredField("lastPollOfferTimestamp");
        last.setAccessible(true);
        last.setInt(SchnopsnSettingsData.getInstance(), 0);
        click(field(menu(), "online"));
        // Waits both for the online screen and for the question box tagged Menu.pollOffer.
        waitFor(() -> menu() instanceof OnlineScreenActor && "Menu.pollOffer".equals(menu().yesNoBox.getTag()));
        // The expected title is the translated survey title filled in with the reward amount.
        assertEquals(TranslationManager.translate("txtSurveyTitle", String.valueOf(DesktopGameListener.SURVEY_REWARD)), menu().yesNoBox.getBoxText().getTitle());
        click(menu().yesNoBox.yesButton);
        // Accepting uses up the poll that was ready.
        assertFalse(PollfishManager.getInstance().isPollReady());
    }

    @Test
    public void pushNotificationsOpenTheirScreens() throws Exception {
        assertTrue("a push tapped before the logon is shown once logged on", pushWaitedForLogon);
        // With the client already logged on, this push is handled at once and switches to the
        // tournament screen.
        run(() -> gameDelegate.setPushNotification(new PushNotification("tc", true)));
        waitFor(() -> gameDelegate.getScreen() instanceof TournamentScreen);
    }

    @Test
    public void logAndEventsReachTheLogServer() throws Exception {
        // Debug mode must be on for `SchnopsnLog.v` to reach the log that is sent. The finally
        // block turns it off again.
        SchnopsnSettingsData.getInstance().setDebugEnabled(true);
        try {
            SchnopsnLog.v("shop test marker");
            waitFor(() -> {
                // Sends again on every poll, because one attempt may go out before the entry is in
                // the log.
                MessageManager.trySendLog();
                return logged("\"type\":\"debugnew\"", "shop test marker");
            });
            // the log server's answer trims what was sent
            waitFor(() -> !SchnopsnLog.toStringLog().contains("shop test marker"));
        } finally {
            SchnopsnSettingsData.getInstance().setDebugEnabled(false);
        }
        // The screen events are then expected at the server in an entry of type events.
        for (int i = 0; i < 5; i++) {
            SchnopsnLog.logScreen("SHOP_TEST_EVENT");
        }
        waitFor(() -> logged("\"type\":\"events\"", "SHOP_TEST_EVENT"));
    }

    @Test
    public void newShopBalanceEndsRightAfterACreditLossAndAGain() throws Exception {
        ShopBoxNew shop = field(menu(), "shopBoxNew");
        run(() -> shop.fadeIn());
        long weekly = 0;
        // Looks up the weekly tournament's id in the server's tournament map. If no tournament has
        // that name, weekly stays 0.
        for (Object t : ((Map<?, ?>) field(field(server, "com"), "tournaments")).values()) {
            if ("Weekly tournament".equals(field(t, "name"))) {
                weekly = field(t, "id");
            }
        }
        // Joining with a fee of 50 is the credit loss, which the client reports as a last change
        // of -50 before the voucher gain follows.
        MessageManager.getInstance().sendTournamentJoin(weekly, 50);
        waitFor(() -> MessageReceiver.getInstance().getLastCreditChange() == -50);
        redeem("AFTERLOSS", 20);
        // Six rounds of `act()` with 500 ms sleeps give the label about three seconds to settle.
        // For example, 1000 then 950 then 970 must end showing "970".
        for (int i = 0; i < 6; i++) {
            act();
            Thread.sleep(500);
        }
        assertEquals(String.valueOf(serverCredits()), onGdx(() -> ((Label) field(shop, "balanceLabel")).getText().toString()));
    }

    // ---------------------------------------------------------------- helpers

    /** Books a voucher of the stand-in for the client and waits for the credit change. */
    private static void redeem(String code, long credits) throws Exception {
        // Reads the starting balance from the server, so server and client should agree before the
        // call. The code is put into the server's voucher map, sent, and waited for on the client
        // side.
        long before = serverCredits();
        ((Map<String, Long>) field(field(server, "com"), "vouchers")).put(code, credits);
        MessageManager.getInstance().sendCouponCode(code);
        waitFor(() -> MessageReceiver.getInstance().getMyUser().getCredits() == before + credits);
    }

    private static void enterCode(VoucherBox voucher, String code) throws Exception {
        SchnopsnTextfield field = field(voucher, "codeField");
        // The field is cleared first so a second code does not add to the first. The click then
        // focuses it for typing, and the yes button submits.
        run(() -> field.setText(""));
        click(field);
        type(code);
        click(voucher.yesButton);
    }

    private static Object serverUser() throws Exception {
        // The server keys its users by id, so the client's own id selects its record.
        return ((Map<?, ?>) field(server, "users")).get(MessageReceiver.getInstance().getMyUser().getId());
    }

    private static long serverCredits() throws Exception {
        // Locks the server so the credits are not read while the server changes them.
        synchronized (server) {
            return field(serverUser(), "credits");
        }
    }

    /**
     * True when a single log entry holds every part. With no parts any entry matches, and with an
     * empty log the result is false.
     */
    private static boolean logged(String... parts) {
        for (String entry : Fixture.log(server)) {
            boolean all = true;
            for (String part : parts) {
                all &= entry.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private static void home() throws Exception {
        run(() -> gameDelegate.setScreen(new HomeScreen(gameDelegate)));
        // Also waits for `bottomElement`, because tests click the shop button through it.
        waitFor(() -> menu() instanceof HomeScreenActor && menu().bottomElement != null);
    }

    /** The shop row (ShopBox) showing the title. */
    private static Group row(Table table, String title) throws Exception {
        // Runs on the GL thread and fails the test when no row has a label with that exact text.
        // Every child of the table is treated as a Group.
        return onGdx(() -> {
            for (Actor row : table.getChildren()) {
                if (labels((Group) row, title) > 0) {
                    return (Group) row;
                }
            }
            throw new AssertionError("no row " + title);
        });
    }

    private static SchnopsnTextButton button(Group row) {
        // Looks only at the row's direct children and returns the first text button.
        for (Actor a : row.getChildren()) {
            if (a instanceof SchnopsnTextButton) {
                return (SchnopsnTextButton) a;
            }
        }
        throw new AssertionError("no button");
    }

    private static int labels(Group group, String text) {
        int n = 0;
        for (Actor a : group.getChildren()) {
            // Counts only direct-child labels whose text matches exactly, so nested labels are not
            // counted.
            n += a instanceof Label && ((Label) a).getText().toString().equals(text) ? 1 : 0;
        }
        return n;
    }
}
