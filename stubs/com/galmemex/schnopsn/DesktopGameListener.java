// Stand-in for the platform services on desktop (store, ads, surveys, rating, invites, photo picker, Helpshift, native sign-in); local keys and device data are real.
package com.galmemex.schnopsn;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InterstitialNetwork;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The desktop's GameListener and window listener. Local keys live in the "SchnopsnLocalKeys"
 * preferences. The store lists its products but every purchase ends unpaid; an ad loads at once
 * and, shown, reports a zero-value impression and closes as watched; one survey worth
 * SURVEY_REWARD credits is ready until it is shown; an invite link goes to the clipboard; there is
 * no native sign-in or Facebook; the photo picker hands over a plain picture; a minimised window
 * counts as the app in the background.
 */
public class DesktopGameListener extends Lwjgl3WindowAdapter implements GameListener {
    public static final long VERSION = 1L;
    public static final int SURVEY_REWARD = 50;

    private final List<IAPProduct> products = new ArrayList<>(Arrays.asList(
            new IAPProduct("com.schnopsn.credits500", 10001, "500 Credits", "A small credit pack", "0,99 EUR", false),
            new IAPProduct("com.schnopsn.credits1000", 10002, "1000 Credits", "A medium credit pack", "1,79 EUR", false),
            new IAPProduct("com.schnopsn.credits5000", 10003, "5000 Credits", "A big credit pack", "6,99 EUR", false),
            new IAPProduct("com.schnopsn.premium30", 10007, "Premium", "30 days without ads", "2,99 EUR", false),
            new IAPProduct("com.schnopsn.eloreset", 10008, "Elo reset", "Start again at 1000 Elo", "0,99 EUR", false),
            new IAPProduct("com.schnopsn.noads", 100020, "No ads", "Play without ads", "3,99 EUR", false)));

    private NativeCallbackListener nativeCallbackListener;
    private boolean active = true;

    public DesktopGameListener() {
        PollfishManager.getInstance().setReward(SURVEY_REWARD);
        PollfishManager.getInstance().setPollReady(true);
    }

    private Preferences localKeys() {
        return Gdx.app.getPreferences("SchnopsnLocalKeys");
    }

    @Override
    public void addDeviceInfos(SchnopsnSettingsData settings) {
        settings.setOsVersion(System.getProperty("os.name") + " " + System.getProperty("os.version"));
        settings.setPackageName("com.galmemex.schnopsn.desktop");
        settings.setVersionNumber(VERSION);
    }

    @Override
    public String getLocalKey(String key) {
        return localKeys().getString(key, null);
    }

    @Override
    public void putLocalKey(String key, String value) {
        localKeys().putString(key, value).flush();
    }

    @Override
    public void confirmLoginDone() {
        Gdx.app.log("Desktop", "logged on (no push registration on desktop)");
    }

    @Override
    public boolean isAppActive() {
        return active;
    }

    @Override
    public void iconified(boolean isIconified) {
        active = !isIconified;
        if (nativeCallbackListener != null) {
            if (isIconified) nativeCallbackListener.onAppEnterBackground();
            else nativeCallbackListener.onAppFocus();
        }
    }

    @Override
    public void setNativeCallbackListener(NativeCallbackListener listener) {
        nativeCallbackListener = listener;
    }

    @Override
    public FacebookDelegate getFacebookDelegate() {
        return null;
    }

    @Override
    public void loginNative(String provider, NativeLoginListener listener) {
        // Every native sign-in fails on the next frame, whatever the provider, where a sign-in
        // service would first open its own login screen.
        Gdx.app.postRunnable(() -> listener.loginFailed(provider));
    }

    @Override
    public void logoutNative() {
        Gdx.app.log("Desktop", "no native account to log out");
    }

    @Override
    public void getHelpshiftNotificationCount(HelpshiftListener listener) {
        // Always reports zero unread messages, where Helpshift reports the count of unread support
        // replies.
        Gdx.app.postRunnable(() -> listener.helpshiftUpdated(0));
    }

    @Override
    public List<IAPProduct> getIAPProducts() {
        return products;
    }

    @Override
    public void purchaseProduct(IAPProduct product, IAPPurchaseFlowListener listener) {
        Gdx.app.postRunnable(() -> listener.purchaseFinished(product, 0));
    }

    @Override
    public void prepareInterstitial(InterstitialNetwork network) {
        // Reports the ad as loaded at once, within this call, while an ad network answers a load
        // only after its request returns.
        InterstitialManager.getInstance().interstitialLoaded(network.getType());
    }

    @Override
    public void showInterstitial(int type) {
        Gdx.app.postRunnable(() -> {
            InterstitialManager.getInstance().paidEventCallback("desktop" + type, "Desktop", 0L, "EUR", 0);
            InterstitialManager.getInstance().interstitialClosed(type, true, true);
        });
    }

    @Override
    public boolean isPollfishReady() {
        return PollfishManager.getInstance().isPollReady();
    }

    /**
     * The survey counts as answered at once; its credits come from the survey provider to the game server.
     */
    @Override
    public void showPollfish() {
        Gdx.app.log("Desktop", "survey answered");
        PollfishManager.getInstance().setPollReady(false);
    }

    @Override
    public void showPollfishOfferwall() {
        Gdx.app.log("Desktop", "no survey offers on desktop");
    }

    @Override
    public void openNativeRatingStore() {
        Gdx.app.log("Desktop", "no app store to rate in on desktop");
    }

    @Override
    public void ratingBoxOpen() {
        Gdx.app.log("Desktop", "rating box open");
    }

    @Override
    public void requestPhoto(PhotoListener listener, PHOTO_OPTION option) {
        // The option is ignored and no picker opens: a fixed 64 by 64 teal square is encoded as
        // PNG and handed over within this call, unlike a device picker, which waits for the user's
        // choice.
        Pixmap picture = new Pixmap(64, 64, Pixmap.Format.RGBA8888);
        picture.setColor(Color.TEAL);
        picture.fill();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            PixmapIO.PNG writer = new PixmapIO.PNG();
            writer.write(png, picture);
            writer.dispose();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } finally {
            picture.dispose();
        }
        listener.receivedPng(png.toByteArray());
    }

    @Override
    public void inviteSingular(String kind, JSONObject data) {
        StringBuilder link = new StringBuilder("https://cardgame.example/invite?kind=").append(kind)
                .append("&invitedby=").append(SchnopsnSettingsData.getInstance().getServerUserID());
        for (String key : data.keySet()) {
            link.append('&').append(key).append('=').append(URLEncoder.encode(String.valueOf(data.get(key)), StandardCharsets.UTF_8));
        }
        Gdx.app.getClipboard().setContents(link.toString());
        Gdx.app.log("Desktop", "invite link copied: " + link);
    }
}
