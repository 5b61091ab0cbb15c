/*
 * Wraps the Google Mobile Ads SDK behind the IAndroidAds interface and loads and shows five kinds
 * of full-screen ad: a standard interstitial (optionally preceded by a Prebid demand fetch), an
 * optimized interstitial, two rewarded video slots, a rewarded interstitial and an app open ad.
 * Each create method starts an asynchronous load whose callback stores the ad in a per-kind field
 * and reports loaded or failed to the InterstitialManager singleton. Each show method presents the
 * stored ad once, clears the field, and reports not-ready when nothing is stored. Every loaded ad
 * gets a paid-event listener that sends revenue to Firebase Analytics, InterstitialManager and
 * Singular, so init must run first to set the Firebase instance that path uses.
 */
package com.galmemex.schnopsn.ads.google;

import android.app.Activity;
import android.os.Bundle;

import com.galmemex.schnopsn.ads.AdInitFinishedCallback;
import com.galmemex.schnopsn.ads.IAndroidAds;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

import java.util.EnumSet;
import java.util.Map;

import org.prebid.mobile.admob.AdMobMediationInterstitialUtils;
import org.prebid.mobile.admob.PrebidInterstitialAdapter;
import org.prebid.mobile.api.data.AdUnitFormat;
import org.prebid.mobile.api.data.FetchDemandResult;
import org.prebid.mobile.api.mediation.MediationInterstitialAdUnit;
import org.prebid.mobile.api.mediation.listeners.OnFetchCompleteListener;

/**
 * Holds at most one loaded ad per slot; the create methods fill a slot and the show methods empty
 * it, so callers must alternate create and show per kind.
 */
public class GoogleAdsManager implements IAndroidAds {

    /**
     * Unit id shared by createInterstitial and createInterstitialWithPrebid; both load through
     * interstitialLoadCallback into admobInterstitial.
     */
    private static final String admobAdId = "<ADMOB_INTERSTITIAL_UNIT_ID>";
    private InterstitialAd admobInterstitial;
    /**
     * Adapter class name taken from the response that delivered the current admobInterstitial.
     */
    private String admobInterstitialMediationClass;

    /**
     * Default unit for createOptimized; used for any type other than 0 and 1, which pick the two
     * variants below.
     */
    private static final String admobOptimizedAdId = "<ADMOB_OPTIMIZED_UNIT_ID>";
    private static final String admobOptimizedAdIdNaked = "<ADMOB_OPTIMIZED_NAKED_UNIT_ID>";
    private static final String admobOptimizedAdIdNakedMedium = "<ADMOB_OPTIMIZED_NAKED_MEDIUM_UNIT_ID>";
    /**
     * Filled by the createOptimized load callback and cleared by showOptimized; the two
     * interstitial slots are independent, so both can hold an ad at once.
     */
    private InterstitialAd admobOptimizedInterstitial;
    private String admobOptimizedInterstitialMediationClass;

    /**
     * Picked by createRewarded for any type other than REWARDEDVIDEO_ADMOB; the ad lands in
     * admobVideoAdOptimized.
     */
    private static final String ADMOB_REWARDED_ID_OPTIMIZED = "<ADMOB_REWARDED_OPTIMIZED_UNIT_ID>";
    private RewardedAd admobVideoAdOptimized;
    private String admobVideoAdOptimizedMediationClass;

    /**
     * Picked by createRewarded only when type equals REWARDEDVIDEO_ADMOB; the ad lands in
     * admobVideoAd.
     */
    private static final String ADMOB_REWARDED_ID_LITE = "<ADMOB_REWARDED_LITE_UNIT_ID>";
    private RewardedAd admobVideoAd;
    private String admobVideoAdMediationClass;

    /**
     * createRewardedInterstitial uses this unit for type 0 and the next one for any other type.
     */
    private static final String ADMOB_REWARDED_INTERSTITIAL_HIGH = "<ADMOB_REWARDED_INTERSTITIAL_HIGH_UNIT_ID>";
    private static final String ADMOB_REWARDED_INTERSTITIAL = "<ADMOB_REWARDED_INTERSTITIAL_UNIT_ID>";
    /**
     * Single slot for both rewarded interstitial units, so a second completed load replaces
     * whatever ad the first one stored.
     */
    private RewardedInterstitialAd rewardedInterstitialAd;

