package com.galmemex.schnopsn;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.pm.PackageInfoCompat;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.galmemex.schnopsn.ads.IAndroidAds;
import com.galmemex.schnopsn.ads.applovin.ApplovinAdsManager;
import com.galmemex.schnopsn.ads.google.GoogleAdsManager;
import com.galmemex.schnopsn.firebase.RealtimeManagerAndroid;
import com.galmemex.schnopsn.firebase.SchnopsnFirebaseMessagingService;
import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.IFirebaseLogger;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InterstitialNetwork;
import com.galmemex.schnopsn.utility.PollfishManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The Android start: a libGDX AndroidApplication running the GameDelegate, and the game's Android
 * GameListener and Firebase logger. It hands the game its Facebook delegate, the ads manager the
 * settings choose, the realtime database and the push notifications; activity results go to
 * Facebook (or to a photo request). The Play store billing is not available: it offers no
 * products and every purchase ends unpaid.
 */
public class AndroidLauncher extends AndroidApplication implements GameListener, IFirebaseLogger {
    private static final String TAG = "Schnopsn";
    private static final int PHOTO_REQUEST = 7001;

    /**
     * The running launcher; pushes reach the game through it.
     */
    private static AndroidLauncher instance;

    private GameDelegate gameDelegate;
    private AndroidFacebookManager facebookManager;
    private IAndroidAds ads;
    private FirebaseAnalytics firebaseAnalytics;
    private NativeCallbackListener nativeCallbackListener;
    private PhotoListener photoListener;
    private boolean appActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        SchnopsnLog.firebaseLogger = this;
        facebookManager = new AndroidFacebookManager(this);
        RealtimeManager.getInstance().setDatabase(new RealtimeManagerAndroid());
        gameDelegate = new GameDelegate(this);
        initialize(gameDelegate, new AndroidApplicationConfiguration());

