/*
 * Connects the game's ad layer to AppLovin MAX and feeds Amazon bids into MAX as header bids. init
 * registers Amazon, starts the AppLovin SDK and builds the one revenue listener that every ad
 * object receives, so it must run before any create call. Each create method builds its ad object
 * once, attaches listeners that turn MAX events into InterstitialManager calls keyed by an ad-type
 * number (1, 4, 3 or 6), may wait for an Amazon bid, then loads. Show methods play an ad only when
 * it is ready and otherwise report it as not ready. The JSON helpers turn SDK objects into
 * payloads for SchnopsnLog.logScreen.
 */
package com.galmemex.schnopsn.ads.applovin;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.galmemex.schnopsn.ads.AdInitFinishedCallback;
import com.galmemex.schnopsn.ads.IAndroidAds;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.singular.sdk.Singular;
import com.singular.sdk.SingularAdData;

/**
 * Holds at most one MAX ad object per format and reuses it across load and show cycles, so
 * listeners attached when an object is first created stay in force for the life of this manager.
 */
public class ApplovinAdsManager implements IAndroidAds {

    /**
     * Default MAX unit IDs, returned by idFromAdType only when the remote settings lack the
     * matching config key.
     */
    String ID_APPLOVINANDROID_INTERSTITIAL = "YOUR_APPLOVIN_INTERSTITIAL_UNIT_ID";
    String ID_APPLOVINANDROID_OPTIMIZED = "YOUR_APPLOVIN_OPTIMIZED_UNIT_ID";
    String ID_APPLOVINANDROID_REWARDED = "YOUR_APPLOVIN_REWARDED_UNIT_ID";
    String ID_APPLOVINANDROID_REWARDED_FASTBID = "YOUR_APPLOVIN_REWARDED_FASTBID_UNIT_ID";

    /**
     * Amazon identifiers: init registers the app ID, and each slot ID is the Amazon slot requested
     * for one format (video for type 1, display for type 4, rewarded for type 6).
     */
    public static final String AMAZON_APP_ID = "YOUR_AMAZON_APP_ID";
    public static final String AMAZON_DISPLAY_ID = "YOUR_AMAZON_DISPLAY_SLOT_ID";
    public static final String AMAZON_VIDEO_ID = "YOUR_AMAZON_VIDEO_SLOT_ID";
    public static final String AMAZON_REWARDED_ID = "YOUR_AMAZON_REWARDED_SLOT_ID";


    /**
     * Each stays null until its create method first runs; the show methods check for null before
     * use, and the create methods use null to decide whether to build a new object or only reload.
     */
    private MaxInterstitialAd interstitialAd;
    private MaxInterstitialAd optimizedInterstitialAd;
    private MaxRewardedAd rewardedAd;
    private MaxRewardedAd rewardedAdOptimized;

    /**
     * Assigned in init and used only by the revenue listener to log impression events.
     */
    FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Built in init and set on every ad object at creation, so a create call made before init
     * attaches a null listener to that ad.
     */
    MaxAdRevenueListener revlist;

    // ad types: 1 interstitial, 4 optimized interstitial, 3 rewarded fastbid, 6 rewarded (optimized)
    private String idFromAdType(int type) {
        // Resolves the MAX unit ID by reading a remote config key and falling back to the field
        // default, e.g. type 4 reads "applovinOptimizedAndroid" and otherwise gets
        // ID_APPLOVINANDROID_OPTIMIZED; any type other than 1, 3, 4 or 6 yields null.
        if (type == 1) {
            return SchnopsnSettingsData.getInstance().getStringConfigValue("applovinInterstitialAndroid", ID_APPLOVINANDROID_INTERSTITIAL);
        }
        if (type == 4) {
            return SchnopsnSettingsData.getInstance().getStringConfigValue("applovinOptimizedAndroid", ID_APPLOVINANDROID_OPTIMIZED);
        }
        if (type == 3) {
            return SchnopsnSettingsData.getInstance().getStringConfigValue("applovinRewardedFastbidAndroid", ID_APPLOVINANDROID_REWARDED_FASTBID);
        }
        if (type == 6) {
            return SchnopsnSettingsData.getInstance().getStringConfigValue("applovinRewardedAndroid", ID_APPLOVINANDROID_REWARDED);
        }
        return null;
    }