    /**
     * createOpen uses this unit for type 0 and admobOpenAdId for any other type; both fill the
     * single openAd slot.
     */
    private static final String admobOpenAdIdHigh = "<ADMOB_OPEN_AD_HIGH_UNIT_ID>";
    private static final String admobOpenAdId = "<ADMOB_OPEN_AD_UNIT_ID>";
    private AppOpenAd openAd;
    /**
     * Keeps a reference to the app open ad after showOpen clears openAd.
     */
    private AppOpenAd lastShownAppOpenAd;

    /**
     * Guards against starting a second standard interstitial load while one is in flight; set when
     * a load begins and cleared by either outcome in interstitialLoadCallback.
     */
    private boolean admobInterstitialLoading = false;
    /**
     * Same guard for the optimized slot, cleared by either outcome of the load callback in
     * createOptimized.
     */
    private boolean admobInterstitialOptimizedLoading = false;

    /**
     * Points at whichever interstitial, standard or optimized, was shown last, since both show
     * methods write it after clearing their own slot.
     */
    private InterstitialAd lastShownInterstitial;

    /**
     * Set only in init; paidEventGotten dereferences it, so a paid event arriving before init
     * would find it null.
     */
    FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Flattens a load failure into a JSON object for the logScreen analytics calls; adUnit is the
     * unit id the request was made for, because the error itself does not carry it.
     */
    public JSONObject loadAdErrorJSON(LoadAdError e, String adUnit) {
        JSONObject object = new JSONObject();

        object.put("unit", adUnit);
        object.put("code", e.getCode());
        object.put("domain", e.getDomain());
        object.put("message", e.getMessage());
        object.put("string", e.toString());

        // Cause fields are added only when the SDK attached an underlying cause, so consumers must
        // treat causeCode, causeDomain and causeMessage as optional.
        if (e.getCause() != null) {
            object.put("causeCode", e.getCause().getCode());
            object.put("causeDomain", e.getCause().getDomain());
            object.put("causeMessage", e.getCause().getMessage());
        }

        SchnopsnLog.v("INTMAN: Load Ad Error " + e.toString());

        return object;
    }

