package com.galmemex.schnopsn;

import com.galmemex.schnopsn.iap.IAPProduct;
import com.galmemex.schnopsn.iap.IAPPurchaseFlowListener;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.InterstitialNetwork;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.List;

/**
 * What the platform (desktop or Android launcher) offers the game: device data and local keys,
 * store purchases, ads, surveys, native login, photos, invites and app state.
 */
public interface GameListener {

    enum PHOTO_OPTION {
        LIBRARY
    }

    /**
     * Fills in OS version, package name and version number.
     */
    void addDeviceInfos(SchnopsnSettingsData settings);

    /**
     * Key/value storage that survives a reinstall where the platform has one.
     */
    String getLocalKey(String key);

    void putLocalKey(String key, String value);

    void confirmLoginDone();

    boolean isAppActive();

    void setNativeCallbackListener(NativeCallbackListener listener);

    FacebookDelegate getFacebookDelegate();

    /**
     * provider null lets the platform choose its own sign-in (Apple or Google).
     */
    void loginNative(String provider, NativeLoginListener listener);

    void logoutNative();

    void getHelpshiftNotificationCount(HelpshiftListener listener);

    List<IAPProduct> getIAPProducts();

    void purchaseProduct(IAPProduct product, IAPPurchaseFlowListener listener);

    void prepareInterstitial(InterstitialNetwork network);

    void showInterstitial(int type);

    boolean isPollfishReady();

    void showPollfish();

    void showPollfishOfferwall();

    void openNativeRatingStore();

    void ratingBoxOpen();

    void requestPhoto(PhotoListener listener, PHOTO_OPTION option);

    /**
     * Shares an invite link of the given kind ("INVITE", "FIREBASE", "TEAMS") carrying data.
     */
    void inviteSingular(String kind, JSONObject data);
}