    /**
     * Builds the log payload for a MAX failure; adtype and adunit are always written, and the five
     * error fields only for a non-null error, so a null error gives a two-key object.
     */
    public static JSONObject maxErrorJSON(MaxError error, int adtype, String unitId) {
        JSONObject ob = new JSONObject();
        ob.put("adtype", adtype);
        ob.put("adunit", unitId);

        if (error != null) {
            ob.put("code", error.getCode());
            ob.put("message", error.getMessage());
            ob.put("mediatedNetworkErrorCode", error.getMediatedNetworkErrorCode());
            ob.put("mediatedNetworkErrorMessage", error.getMediatedNetworkErrorMessage());
            ob.put("requestLatencyMillis", error.getRequestLatencyMillis());

        }
        return ob;
    }

    /**
     * Builds the log payload for a loaded MAX ad; a null ad gives only adtype, format is stored as
     * its string or null, and the creative-review and DSP fields are left out entirely when the
     * SDK returns null for them.
     */
    public static JSONObject maxAdJSON(MaxAd maxAd, int adtype) {
        JSONObject ob = new JSONObject();
        ob.put("adtype", adtype);

        if (maxAd != null) {

            ob.put("adUnitId", maxAd.getAdUnitId());
            ob.put("networkName", maxAd.getNetworkName());
            ob.put("networkPlacement", maxAd.getNetworkPlacement());
            ob.put("placement", maxAd.getPlacement());
            ob.put("requestLatencyMillis", maxAd.getRequestLatencyMillis());
            ob.put("revenue", maxAd.getRevenue());
            ob.put("revenuePrecision", maxAd.getRevenuePrecision());
            ob.put("format", maxAd.getFormat() != null ? maxAd.getFormat().toString() : null);

            String creativeId = maxAd.getAdReviewCreativeId();
            if (creativeId != null) {
                ob.put("adReviewCreativeId", creativeId);
            }
            String name = maxAd.getDspName();
            if (name != null) {
                ob.put("dspName", name);
            }
            String dspid = maxAd.getDspId();
            if (dspid != null) {
                ob.put("dspId", dspid);
            }
        }
        return ob;
    }

    /**
     * Summarises an Amazon bid response for logging; adResponse is dereferenced at once, so it
     * must be non-null, while each optional field is written only when present.
     */
    public JSONObject amazonJSON(DTBAdResponse adResponse) {
        JSONObject ob = new JSONObject();
        ob.put("adCount", adResponse.getAdCount());
        if (adResponse.getCrid() != null) {
            ob.put("crid", adResponse.getCrid());
        }
        if (adResponse.getBidId() != null) {
            ob.put("bidID", adResponse.getBidId());
        }
        if (adResponse.getDefaultPricePoints() != null) {
            ob.put("defaultPricePoints", adResponse.getDefaultPricePoints());
        }
        if (adResponse.getImpressionUrl() != null) {
            ob.put("impressionUrl", adResponse.getImpressionUrl());
        }
        return ob;
    }

    /**
     * Collects an Amazon error message and code when present; a null error gives an empty object,
     * which the failure callbacks still log.
     */
    public JSONObject amazonErrorJSON(AdError adError) {
        JSONObject ob = new JSONObject();
        if (adError != null && adError.getMessage() != null) {
            ob.put("amazonErrorMessage", adError.getMessage());
        }
        if (adError != null && adError.getCode() != null) {
            ob.put("amazonErrorCode", adError.getCode());
        }
        return ob;
    }