        ads = SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin") ? new ApplovinAdsManager() : new GoogleAdsManager();
        // Ads load once the SDK is ready, so the ad check runs again then.
        ads.init(this, () -> postRunnable(() -> InterstitialManager.getInstance().adCheck()));
        SchnopsnFirebaseMessagingService.getDeviceToken(this);
        pushFromIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        pushFromIntent(intent);
    }

    /**
     * A tapped notification starts the launcher with the push payload in the extra "json".
     */
    private void pushFromIntent(Intent intent) {
        if (intent != null && intent.getDataString() != null) {
            // an opened link: after the next logon FluidDataManager hands a team link on as a deep link
            SchnopsnSettingsData.getInstance().setForwardURI(intent.getDataString());
        }
        String json = intent != null ? intent.getStringExtra("json") : null;
        if (json != null) {
            intent.removeExtra("json");
            JSONPushMessageReceived(new JSONObject(json), false);
        }
    }

    /**
     * A push for the game: its "type" is the action. In the foreground it arrived while playing;
     * otherwise the user opened the app by tapping its notification.
     */
    public static void JSONPushMessageReceived(JSONObject pushData, boolean inForeground) {
        SchnopsnLog.v("PUSH received " + pushData + " in foreground: " + inForeground);
        final AndroidLauncher launcher = instance;
        if (launcher != null) {
            final PushNotification notification = new PushNotification(pushData.optString("type", null), !inForeground);
            launcher.postRunnable(() -> launcher.gameDelegate.setPushNotification(notification));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appActive = true;
        if (nativeCallbackListener != null) {
            postRunnable(() -> nativeCallbackListener.onAppFocus());
        }
    }

    @Override
    protected void onPause() {
        appActive = false;
        if (nativeCallbackListener != null) {
            postRunnable(() -> nativeCallbackListener.onAppEnterBackground());
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHOTO_REQUEST) {
            photoPicked(resultCode == RESULT_OK && data != null ? data.getData() : null);
        } else {
            facebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ---- GameListener

    @Override
    public void addDeviceInfos(SchnopsnSettingsData settings) {
        settings.setOsVersion("Android " + Build.VERSION.RELEASE);
        settings.setPackageName(getPackageName());
        try {
            settings.setVersionNumber(PackageInfoCompat.getLongVersionCode(getPackageManager().getPackageInfo(getPackageName(), 0)));
        } catch (PackageManager.NameNotFoundException e) {
            SchnopsnLog.v("No package info: " + SchnopsnUtils.stackTraceToString(e));
        }
        if (SchnopsnFirebaseMessagingService.devtoken != null) {
            settings.setGcmDeviceToken(SchnopsnFirebaseMessagingService.devtoken);
        }
    }

    private SharedPreferences localKeys() {
        return getSharedPreferences("SchnopsnLocalKeys", Context.MODE_PRIVATE);
    }

    @Override
    public String getLocalKey(String key) {
        return localKeys().getString(key, null);
    }

    @Override
    public void putLocalKey(String key, String value) {
        localKeys().edit().putString(key, value).apply();
    }

    /**
     * Logged on: the push token and whether notifications may be shown go to the server with the
     * next logon, and the online users are followed in the realtime database.
     */
    @Override
    public void confirmLoginDone() {
        RealtimeManager.getInstance().addUserListener();
        SchnopsnSettingsData.getInstance().setAndroidPushPermission(NotificationManagerCompat.from(this).areNotificationsEnabled());
        if (SchnopsnFirebaseMessagingService.devtoken != null) {
            SchnopsnSettingsData.getInstance().setGcmDeviceToken(SchnopsnFirebaseMessagingService.devtoken);
        } else {
            SchnopsnFirebaseMessagingService.getDeviceToken(this);
        }
    }

    @Override
    public boolean isAppActive() {
        return appActive;
    }

    @Override
    public void setNativeCallbackListener(NativeCallbackListener listener) {
        nativeCallbackListener = listener;
    }

    @Override
    public FacebookDelegate getFacebookDelegate() {
        return facebookManager;
    }

    /**
     * This build has no native (Google) sign-in.
     */
    @Override
    public void loginNative(String provider, NativeLoginListener listener) {
        listener.loginFailed("Native login is not available on this device");
    }

    @Override
    public void logoutNative() {
        SchnopsnLog.v("No native login to log out of");
    }

    /**
     * No support chat on Android, so there are never unread support messages.
     */
    @Override
    public void getHelpshiftNotificationCount(HelpshiftListener listener) {
        postRunnable(() -> listener.helpshiftUpdated(0));
    }

    @Override
    public List<IAPProduct> getIAPProducts() {
        return new ArrayList<>();
    }

    @Override
    public void purchaseProduct(IAPProduct product, IAPPurchaseFlowListener listener) {
        SchnopsnLog.v("Store not available, " + product.getProductID() + " not bought");
        postRunnable(() -> listener.purchaseFinished(product, 0));
    }

    /**
     * Loads an ad of the network's type (1 interstitial, 4 optimized, 3/6 rewarded, 7 app open,
     * 8 rewarded interstitial) with its current ad unit variant.
     */
    @Override
    public void prepareInterstitial(InterstitialNetwork network) {
        final int type = network.getType();
        final int variant = network.getSubVariant();
        runOnUiThread(() -> {
            if (type == InterstitialManager.INTERSTITAL_ADMOB) ads.createInterstitial(this);
            else if (type == InterstitialManager.OPTIMIZED_ADMOB) ads.createOptimized(this, variant);
            else if (type == InterstitialManager.APP_OPEN) ads.createOpen(this, variant);
            else if (type == InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL) ads.createRewardedInterstitial(this, variant);
            else ads.createRewarded(this, type);
        });
    }

    @Override
    public void showInterstitial(int type) {
        runOnUiThread(() -> {
            if (type == InterstitialManager.INTERSTITAL_ADMOB) ads.showInterstitial(this);
            else if (type == InterstitialManager.OPTIMIZED_ADMOB) ads.showOptimized(this);
            else if (type == InterstitialManager.APP_OPEN) ads.showOpen(this);
            else if (type == InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL) ads.showRewardedInterstitial(this);
            else ads.showRewarded(this, type);
        });
    }

    /**
     * No survey provider on Android; a survey is only offered when the poll flags say so.
     */
    @Override
    public boolean isPollfishReady() {
        return PollfishManager.getInstance().isPollReady();
    }

    @Override
    public void showPollfish() {
        SchnopsnLog.v("No survey to show");
    }

    @Override
    public void showPollfishOfferwall() {
        SchnopsnLog.v("No survey offerwall to show");
    }

    @Override
    public void openNativeRatingStore() {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
    }

    @Override
    public void ratingBoxOpen() {
        SchnopsnLog.logScreen("RATEME_BOX_ANDROID");
    }

    /**
     * Lets the user pick a picture; it reaches the listener as PNG.
     */
    @Override
    public void requestPhoto(PhotoListener listener, PHOTO_OPTION option) {
        photoListener = listener;
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PHOTO_REQUEST);
    }

    private void photoPicked(Uri uri) {
        final PhotoListener listener = photoListener;
        photoListener = null;
        if (uri == null || listener == null) {
            return;
        }
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            postRunnable(() -> listener.receivedPng(png.toByteArray()));
        } catch (Exception e) {
            SchnopsnLog.v("Picture not readable: " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Shares an invite link of the kind through the apps the user picks.
     */
    @Override
    public void inviteSingular(String kind, JSONObject data) {
        Uri.Builder link = Uri.parse("https://cardgame.example/invite").buildUpon().appendQueryParameter("kind", kind)
                .appendQueryParameter("invitedby", String.valueOf(SchnopsnSettingsData.getInstance().getServerUserID()));
        for (String key : data.keySet()) {
            link.appendQueryParameter(key, String.valueOf(data.get(key)));
        }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, link.build().toString());
        startActivity(Intent.createChooser(send, null));
    }

    // ---- IFirebaseLogger: analytics to Firebase, crash log lines to the device log

    @Override
    public void crashLog(String line) {
        Log.d(TAG, line);
    }

    @Override
    public void customError(String message) {
        Log.e(TAG, message);
    }

    @Override
    public void customLogToServer(String message) {
        Log.w(TAG, message);
    }

    @Override
    public void logEvent(String event, JSONObject details) {
        Bundle params = new Bundle();
        if (details != null) {
            for (String key : details.keySet()) {
                params.putString(key, String.valueOf(details.get(key)));
            }
        }
        firebaseAnalytics.logEvent(event, params);
    }

    @Override
    public void logScreen(String screen) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.SCREEN_NAME, screen);
        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
    }
}