    /**
     * Records one ad-revenue event, called from every paid-event listener in this class; adFormat
     * is one of the tags INTER, REWARDED, REWARDEDINTER or APPOPEN passed by the caller.
     */
    public void paidEventGotten(String adUnit, String adSource, AdValue adValue, String adFormat) {
        Bundle adSingularBundle = new Bundle();
        adSingularBundle.putString(FirebaseAnalytics.Param.AD_PLATFORM, "adMob");
        adSingularBundle.putString(FirebaseAnalytics.Param.AD_SOURCE, adSource);
        adSingularBundle.putString(FirebaseAnalytics.Param.AD_FORMAT, adFormat);
        adSingularBundle.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, adUnit);
        // The SDK reports value in micros; dividing by one million gives currency units, e.g.
        // 1250000 micros becomes 1.25.
        adSingularBundle.putDouble(FirebaseAnalytics.Param.VALUE, adValue.getValueMicros() / (double) 1000000);
        // The Firebase bundle always labels the value as USD, whereas the InterstitialManager call
        // below passes the currency code the SDK reported.
        adSingularBundle.putString(FirebaseAnalytics.Param.CURRENCY, "USD");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, adSingularBundle);

        // Raw micros, currency code and precision type go to InterstitialManager unconverted, so
        // that side does its own scaling.
        InterstitialManager.getInstance().paidEventCallback(adUnit, adSource, adValue.getValueMicros(), adValue.getCurrencyCode(), adValue.getPrecisionType());
    }

    /**
     * Must run before any paid event can fire, because it sets mFirebaseAnalytics; the callback
     * signals completion only after SDK initialization finishes.
     */
    @Override
    public void init(Activity activity, AdInitFinishedCallback cb) {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        SchnopsnLog.logScreen("INIT_ADS_ADMOB");

        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                // Logs each mediation adapter's description, latency and state so adapter start-up
                // problems show in the verbose log.
                Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
                for (String adapterClass : statusMap.keySet()) {
                    AdapterStatus status = statusMap.get(adapterClass);
                    SchnopsnLog.v("INTMAN Adapter name:" + adapterClass + ", Description: " + status.getDescription() + ", Latency: " + status.getLatency() + ", State: " + status.getInitializationState());
                }

                // Runs after the loop, so the caller learns of completion only once every adapter
                // status has been logged.
                cb.adInitFinished();
            }
        });
    }


    /**
     * type 0 selects the high unit and any other value the regular one; the result is reported
     * under REWARDEDVIDEO_ADMOB_INTERSTITIAL whichever unit was used.
     */
    @Override
    public void createRewardedInterstitial(Activity activity, int type) {
        SchnopsnLog.v("INTMAN ADMOB VIDEO LOADING type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + "!!!");
        String adId;
        if (type == 0) adId = ADMOB_REWARDED_INTERSTITIAL_HIGH;
        else adId = ADMOB_REWARDED_INTERSTITIAL;

        // Final copy of the chosen unit so the anonymous failure callback can include it in the
        // error JSON.
        final String theunit = adId;
        RewardedInterstitialAd.load(activity, adId, getAdRequest(), new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedInterstitialAd rewardedAd) {
                // Attached on load so revenue from this ad is reported through paidEventGotten and
                // singularRevenue with the REWARDEDINTER tag.
                rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue v) {
                        paidEventGotten(rewardedAd.getAdUnitId(), rewardedAd.getResponseInfo().getMediationAdapterClassName(), v, "REWARDEDINTER");
                        singularRevenue(v, rewardedAd.getAdUnitId(), rewardedAd.getResponseInfo().getMediationAdapterClassName());
                    }
                });
                String mediationClass = rewardedAd.getResponseInfo().getMediationAdapterClassName();
                // Stored before InterstitialManager is notified, so a show triggered from that
                // notification already finds the ad.
                rewardedInterstitialAd = rewardedAd;
                SchnopsnLog.v("INTMAN REWARDED INTERSTITIAL  type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": onAdLoaded with network " + mediationClass);
                InterstitialManager.getInstance().interstitialLoaded(InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL);

            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                SchnopsnLog.v("INTMAN REWARDED INTERSTITIAL type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": onAdFailedToLoad " + loadAdError.toString());
                // The failure goes to analytics with the unit id so the two units can be told
                // apart, then the manager is told the load failed.
                SchnopsnLog.logScreen("FAIL_LOAD_REWARDEDINTERSTITIAL_ADMOB", loadAdErrorJSON(loadAdError, theunit));
                InterstitialManager.getInstance().interstitialFailed(InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL);
            }
        });
    }

    /**
     * Shows the stored rewarded interstitial once; the outcome reaches InterstitialManager through
     * the reward listener or the dismiss callback below.
     */
    @Override
    public void showRewardedInterstitial(final Activity activity) {

        if (rewardedInterstitialAd != null) {
            SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": rewarded video is playing");
            try {
                // One-element array because anonymous classes can only capture effectively final
                // locals; it lets the reward listener tell the dismiss callback that a reward was
                // already reported.
                final boolean[] bEarned = {false};
                rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": onAdShowedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": onAdFailedToShowFullScreenContent");
                        InterstitialManager.getInstance().interstitialFailed(InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": onAdDismissedFullScreenContent");
                        // When the user earned the reward, onUserEarnedReward already called
                        // interstitialClosed with rewarded true, so the dismissal is logged only;
                        // otherwise the close is reported with rewarded false.
                        if (!bEarned[0]) {
                            InterstitialManager.getInstance().interstitialClosed(InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL, false, true);
                        } else {
                            SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": already earned");
                        }
                        // Resets the flag after dismissal; the array belongs to this single show
                        // call, since each call creates a new one.
                        bEarned[0] = false;
                    }
                });

                // Reports the reward at once rather than waiting for dismissal, and sets the flag
                // first so the later dismiss callback skips its own close report.
                rewardedInterstitialAd.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": onUserEarnedReward");
                        bEarned[0] = true;

                        InterstitialManager.getInstance().interstitialClosed(InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL, true, true);
                    }
                });
                // Cleared only after show returns normally; if show throws, the catch skips this
                // line and the ad stays stored for another attempt.
                rewardedInterstitialAd = null;
            } catch (Exception e) {
                SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO type " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + ": show error " + e.getMessage());
            }
        } else {
            SchnopsnLog.v("INTMAN ADMOB REWARDED INTERSTITIAL VIDEO: rewarded video  " + InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL + " is not ready yet");
            // With nothing loaded, the manager is told directly so it does not wait for a show
            // outcome that will never come.
            InterstitialManager.getInstance().interstitialNotReady(InterstitialManager.REWARDEDVIDEO_ADMOB_INTERSTITIAL);
        }
    }

    /**
     * type REWARDEDVIDEO_ADMOB_OPTIMIZED reads the optimized slot and any other value reads the
     * lite slot; the callbacks report under the same type that was passed in.
     */
    @Override
    public void showRewarded(final Activity activity, final int type) {

        // Picks the slot to show, e.g. REWARDEDVIDEO_ADMOB_OPTIMIZED gives admobVideoAdOptimized
        // and REWARDEDVIDEO_ADMOB gives admobVideoAd.
        RewardedAd ad = admobVideoAd;
        if (type == InterstitialManager.REWARDEDVIDEO_ADMOB_OPTIMIZED) ad = admobVideoAdOptimized;

        if (ad != null) {
            SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO type " + type + ": rewarded video is playing");
            try {
                // Local one-element flag so the reward listener and the dismiss callback of this
                // one show share state, as in showRewardedInterstitial.
                final boolean[] bEarned = {false};
                ad.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when ad is shown.
                        SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO type " + type + ": onAdShowedFullScreenContent");
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO type " + type + ": onAdFailedToShowFullScreenContent");
                        InterstitialManager.getInstance().interstitialFailed(type);
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO type " + type + ": onAdDismissedFullScreenContent");
                        // Skips the close report when the reward listener has already sent
                        // interstitialClosed with rewarded true, so the manager does not get a
                        // second close for the same show.
                        if (!bEarned[0]) {
                            InterstitialManager.getInstance().interstitialClosed(type, false, true);
                        } else {
                            SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO type " + type + ": already earned");
                        }
                        bEarned[0] = false;
                    }
                });

                // The reward is reported as soon as it is earned, and the flag is set first so the
                // dismissal that follows is only logged.
                ad.show(activity, new OnUserEarnedRewardListener() {
                    @Override
                    public void onUserEarnedReward(RewardItem rewardItem) {
                        SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO type " + type + ": onUserEarnedReward");
                        bEarned[0] = true;

                        InterstitialManager.getInstance().interstitialClosed(type, true, true);
                    }
                });
                // Clears the same slot that was read above, using the same type test; if show
                // threw, this line is skipped and the slot keeps its ad.
                if (type == InterstitialManager.REWARDEDVIDEO_ADMOB_OPTIMIZED) admobVideoAdOptimized = null;
                else admobVideoAd = null;
            } catch (Exception e) {
                SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO type " + type + ": show error " + e.getMessage());
            }
        } else {
            SchnopsnLog.v("INTMAN ADMOB REWARDED VIDEO: rewarded video  " + type + " is not ready yet");
            InterstitialManager.getInstance().interstitialNotReady(type);
        }
    }

    /**
     * Presents the standard interstitial; its dismiss and failure reporting come from the callback
     * getFccInterstitial attached at load time.
     */
    @Override
    public void showInterstitial(Activity activity) {

        if (admobInterstitial != null) {
            SchnopsnLog.v("INTMAN INTERSTITIAL: admob is presenting interstitial");
            try {
                admobInterstitial.show(activity);
                // The shown ad is kept in lastShownInterstitial before the slot is cleared, so a
                // new createInterstitial call is allowed to load again.
                lastShownInterstitial = admobInterstitial;
                admobInterstitial = null;
            } catch (Exception e) {
                SchnopsnLog.v("INTMAN INTERSTITIAL: show error " + e.getMessage());
            }
        } else {
            SchnopsnLog.v("INTMAN INTERSTITAL: admob interstitial is not ready yet");
            InterstitialManager.getInstance().interstitialNotReady(InterstitialManager.INTERSTITAL_ADMOB);
        }
    }

    /**
     * Same flow as showInterstitial for the optimized slot; its full-screen callback was attached
     * in createOptimized's load callback.
     */
    @Override
    public void showOptimized(Activity activity) {

        if (admobOptimizedInterstitial != null) {
            SchnopsnLog.v("INTMAN INTERSTITIAL: admob optimized is presenting interstitial");
            try {
                admobOptimizedInterstitial.show(activity);
                lastShownInterstitial = admobOptimizedInterstitial;
                admobOptimizedInterstitial = null;
            } catch (Exception e) {
                SchnopsnLog.v("INTMAN INTERSTITIAL: show error " + e.getMessage());
            }
        } else {
            SchnopsnLog.v("INTMAN INTERSTITAL: admob optimized interstitial is not ready yet");
            InterstitialManager.getInstance().interstitialNotReady(InterstitialManager.OPTIMIZED_ADMOB);
        }
    }

    /**
     * Presents the app open ad; unlike the interstitials, its full-screen callback is attached
     * here at show time rather than at load.
     */
    @Override
    public void showOpen(Activity activity) {
        if (openAd != null) {
            SchnopsnLog.v("INTMAN SHOWADOPEN");
            openAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    // Called when fullscreen content is dismissed.
                    SchnopsnLog.i("INTMAN Open Ad dismissed!");

                    // Dismissal reports a close with rewarded false, since app open ads carry no
                    // reward.
                    InterstitialManager.getInstance().interstitialClosed(InterstitialManager.APP_OPEN, false, true);
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    SchnopsnLog.logScreen("SHOW_OPEN_AD_FAILED");
                    SchnopsnLog.e("Open Ad error: " + adError.getMessage());

                    InterstitialManager.getInstance().interstitialFailed(InterstitialManager.APP_OPEN);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    SchnopsnLog.logScreen("SHOW_OPEN_AD_SUCCESS");
                    // Called when fullscreen content is shown.
                }
            });

            // The slot is cleared right after show, so the next showOpen reports not-ready until
            // createOpen loads again.
            openAd.show(activity);
            lastShownAppOpenAd = openAd;
            openAd = null;
        } else {
            SchnopsnLog.v("INTMAN No Open Ad prepared");

            InterstitialManager.getInstance().interstitialNotReady(InterstitialManager.APP_OPEN);
        }
    }

    /**
     * Builds the request used by every plain load; when the stored consent setting says declined,
     * the AdMob adapter gets the npa extra set to 1, which asks for non-personalized ads.
     */
    public AdRequest getAdRequest() {
        if (SchnopsnSettingsData.getInstance().isConsentDeclined()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        } else {
            return new AdRequest.Builder()
                    .build();
        }
    }

    /**
     * Same consent handling as getAdRequest, and also attaches prebidExtras for
     * PrebidInterstitialAdapter; createInterstitialWithPrebid passes the same Bundle it hands to
     * the Prebid mediation utilities.
     */
    public AdRequest getPrebidAdRequest(Bundle prebidExtras) {
        if (SchnopsnSettingsData.getInstance().isConsentDeclined()) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .addNetworkExtrasBundle(PrebidInterstitialAdapter.class, prebidExtras)
                    .build();
        } else {
            return new AdRequest.Builder()
                    .addNetworkExtrasBundle(PrebidInterstitialAdapter.class, prebidExtras)
                    .build();
        }
    }

    /**
     * Static because it uses only its arguments; converts micros the same way as paidEventGotten,
     * e.g. 2500 micros becomes 0.0025, and tags the revenue with the unit id and adapter class
     * name.
     */
    public static void singularRevenue(AdValue adValue, String adUnitId, String mediationClass) {
        SingularAdData adData = new SingularAdData("AdMob", adValue.getCurrencyCode(), adValue.getValueMicros() / (double) 1000000);
        adData.withAdUnitId(adUnitId).withNetworkName(mediationClass);

        Singular.adRevenue(adData);
    }

    /**
     * Returns a fresh callback each call, attached to each standard interstitial when it loads;
     * every event is reported under INTERSTITAL_ADMOB.
     */
    public FullScreenContentCallback getFccInterstitial() {
        return new FullScreenContentCallback() {
            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                SchnopsnLog.v("INTMAN INTERSTITIAL admob onAdFailedToShowFullScreenContent");
                InterstitialManager.getInstance().interstitialFailed(InterstitialManager.INTERSTITAL_ADMOB);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                SchnopsnLog.v("INTMAN INTERSTITIAL admob onAdOpened");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                SchnopsnLog.v("INTMAN INTERSTITIAL admob interstitial did dismiss screen");
                // Dismissal of a plain interstitial is a close with rewarded false.
                InterstitialManager.getInstance().interstitialClosed(InterstitialManager.INTERSTITAL_ADMOB, false, true);
            }

            @Override
            public void onAdImpression() {
                SchnopsnLog.v("INTMAN INTERSTITIAL admob onAdImpression");
            }
        };
    }

    /**
     * Shared load callback for both standard interstitial paths; unit is used only to label the
     * failure JSON, since the loaded ad supplies its own unit id.
     */
    public InterstitialAdLoadCallback interstitialLoadCallback(String unit) {
        return new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(final InterstitialAd interstitialAd) {

                String mediationClass = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                SchnopsnLog.v("INTMAN INTERSTITIAL admob interstitial received an ad fronm " + mediationClass);
                SchnopsnLog.logScreen("LOAD_INTERSTITIAL_ADMOB");
                InterstitialManager.getInstance().interstitialLoaded(InterstitialManager.INTERSTITAL_ADMOB);

                // Storing the ad, attaching its full-screen callback and clearing the loading flag
                // together let the next createInterstitial call skip loading until this ad has
                // been shown.
                admobInterstitial = interstitialAd;
                admobInterstitial.setFullScreenContentCallback(getFccInterstitial());
                admobInterstitialLoading = false;
                admobInterstitialMediationClass = mediationClass;

                // Revenue for this ad goes to Firebase, InterstitialManager and Singular under the
                // INTER tag.
                interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue v) {
                        paidEventGotten(interstitialAd.getAdUnitId(), interstitialAd.getResponseInfo().getMediationAdapterClassName(), v, "INTER");
                        singularRevenue(v, interstitialAd.getAdUnitId(), interstitialAd.getResponseInfo().getMediationAdapterClassName());
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                // Handle the error
                InterstitialManager.getInstance().interstitialFailed(InterstitialManager.INTERSTITAL_ADMOB);
                SchnopsnLog.v("INTMAN INTERSTITIAL admob onAdFailedToLoad " + loadAdError.toString());
                SchnopsnLog.logScreen("FAIL_LOAD_INTERSTITIAL_ADMOB", loadAdErrorJSON(loadAdError, unit));
                // Clearing the flag on failure is what lets a later createInterstitial call retry;
                // if it stayed set, every later request would be skipped.
                admobInterstitialLoading = false;
            }
        };
    }

    /**
     * Loads the standard interstitial after a Prebid demand fetch instead of directly, and uses
     * the same slot, flag and callback as createInterstitial, so the two paths cannot load at the
     * same time.
     */
    public void createInterstitialWithPrebid(final Activity activity) {

        // Does nothing while an ad is stored or a load is running.
        if (admobInterstitial == null && !admobInterstitialLoading) {
            Bundle extras = new Bundle();
            // The request is built before the fetch and captured by the listener; extras is the
            // same Bundle object passed to AdMobMediationInterstitialUtils on the next line.
            final AdRequest rea = getPrebidAdRequest(extras);

            final AdMobMediationInterstitialUtils mediationUtils = new AdMobMediationInterstitialUtils(extras);
            // The ad unit asks only for the video format for this placement.
            final MediationInterstitialAdUnit prebidInterstitial = new MediationInterstitialAdUnit(activity, "imp-prebid-display-interstitial-320-480", EnumSet.of(AdUnitFormat.VIDEO), mediationUtils);

            // The loading flag is set before the fetch starts, so the guard holds while demand is
            // fetched.
            admobInterstitialLoading = true;

            prebidInterstitial.fetchDemand(new OnFetchCompleteListener() {
                @Override
                public void onComplete(FetchDemandResult fetchDemandResult) {
                    SchnopsnLog.v("INTMAN: Prebid fetch done with result " + fetchDemandResult.toString());

                    // The AdMob load runs whatever the fetch result was, so a fetch that finds no
                    // demand still ends in an ordinary load.
                    InterstitialAd.load(activity, admobAdId, rea, interstitialLoadCallback(admobAdId));
                    SchnopsnLog.v("INTMAN INTERSTITIAL admob new interstitial initialized with Prebid");
                }
            });
        }
    }

    /**
     * Starts a direct load of the standard interstitial only when the slot is empty and no load is
     * running; otherwise the call only logs.
     */
    @Override
    public void createInterstitial(final Activity activity) {
        SchnopsnLog.v("INTMAN create Interstitial, Loading: " + admobInterstitialLoading + " interstitialNull:" + (admobInterstitial == null));
        SchnopsnLog.logScreen("REQUEST_INTERSTITIAL_ADMOB");

        if (admobInterstitial == null && !admobInterstitialLoading) {
            SchnopsnLog.logScreen("REQUEST_INTERSTITIAL_ADMOB");
            InterstitialAd.load(activity, admobAdId, getAdRequest(), interstitialLoadCallback(admobAdId));
            SchnopsnLog.v("INTMAN INTERSTITIAL admob new interstitial initialized");
            // The flag is set once the load has been started and is cleared by either outcome in
            // interstitialLoadCallback.
            admobInterstitialLoading = true;
        }
    }

    /**
     * type chooses the unit: 0 gives the naked unit, 1 the naked medium unit, and any other value,
     * e.g. 2, the default optimized unit.
     */
    @Override
    public void createOptimized(final Activity activity, int type) {
        if (admobOptimizedInterstitial == null && !admobInterstitialOptimizedLoading) {
            // The full-screen callback is built once per load request and attached only when the
            // ad arrives; every event is reported under OPTIMIZED_ADMOB.
            final FullScreenContentCallback fcc = new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    SchnopsnLog.v("INTMAN INTERSTITIAL admob_optimized onAdFailedToShowFullScreenContent");
                    InterstitialManager.getInstance().interstitialFailed(InterstitialManager.OPTIMIZED_ADMOB);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    SchnopsnLog.v("INTMAN INTERSTITIAL admob_optimized onAdOpened");
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    SchnopsnLog.v("INTMAN INTERSTITIAL admob_optimized interstitial did dismiss screen");
                    InterstitialManager.getInstance().interstitialClosed(InterstitialManager.OPTIMIZED_ADMOB, false, true);
                }

                @Override
                public void onAdImpression() {
                    SchnopsnLog.v("INTMAN INTERSTITIAL admob_optimized onAdImpression");
                }
            };

            // settingsString labels the chosen variant in the log line below and follows the same
            // type branches as the unit id.
            String settingsString = "Optimized";
            String AdmobID = admobOptimizedAdId;
            if (type == 0) {
                settingsString = "Naked";
                AdmobID = admobOptimizedAdIdNaked;
            }
            if (type == 1) {
                settingsString = "NakedMedium";
                AdmobID = admobOptimizedAdIdNakedMedium;
            }
            SchnopsnLog.v("INTMAN create Interstitial Optimized " + settingsString + ", Loading: " + admobInterstitialOptimizedLoading + " interstitialNull:" + (admobOptimizedInterstitial == null));
            SchnopsnLog.logScreen("REQUEST_INTERSTITIAL_ADMOB");

            // Final copy of the chosen unit id so the failure callback can label its error JSON.
            final String theUnit = AdmobID;
            InterstitialAd.load(activity, AdmobID, getAdRequest(), new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(final InterstitialAd interstitialAd) {
                    String mediationClass = interstitialAd.getResponseInfo().getMediationAdapterClassName();
                    SchnopsnLog.v("INTMAN INTERSTITIAL admob_optimized interstitial received an ad from network " + mediationClass);
                    SchnopsnLog.logScreen("LOAD_INTERSTITIAL_ADMOB");

                    InterstitialManager.getInstance().interstitialLoaded(InterstitialManager.OPTIMIZED_ADMOB);
                    // Stores the ad and clears the loading flag in one callback, so
                    // createOptimized stays blocked until this ad is shown by showOptimized.
                    admobOptimizedInterstitial = interstitialAd;
                    admobOptimizedInterstitial.setFullScreenContentCallback(fcc);
                    admobInterstitialOptimizedLoading = false;
                    admobOptimizedInterstitialMediationClass = mediationClass;

                    interstitialAd.setOnPaidEventListener(new OnPaidEventListener() {
                        @Override
                        public void onPaidEvent(final AdValue v) {
                            paidEventGotten(interstitialAd.getAdUnitId(), interstitialAd.getResponseInfo().getMediationAdapterClassName(), v, "INTER");
                            singularRevenue(v, interstitialAd.getAdUnitId(), interstitialAd.getResponseInfo().getMediationAdapterClassName());
                        }
                    });
                }

                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    // Handle the error
                    InterstitialManager.getInstance().interstitialFailed(InterstitialManager.OPTIMIZED_ADMOB);
                    SchnopsnLog.logScreen("FAIL_LOAD_OPTIMIZED_ADMOB", loadAdErrorJSON(loadAdError, theUnit));
                    SchnopsnLog.v("INTMAN INTERSTITIAL admob_optimized onAdFailedToLoad" + loadAdError.toString());
                    // Clearing the flag on failure allows the next createOptimized call to retry.
                    admobInterstitialOptimizedLoading = false;
                }
            });

            SchnopsnLog.v("INTMAN INTERSTITIAL admob admob_optimized new interstitial initialized");
            // Set after the load has been started; together with the null check at the top it
            // blocks overlapping optimized loads.
            admobInterstitialOptimizedLoading = true;
        }
    }

    /**
     * Loads into one of two rewarded slots; REWARDEDVIDEO_ADMOB picks the lite unit and slot, and
     * any other type the optimized unit and slot. There is no loading guard, so each call starts a
     * new request.
     */
    @Override
    public void createRewarded(final Activity activity, final int type) {
        String adId;
        if (type == InterstitialManager.REWARDEDVIDEO_ADMOB) adId = ADMOB_REWARDED_ID_LITE;
        else adId = ADMOB_REWARDED_ID_OPTIMIZED;

        SchnopsnLog.v("INTMAN ADMOB VIDEO LOADING type " + type + "!!!");
        SchnopsnLog.logScreen("REQUEST_REWARDED_ADMOB");
        final String theUnit = adId;
        RewardedAd.load(activity, adId, getAdRequest(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd rewardedAd) {
                // Rewarded revenue is reported under the REWARDED tag through both revenue paths.
                rewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue v) {
                        paidEventGotten(rewardedAd.getAdUnitId(), rewardedAd.getResponseInfo().getMediationAdapterClassName(), v, "REWARDED");
                        singularRevenue(v, rewardedAd.getAdUnitId(), rewardedAd.getResponseInfo().getMediationAdapterClassName());
                    }
                });

                String mediationClass = rewardedAd.getResponseInfo().getMediationAdapterClassName();

                // Uses the same type test as the unit choice above, so the ad lands in the slot
                // matching the unit it came from.
                if (type == InterstitialManager.REWARDEDVIDEO_ADMOB) {
                    admobVideoAd = rewardedAd;
                    admobVideoAdMediationClass = mediationClass;
                } else {
                    admobVideoAdOptimized = rewardedAd;
                    admobVideoAdOptimizedMediationClass = mediationClass;
                }

                SchnopsnLog.v("INTMAN REWARDED  type " + type + ": onRewardedVideoAdLoaded with network " + mediationClass);
                // Reported under the caller's type, so the manager can tell the two rewarded slots
                // apart.
                InterstitialManager.getInstance().interstitialLoaded(type);
                SchnopsnLog.logScreen("LOAD_REWARDED_ADMOB");
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                SchnopsnLog.v("INTMAN REWARDED type " + type + ": onRewardedVideoAdFailedToLoad " + loadAdError.toString());
                SchnopsnLog.logScreen("FAIL_LOAD_REWARDED_ADMOB", loadAdErrorJSON(loadAdError, theUnit));
                // Failure is reported under the same type, with the unit id in the analytics JSON.
                InterstitialManager.getInstance().interstitialFailed(type);
            }
        });
    }

    /**
     * type 0 selects the high unit and any other value the regular one; either result goes into
     * the single openAd slot.
     */
    @Override
    public void createOpen(Activity activity, int type) {
        SchnopsnLog.v("INTMAN ADMOB OPEN AD LOADING!!!");


        String adId;
        if (type == 0) adId = admobOpenAdIdHigh;
        else adId = admobOpenAdId;

        final String theUnit = adId;

        // The passed-in activity, chosen unit and consent-aware request are handed to the SDK
        // together with the integer argument 2; outcomes arrive in the callback below.
        AppOpenAd.load(activity, adId, getAdRequest(), 2, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(final AppOpenAd appOpenAd) {
                super.onAdLoaded(appOpenAd);
                // Called when an app open ad has loaded.
                SchnopsnLog.v("INTMAN App Open Ad loaded");

                // The manager is notified before openAd is assigned, unlike createRewarded, which
                // stores first.
                InterstitialManager.getInstance().interstitialLoaded(InterstitialManager.APP_OPEN);

                openAd = appOpenAd;

                // Open ad revenue is reported under the APPOPEN tag.
                appOpenAd.setOnPaidEventListener(new OnPaidEventListener() {
                    @Override
                    public void onPaidEvent(AdValue v) {
                        paidEventGotten(appOpenAd.getAdUnitId(), appOpenAd.getResponseInfo().getMediationAdapterClassName(), v, "APPOPEN");
                        singularRevenue(v, appOpenAd.getAdUnitId(), appOpenAd.getResponseInfo().getMediationAdapterClassName());
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // Handle the error.
                SchnopsnLog.i("INTMAN Open Ad failed to load! " + loadAdError.toString());
                SchnopsnLog.logScreen("FAIL_LOAD_OPEN_ADMOB", loadAdErrorJSON(loadAdError, theUnit));

                // Reported under APP_OPEN after the error JSON with the unit id has been logged.
                InterstitialManager.getInstance().interstitialFailed(InterstitialManager.APP_OPEN);
            }
        });
    }
}