    /**
     * Configures Amazon and AppLovin and prepares the shared revenue listener.
     * callback.adInitFinished fires later from the AppLovin initialization listener, not when this
     * method returns, so the lines after initializeSdk run before the callback.
     */
    @Override
    public void init(Activity activity, AdInitFinishedCallback callback) {
        SchnopsnLog.v("APPLOVIN: init");
        SchnopsnLog.logScreen("INIT_ADS_APPLOVIN");

        //AMAZON
        AdRegistration.getInstance(AMAZON_APP_ID, activity);
        // Amazon is told that it bids through MAX and which MRAID versions and policy apply; this
        // has to happen before any DTBAdRequest in the create methods.
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[]{"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);

        //Applovin
        AppLovinSdk.getInstance(activity).setMediationProvider("max");
        // The completion callback is the caller's signal that the SDK is ready; nothing in this
        // class waits for it before creating or loading ads.
        AppLovinSdk.initializeSdk(activity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
                SchnopsnLog.v("APPLOVIN: onSdkInitialized");
                callback.adInitFinished();
            }
        });
        // Turns off the AppLovin creative debugger for this SDK instance.
        AppLovinSdk.getInstance(activity).getSettings().setCreativeDebuggerEnabled(false);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity);

        // Runs once per paid impression for each ad it was set on, and sends the same revenue to
        // three sinks: a Firebase ad_impression event, InterstitialManager and Singular.
        revlist = new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(final MaxAd ad) {
                double revenue = ad.getRevenue();

                Bundle impressionParameters = new Bundle();
                impressionParameters.putString("ad_platform", "appLovin");
                impressionParameters.putString("ad_source", ad.getNetworkName());
                // ad_format takes the format's label, whereas maxAdJSON logs the format's
                // toString.
                impressionParameters.putString("ad_format", ad.getFormat().getLabel());
                impressionParameters.putString("ad_unit_name", ad.getAdUnitId());
                impressionParameters.putDouble("value", revenue);
                impressionParameters.putString("currency", "USD");
                // The Firebase value is whole USD as reported by MAX, not the micros value
                // computed below.
                mFirebaseAnalytics.logEvent("ad_impression", impressionParameters);

                // All revenue is in USD
                long revenueMicros = (long) (revenue * 1000000);

                // Micros come from multiplying by one million and truncating through the long
                // cast, e.g. 0.25 USD becomes 250000, and any fraction of a micro is dropped.
                SchnopsnLog.v("APPLOVIN: Reporting Revenue of " + revenue + " USD (micro:" + revenueMicros + ") FOR NETWORK " + ad.getNetworkName());
                // InterstitialManager gets the unit ID and network name with the micros value so
                // it can attribute the revenue; the last argument is always 0 here.
                InterstitialManager.getInstance().paidEventCallback(ad.getAdUnitId(), ad.getNetworkName(), revenueMicros, "USD", 0);

                // Singular is given whole USD as a double, tagged with the unit ID and network
                // name.
                SingularAdData singularAdData = new SingularAdData("appLovin", "USD", revenue);
                singularAdData.withAdUnitId(ad.getAdUnitId())
                        .withNetworkName(ad.getNetworkName());
                Singular.adRevenue(singularAdData);

            }
        };
    }

    /**
     * Uses the optimized rewarded object for type 6 and the fastbid object for every other type,
     * then shows it only if loaded. A missing or not-ready ad is reported through
     * interstitialNotReady with the caller's type, so InterstitialManager learns of it without
     * waiting for a listener event.
     */
    @Override
    public void showRewarded(Activity activity, int type) {

        MaxRewardedAd ads = rewardedAd;
        boolean optimized = false;
        if (type == 6) {
            optimized = true;
            ads = rewardedAdOptimized;
        }
        boolean finalOptimized = optimized;
        if (ads != null && ads.isReady()) {
            SchnopsnLog.v("APPLOVIN: REWARDED VIDEO " + (finalOptimized ? "optimized" : "") + " type " + type + ": rewarded video is playing");
            // An exception from showAd is only logged; InterstitialManager is told of display
            // failures through the listener's onAdDisplayFailed instead.
            try {
                ads.showAd();
            } catch (Exception e) {
                SchnopsnLog.v("APPLOVIN:  REWARDED VIDEO " + (finalOptimized ? "optimized" : "") + " type " + type + ": show error " + SchnopsnUtils.stackTraceToString(e));
            }
        } else {
            SchnopsnLog.v("APPLOVIN:  REWARDED VIDEO " + (finalOptimized ? "optimized" : "") + " rewarded video  " + type + " is not ready yet");
            InterstitialManager.getInstance().interstitialNotReady(type);
        }
    }

    /**
     * Shows the type 1 interstitial when loaded, otherwise reports type 1 as not ready; an
     * exception from showAd is only logged.
     */
    @Override
    public void showInterstitial(Activity activity) {
        SchnopsnLog.v("APPLOVIN: showInterstitial");
        if (interstitialAd == null || !interstitialAd.isReady()) {
            SchnopsnLog.v("APPLOVIN: INTERSTITAL: applovin interstitial is not ready yet");
            InterstitialManager.getInstance().interstitialNotReady(1);
        } else {
            SchnopsnLog.v("APPLOVIN: INTERSTITIAL: applovin is presenting interstitial");
            try {
                interstitialAd.showAd();
            } catch (Exception e) {
                SchnopsnLog.v("APPLOVIN: INTERSTITIAL: show error " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Same flow as showInterstitial, applied to the optimized interstitial and reporting type 4.
     */
    @Override
    public void showOptimized(Activity activity) {
        SchnopsnLog.v("APPLOVIN: showInterstitial Optimized");
        if (optimizedInterstitialAd == null || !optimizedInterstitialAd.isReady()) {
            SchnopsnLog.v("APPLOVIN INTERSTITAL: applovin Optimized is not ready yet");
            InterstitialManager.getInstance().interstitialNotReady(4);
        } else {
            SchnopsnLog.v("APPLOVIN INTERSTITIAL: applovin is presenting Optimized");
            try {
                optimizedInterstitialAd.showAd();
            } catch (Exception e) {
                SchnopsnLog.v("APPLOVIN INTERSTITIAL Optimized: show error " + SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * On the first call this creates the type 1 interstitial, attaches its listener, then requests
     * an Amazon video bid and starts the MAX load only once that bid succeeds or fails. Later
     * calls skip Amazon and call loadAd on the existing object, so the Amazon extra parameter set
     * during the first load is not replaced.
     */
    @Override
    public void createInterstitial(Activity activity) {
        SchnopsnLog.v("APPLOVIN: createInterstitial");
        SchnopsnLog.logScreen("REQUEST_INTERSTITIAL_APPLOVIN");

        if (interstitialAd == null) {
            SchnopsnLog.v("APPLOVIN: create Intitial Interstitial");
            interstitialAd = new MaxInterstitialAd(idFromAdType(1), activity);
            interstitialAd.setRevenueListener(revlist);
            // Maps MAX events to InterstitialManager: a load reports interstitialLoaded(1), hiding
            // reports interstitialClosed(1, false, true), and both load and display failures
            // report interstitialFailed(1); displayed and clicked events are only logged.
            interstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: Interstitial onAdLoaded");
                    InterstitialManager.getInstance().interstitialLoaded(1);
                    SchnopsnLog.logScreen("LOAD_INTERSTITIAL_APPLOVIN", maxAdJSON(ad, 1));
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL admob onAdDisplayed");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL admob onAdHidden ");
                    InterstitialManager.getInstance().interstitialClosed(1, false, true);
                }

                @Override
                public void onAdClicked(MaxAd applovinAd) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL admob onAdClicked ");
                }

                @Override
                public void onAdLoadFailed(String unitId, MaxError error) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL admob onAdLoadFailed " + error.toString());
                    SchnopsnLog.logScreen("FAIL_LOAD_INTERSTITIAL_APPLOVIN", maxErrorJSON(error, 1, unitId));
                    InterstitialManager.getInstance().interstitialFailed(1);
                }

                @Override
                public void onAdDisplayFailed(MaxAd applovinAd, MaxError error) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL admob onAdDisplayFailed " + error.toString());
                    // The ad may be null on display failure, in which case an empty unit ID is
                    // logged.
                    SchnopsnLog.logScreen("FAIL_DISPLAY_INTERSTITIAL_APPLOVIN", maxErrorJSON(error, 1, applovinAd != null ? applovinAd.getAdUnitId() : ""));
                    InterstitialManager.getInstance().interstitialFailed(1);
                }
            });

            // Requests a 480 by 320 Amazon video slot; whether the bid succeeds or fails, the
            // result goes onto the MAX ad as amazon_ad_response or amazon_ad_error before loadAd,
            // so MAX receives the Amazon outcome with the load.
            DTBAdRequest adRequest = new DTBAdRequest();
            adRequest.setSizes(new DTBAdSize.DTBVideo(480, 320, AMAZON_VIDEO_ID));
            adRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onSuccess(final DTBAdResponse adResponse) {
                    SchnopsnLog.logScreen("AMAZON_INTERSTITIAL_SUCCESS", amazonJSON(adResponse));
                    SchnopsnLog.v("APPLOVIN: Amazon Interstitial onSuccess");
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                    interstitialAd.loadAd();
                }

                @Override
                public void onFailure(AdError adError) {
                    SchnopsnLog.logScreen("AMAZON_INTERSTITIAL_FAIL", amazonErrorJSON(adError));
                    SchnopsnLog.v("APPLOVIN: Amazon Interstitial onFailure " + adError.getMessage());
                    // The failure path still calls loadAd; without it the first MAX load would
                    // never start when Amazon returns no bid.
                    interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    interstitialAd.loadAd();
                }
            });


        } else {
            // Reload of MAX only, e.g. after an ad was shown or a load failed; no new Amazon bid
            // is requested.
            interstitialAd.loadAd();
        }
    }

    /**
     * Builds and loads the optimized interstitial, always as type 4 whatever type is passed; the
     * first call follows the same Amazon-then-MAX order as createInterstitial but with a display
     * slot.
     */
    @Override
    public void createOptimized(Activity activity, int type) {
        SchnopsnLog.v("APPLOVIN: createInterstitial optimized");
        SchnopsnLog.logScreen("REQUEST_INTERSTITIAL_APPLOVIN");

        if (optimizedInterstitialAd == null) {
            // A local so the anonymous listener can capture it; it feeds idFromAdType and the
            // logged adtype, while the InterstitialManager calls use the literal 4.
            int optimizationtype = 4;
            optimizedInterstitialAd = new MaxInterstitialAd(idFromAdType(optimizationtype), activity);
            optimizedInterstitialAd.setRevenueListener(revlist);
            optimizedInterstitialAd.setListener(new MaxAdListener() {
                @Override
                public void onAdLoaded(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: Interstitial onAdLoaded");
                    InterstitialManager.getInstance().interstitialLoaded(4);
                    SchnopsnLog.logScreen("LOAD_INTERSTITIAL_APPLOVIN", maxAdJSON(ad, optimizationtype));
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL optimized onAdDisplayed");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL optimized onAdHidden ");
                    InterstitialManager.getInstance().interstitialClosed(4, false, true);
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL optimized onAdClicked ");
                }

                @Override
                public void onAdLoadFailed(final String unitId, final MaxError error) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL optimized onAdLoadFailed " + error.toString());
                    SchnopsnLog.logScreen("FAIL_LOAD_INTERSTITIAL_APPLOVIN", maxErrorJSON(error, optimizationtype, unitId));
                    InterstitialManager.getInstance().interstitialFailed(4);
                }

                @Override
                public void onAdDisplayFailed(final MaxAd ad, MaxError error) {
                    SchnopsnLog.v("APPLOVIN: INTERSTITIAL optimized onAdDisplayFailed " + error.toString());
                    SchnopsnLog.logScreen("FAIL_DISPLAY_INTERSTITIAL_APPLOVIN", maxErrorJSON(error, optimizationtype, ad != null ? ad.getAdUnitId() : ""));
                    InterstitialManager.getInstance().interstitialFailed(4);
                }
            });

            DTBAdRequest adRequest = new DTBAdRequest();
            // Amazon display interstitial slot, unlike the video slot used for type 1.
            adRequest.setSizes(new DTBAdSize.DTBInterstitialAdSize(AMAZON_DISPLAY_ID));
            adRequest.loadAd(new DTBAdCallback() {
                @Override
                public void onSuccess(final DTBAdResponse adResponse) {
                    SchnopsnLog.logScreen("AMAZON_OPTIMIZEDINTERSTITIAL_SUCCESS", amazonJSON(adResponse));
                    SchnopsnLog.v("APPLOVIN: Amazon Optimized Interstitial onSuccess");
                    optimizedInterstitialAd.setLocalExtraParameter("amazon_ad_response", adResponse);
                    optimizedInterstitialAd.loadAd();
                }

                @Override
                public void onFailure(AdError adError) {
                    SchnopsnLog.logScreen("AMAZON_OPTIMIZEDINTERSTITIAL_FAIL", amazonErrorJSON(adError));
                    SchnopsnLog.v("APPLOVIN: Amazon Interstitial onFailure " + adError.getMessage());
                    optimizedInterstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    // MAX still loads when Amazon has no bid, with the error attached instead of a
                    // response.
                    optimizedInterstitialAd.loadAd();
                }
            });

        } else {
            // Existing object: reload through MAX only, with no fresh Amazon bid.
            optimizedInterstitialAd.loadAd();
        }
    }

    /**
     * Creates or reloads one rewarded slot and returns the object, because assigning the parameter
     * cannot change the caller's field; the caller stores the result. The type decides the path: 6
     * uses the optimized unit and waits for an Amazon rewarded bid, and 3 (fastbid) loads MAX
     * directly.
     */
    public MaxRewardedAd createRewarded(Activity activity, MaxRewardedAd rewarded, int type) {
        boolean optimized = type == 6;
        boolean finalOptimized = optimized;
        String id = idFromAdType(type);
        SchnopsnLog.v("APPLOVIN: createRewarded" + (optimized ? "optimized" : ""));
        SchnopsnLog.logScreen("REQUEST_REWARDED_APPLOVIN");

        if (rewarded == null) {
            SchnopsnLog.v("APPLOVIN: create Intitial Rewarded" + (optimized ? "optimized" : "") + " for unit " + id);
            rewarded = MaxRewardedAd.getInstance(id, activity);
            rewarded.setRevenueListener(revlist);
            // Every event reports the type captured from this call, so the two slots report as 3
            // and 6. A reward reports interstitialClosed(type, true, false) and hiding reports
            // interstitialClosed(type, false, true); each event makes its own call.
            rewarded.setListener(new MaxRewardedAdListener() {
                @Override
                public void onUserRewarded(final MaxAd ad, final MaxReward reward) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onUserRewarded");
                    InterstitialManager.getInstance().interstitialClosed(type, true, false);
                }

                @Override
                public void onRewardedVideoStarted(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onRewardedVideoStarted");
                }

                @Override
                public void onRewardedVideoCompleted(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onRewardedVideoCompleted");
                }

                @Override
                public void onAdLoaded(final MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: Rewarded " + (finalOptimized ? "optimized" : "") + " onAdLoaded");
                    InterstitialManager.getInstance().interstitialLoaded(type);
                    SchnopsnLog.logScreen("LOAD_REWARDED_APPLOVIN", maxAdJSON(ad, type));
                }

                @Override
                public void onAdDisplayed(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onAdDisplayed");
                }

                @Override
                public void onAdHidden(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onAdHidden ");
                    InterstitialManager.getInstance().interstitialClosed(type, false, true);
                }

                @Override
                public void onAdClicked(MaxAd ad) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onAdClicked");
                }

                @Override
                public void onAdLoadFailed(final String unitId, final MaxError error) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onAdLoadFailed " + error);
                    SchnopsnLog.logScreen("FAIL_LOAD_REWARDED_APPLOVIN", maxErrorJSON(error, type, unitId));
                    InterstitialManager.getInstance().interstitialFailed(type);
                }

                @Override
                public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                    SchnopsnLog.v("APPLOVIN: REWARDED admob " + (finalOptimized ? "optimized" : "") + " onAdDisplayFailed " + error);
                    // A null ad on display failure falls back to an empty unit ID in the log.
                    final String adUnit = ad != null ? ad.getAdUnitId() : "";
                    SchnopsnLog.logScreen("FAIL_DISPLAY_REWARDED_APPLOVIN", maxErrorJSON(error, type, adUnit));
                    InterstitialManager.getInstance().interstitialFailed(type);
                }
            });

            // Only the optimized slot waits for an Amazon rewarded-video bid; the fastbid slot
            // goes straight to loadAd in the else branch.
            if (type == 6) {
                DTBAdRequest adRequest = new DTBAdRequest();
                adRequest.setSizes(new DTBAdSize.DTBVideo(480, 320, AMAZON_REWARDED_ID));
                // The parameter rewarded is reassigned above, so it is not effectively final and
                // the anonymous callback cannot capture it; this final copy is captured instead.
                final MaxRewardedAd bla = rewarded;
                adRequest.loadAd(new DTBAdCallback() {
                    @Override
                    public void onSuccess(final DTBAdResponse adResponse) {
                        SchnopsnLog.v("APPLOVIN: Amazon Rewarded " + (finalOptimized ? "optimized" : "") + " onSuccess");
                        SchnopsnLog.logScreen("AMAZON_REWARDED_SUCCESS", amazonJSON(adResponse));
                        bla.setLocalExtraParameter("amazon_ad_response", adResponse);
                        bla.loadAd();
                    }

                    @Override
                    public void onFailure(AdError adError) {
                        SchnopsnLog.v("APPLOVIN: Amazon Rewarded " + (finalOptimized ? "optimized" : "") + " Fail");
                        SchnopsnLog.logScreen("AMAZON_REWARDED_FAIL", amazonErrorJSON(adError));
                        bla.setLocalExtraParameter("amazon_ad_error", adError);
                        bla.loadAd();
                    }
                });


            } else {
                rewarded.loadAd();
            }

        } else {
            // An existing object is reloaded only if it is not ready; if it still holds a loaded
            // ad, that is reported at once instead, e.g. a ready fastbid ad reports
            // interstitialLoaded(3) and no network request is made.
            if (!rewarded.isReady()) {
                rewarded.loadAd();
            } else {
                SchnopsnLog.v("APPLOVIN: Amazon Rewarded " + (finalOptimized ? "optimized" : "") + " is Ready anyway!");
                InterstitialManager.getInstance().interstitialLoaded(type);
                SchnopsnLog.logScreen("LOAD_REWARDED_APPLOVIN");
            }
        }
        return rewarded;
    }

    /**
     * Refills both rewarded slots on every call, whatever type is passed, and requests a slot only
     * when it is missing or not ready, so a ready ad is kept. Example: with the fastbid ad ready
     * and the optimized ad failed, only type 6 is requested.
     */
    @Override
    public void createRewarded(Activity activity, int type) {
        if (rewardedAd == null || !rewardedAd.isReady()) {
            rewardedAd = createRewarded(activity, rewardedAd, 3);
        }
        if (rewardedAdOptimized == null || !rewardedAdOptimized.isReady()) {
            rewardedAdOptimized = createRewarded(activity, rewardedAdOptimized, 6);
        }
    }

    /**
     * App-open and rewarded-interstitial calls are accepted and do nothing for this network; no ad
     * object exists for them and nothing is reported to InterstitialManager.
     */
    @Override
    public void createOpen(Activity activity, int type) {

    }

    @Override
    public void showOpen(Activity activity) {

    }

    @Override
    public void createRewardedInterstitial(Activity activity, int type) {

    }

    @Override
    public void showRewardedInterstitial(Activity activity) {

    }
}
