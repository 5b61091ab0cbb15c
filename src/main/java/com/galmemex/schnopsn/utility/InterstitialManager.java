/*
 * Keeps one shared manager that tracks ad networks by type, decides which of them to load, and
 * decides whether an interstitial, rewarded or app-open ad may be shown. Loading goes through
 * loadNetwork. It marks a network as loading and, after a short delay, asks the GameListener on
 * the libGDX render thread to prepare it. The platform side then reports back through
 * interstitialLoaded, interstitialFailed, interstitialNotReady and interstitialClosed, which set
 * each network's status and may call adCheck to start the next load. initInterstialManager must
 * run first, because it builds the network map and sets the listener that loading and showing
 * need. Timing rules rest on the shared dates lastInterstitialShown, showingTimestamp and
 * lastIdleAdEvent.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Timer;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.communication.LogServerManager;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InterstitialManager {

    /**
     * Created lazily by getInstance on its first call and then returned on every later call.
     */
    private static InterstitialManager instance = null;

    /**
     * Time of the last show or close. adDiffSeconds measures from it, and it drives adTimeOK,
     * isAdFarAway and showIdleAd.
     */
    Date lastInterstitialShown;
    /**
     * Set while an ad is on screen and null otherwise; isShowing treats a value older than ten
     * minutes as stale.
     */
    Date showingTimestamp;
    Date lastIdleAdEvent;

    /**
     * Platform listener that prepares and shows ads; it stays null until initInterstialManager
     * runs, and while it is null, loadNetwork and showInterstitial do nothing.
     */
    GameListener list;

    public static final int INTERSTITAL_ADMOB = 1;
    public static final int APP_OPEN = 7;
    public static final int REWARDEDVIDEO_ADMOB_INTERSTITIAL = 8;

    public static final int REWARDEDVIDEO_ADMOB = 3;
    public static final int REWARDEDVIDEO_ADMOB_OPTIMIZED = 6;
    public static final int OPTIMIZED_ADMOB = 4;

    /**
     * Gap used by isAdFarAway; isAdVeryFarAway uses 2.5 times this value, which is 30 seconds.
     */
    public static final long AD_CLOSE_SECONDS = 12;
    private IRewardedCallback rewardCallback;
    /**
     * Counts load attempts for adtype 3 only; once it passes 4, hidden-rewarded users get no
     * further loads of that type.
     */
    int rewardedLoadCount = 0;
    /**
     * Reward name remembered from the last show request and sent as the purchase when a rewarded
     * ad closes with success.
     */
    String rewardType = "admobreward";

    /**
     * Network objects keyed by their type constant widened to long, so every lookup must cast the
     * int type the same way (see getNetworkForType).
     */
    Map<Long, InterstitialNetwork> networks = new HashMap<>();

    public InterstitialManager() {
        // Starts with the last-shown time slightly in the past and the idle clock at now.
        resetTimestamp();
    }

    public static InterstitialManager getInstance() {
        if (instance == null) {
            instance = new InterstitialManager();
        }
        return instance;
    }

    /**
     * Refills each ad slot that has nothing ready and nothing loading. Each of the four blocks
     * picks the best candidate of one adtype through getAdToLoad and hands it to loadNetwork. The
     * interstitial block also requires ads to be enabled. The rewarded-interstitial and app-open
     * blocks only run when those networks exist in the map and have status 0.
     */
    public void adCheck() {
        for (InterstitialNetwork network : networks.values()) {
            // Status 2 is the value interstitialLoaded sets, so only loaded networks report their
            // load age.
            if (network.queryStatus() == 2) {
                long loadAgo = network.loadEndSecondsAgo();
                SchnopsnLog.v("INTMAN Ad network " + network.logName() + " loaded since " + loadAgo + " sec");
            } else {
                SchnopsnLog.v("INTMAN Ad network " + network.logName() + " status is  " + network.queryStatus());
            }
        }

        // Ad types: 1 rewarded, 2 interstitial, 3 rewarded interstitial, 4 app open
        if (SchnopsnSettingsData.getInstance().isAdEnabled() && anyInterstitialReady() < 0 && anyInterstitialLoading() < 0) {
            SchnopsnLog.v("INTMAN Loading an Interstital");
            InterstitialNetwork interstitialNetwork = getAdToLoad(2);
            if (interstitialNetwork != null) {
                loadNetwork(interstitialNetwork);
            } else {
                SchnopsnLog.v("INTMAN No Interstitial ready to load");
            }
        }

        if (anyRewardedReady() < 0 && anyRewardedLoading() < 0) {
            SchnopsnLog.v("INTMAN Loading a Rewarded Ad");
            InterstitialNetwork interstitialNetwork = getAdToLoad(1);
            if (interstitialNetwork != null) {
                loadNetwork(interstitialNetwork);
            } else {
                SchnopsnLog.v("INTMAN No Rewarded ready to load");
            }
        }

        if (isRewardedInterstitialNotloaded()) {
            SchnopsnLog.v("INTMAN Loading a Rewarded Interstitial Ad");
            InterstitialNetwork interstitialNetwork = getAdToLoad(3);
            if (interstitialNetwork != null) {
                loadNetwork(interstitialNetwork);
            } else {
                SchnopsnLog.v("INTMAN No Rewarded Interstitial ready to load");
            }
        }

        if (isAppOpenNotLoaded()) {
            SchnopsnLog.v("INTMAN Loading a App Open Ad");
            InterstitialNetwork interstitialNetwork = getAdToLoad(4);
            if (interstitialNetwork != null) {
                loadNetwork(interstitialNetwork);
            } else {
                SchnopsnLog.v("INTMAN No App Open ready to load");
            }
        }
    }

    /**
     * Rebuilds the network map from scratch, so calling this again drops every status and
     * timestamp that was collected before.
     */
    public void initInterstialManager(GameListener listener) {
        SchnopsnLog.v("INTMAN Init Interstitial Manager");
        list = listener;

        networks.clear();

        InterstitialNetwork admob = new InterstitialNetwork(INTERSTITAL_ADMOB, "Admob", 2);
        networks.put((long) admob.getType(), admob);

        InterstitialNetwork rewarded_admob = new InterstitialNetwork(REWARDEDVIDEO_ADMOB, "RewardedAdmob", 1);
        networks.put((long) rewarded_admob.getType(), rewarded_admob);

        InterstitialNetwork optimized_admob = new InterstitialNetwork(OPTIMIZED_ADMOB, "AdmobOptimized", 2);
        // Backdated by 40 seconds so the optimized network already passes the loadSecondsAgo > 30
        // check in getAdToLoad.
        optimized_admob.setLoadTimestamp(new Date(new Date().getTime() - 40000));

        // With the applovin platform, the optimized interstitial gets 1 sub-variant instead of 3,
        // and the app-open and rewarded-interstitial networks are never added.
        if (SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin")) {
            optimized_admob.setSubVariants(1);
        } else {
            optimized_admob.setSubVariants(3);
        }
        networks.put((long) optimized_admob.getType(), optimized_admob);

        InterstitialNetwork rewarded_admob_optimized = new InterstitialNetwork(REWARDEDVIDEO_ADMOB_OPTIMIZED, "RewardedAdmobOptimized", 1);
        rewarded_admob_optimized.setLoadTimestamp(new Date(new Date().getTime() - 40000));
        networks.put((long) rewarded_admob_optimized.getType(), rewarded_admob_optimized);

        if (!SchnopsnSettingsData.getInstance().adMediationPlatform().equals("applovin")) {
            InterstitialNetwork appOpenAd = new InterstitialNetwork(APP_OPEN, "AppOpenAd", 4);
            appOpenAd.setSubVariants(2);
            networks.put((long) appOpenAd.getType(), appOpenAd);

            InterstitialNetwork rewardedInterstital = new InterstitialNetwork(REWARDEDVIDEO_ADMOB_INTERSTITIAL, "RewardedAdmobInterstital", 3);
            rewardedInterstital.setSubVariants(2);
            networks.put((long) rewardedInterstital.getType(), rewardedInterstital);

            if (SchnopsnSettingsData.getInstance().isAdEnabled()) {
                // On non-applovin platforms only the rewarded interstitial is loaded right away,
                // and only when ads are enabled. On applovin the plain rewarded network is loaded
                // instead, which loadNetwork lets through even with ads disabled, because its
                // adtype is 1.
                loadNetwork(rewardedInterstital);
            }
        } else {
            loadNetwork(rewarded_admob);
        }
    }

    /**
     * Records a paid impression twice: as an analytics event, and appended to the persisted ad
     * list, which is then sent to the log server. Any failure while saving or sending is logged
     * and swallowed.
     */
    public void paidEventCallback(String adUnitId, String network, Long valuemicros, String currencycode, int precision) {
        SchnopsnLog.v("INTMAN Got Paid Event for unit " + adUnitId + " with Value " + valuemicros + "from network " + network);
        JSONObject jsonLogData = new JSONObject();
        jsonLogData.put("valuemicros", valuemicros);
        jsonLogData.put("currency", currencycode);
        jsonLogData.put("precision", precision);
        jsonLogData.put("adunitid", adUnitId);
        jsonLogData.put("network", network);
        SchnopsnLog.logEvent("paid_ad_impression", jsonLogData);
        SchnopsnLog.v("INTMAN Event Logged, saving to adlist");

        try {
            JSONArray adList = SchnopsnSettingsData.getInstance().loadAds();
            Calendar cal = Calendar.getInstance();
            // Adds the current zone and daylight offsets to the epoch milliseconds. For example, a
            // zone one hour ahead with no daylight saving adds 3,600,000.
            int offset = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            Long timestamp = cal.getTimeInMillis() + offset;
            //No Reference
            JSONObject jsonLogData2 = new JSONObject(jsonLogData.toString());
            jsonLogData2.put("utc_timestamp_millis", timestamp);
            adList.put(jsonLogData2);

            SchnopsnSettingsData.getInstance().saveAds(adList);

            SchnopsnLog.v("INTMAN adlist saved with size " + adList.length());

            LogServerManager.getInstance().sendAds();

        } catch (Exception e) {
            SchnopsnLog.v("INTMAN Problem saving adlist " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Skips a load when another network of the same family is already loaded. Rewarded (adtype 1)
     * and interstitial (adtype 2) are checked across both of their network types; other adtypes
     * always return true.
     */
    private boolean needToLoadNetwork(InterstitialNetwork network) {
        if (network.getAdtype() == 1) {
            int any = anyRewardedReady();
            if (any >= 0) {
                SchnopsnLog.v("INTMAN no need to load rewarded network " + network.getType() + " - " + network.logName() + " because " + any + " is ready!");
                return false;
            }
        }
        if (network.getAdtype() == 2) {
            int any = anyInterstitialReady();
            if (any >= 0) {
                SchnopsnLog.v("INTMAN no need to load interstitial network " + network.getType() + " - " + network.logName() + " because " + any + " is ready!");
                return false;
            }
        }
        return true;
    }

    private void loadNetwork(final InterstitialNetwork network) {

        // Rewarded (adtype 1) loads go ahead even when ads are disabled. Every load needs the
        // listener to be set.
        if ((SchnopsnSettingsData.getInstance().isAdEnabled() || network.getAdtype() == 1) && (list != null) && needToLoadNetwork(network)) {
            // Random delay between 0.1 and 1.1 seconds, which spreads out loads that are requested
            // together; adtype 3 uses a fixed 0.05 seconds instead.
            double delay = Math.random() + 0.1;
            boolean isRewarded = false;
            if (network.getAdtype() == 3) {
                delay = 0.05f;
                isRewarded = true;
            }

            // The check runs before the increment, so five adtype-3 loads pass (count 0 to 4) and
            // from the sixth on the count is 5 and the method returns.
            if (isRewarded && SchnopsnSettingsData.getInstance().isHideRewarded() && rewardedLoadCount > 4) {
                SchnopsnLog.v("INTMAN NOT LOADING REWARDED ADS - REWARDED ADS ARE DISABLED FOR THAT USER, LOAD COUNT IS " + rewardedLoadCount);
                return;
            }

            SchnopsnLog.v("INTMAN PREPARING INTERSTITIAL " + network.logName() + " with delay of " + delay);

            if (isRewarded) {
                rewardedLoadCount++;
            }


            // Marked as loading at once, before the delay, so adCheck and the any*Loading checks
            // see it and do not schedule a second load.
            network.setStatus(1);

            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    // The Timer task fires off the render thread, so the prepare call is posted to
                    // the libGDX application thread.
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            SchnopsnLog.v("INTMAN Delay over for " + network.logName());
                            list.prepareInterstitial(network);
                        }
                    });
                }
            }, (float) delay);
        }
    }

    /**
     * True only when no ad is showing and more than 12 seconds have passed since the last show or
     * close.
     */
    public boolean isAdFarAway() {
        if (!isShowing()) {
            long diff = adDiffSeconds();
            if (diff > AD_CLOSE_SECONDS) {
                return true;
            }
        }
        SchnopsnLog.v("INTMAN AD IS CLOSE, diff: " + adDiffSeconds() + " showing " + isShowing() + " show timestamp " + showingTimestamp);
        return false;
    }

    public boolean isAdVeryFarAway() {
        if (!isShowing()) {
            long diff = adDiffSeconds();
            if (diff > AD_CLOSE_SECONDS * 2.5) {
                return true;
            }
        }
        SchnopsnLog.v("INTMAN AD IS REASONABLY CLOSE, diff: " + adDiffSeconds() + " showing " + isShowing() + " show timestamp " + showingTimestamp);
        return false;
    }

    /**
     * Collects networks of one adtype whose loadSecondsAgo is zero or more, sorted by
     * loadSecondsAgo in descending order. For example, ages 40 and 5 come out as 40 first, so the
     * network idle the longest is tried first.
     */
    private List<InterstitialNetwork> loadInterstitialList(int loadtype) {
        List<InterstitialNetwork> networksList = new ArrayList<>();
        for (InterstitialNetwork network : networks.values()) {
            if (network.loadSecondsAgo() >= 0 && network.getAdtype() == loadtype)
                networksList.add(network);
        }
        Collections.sort(networksList, new Comparator<InterstitialNetwork>() {
            @Override
            public int compare(InterstitialNetwork o1, InterstitialNetwork o2) {
                return o2.loadSecondsAgo() - o1.loadSecondsAgo();
            }
        });
        for (InterstitialNetwork network : networksList) {
            SchnopsnLog.v("INTMAN NETWORK: " + network.logName() + " weight: " + network.loadSecondsAgo());
        }
        return networksList;
    }

    private InterstitialNetwork getInterstitialToShow() {
        List<InterstitialNetwork> sortedNetworks = loadInterstitialList(2);
        for (InterstitialNetwork network : sortedNetworks) {
            if (network.queryStatus() == 2) {
                return network;
            }
        }
        return null;
    }

    /**
     * Picks the first candidate of the given adtype that is free (status 0) and whose
     * loadSecondsAgo is over 30, or returns null.
     */
    private InterstitialNetwork getAdToLoad(int type) {
        List<InterstitialNetwork> sortedNetworks = loadInterstitialList(type);
        for (InterstitialNetwork network : sortedNetworks) {
            if (network.queryStatus() == 0 && network.loadSecondsAgo() > 30) {
                return network;
            }
        }
        return null;
    }

    /**
     * Records the show in the ad stats (code 3, where a load uses code 2), marks the network as
     * showing (status 3), starts the show-gap clock and sets the showing flag.
     */
    private void doShowInterstitial(InterstitialNetwork network) {
        SchnopsnLog.v("INTMAN SHOWING INTERSTITIAL " + network.logName());

        SchnopsnSettingsData.getInstance().increaseAdStats(network.getType(), 3);

        network.setStatus(3);
        list.showInterstitial(network.getType());
        lastInterstitialShown = new Date();
        setShowing(true);
    }

    public void rewardedReady(boolean isReady, int rewardedtype) {
        SchnopsnLog.v("INTMAN Rewarded ad ready: " + isReady + " with type " + rewardedtype);
        if (rewardCallback != null)
            rewardCallback.rewardedReady(isReady, rewardedtype);
    }

    /**
     * True when either the plain or the optimized rewarded network has status 2.
     */
    public boolean isRewardedReady() {
        return isRewardedReady(false) || isRewardedReady(true);
    }

    public boolean isRewardedReady(boolean optimized) {
        InterstitialNetwork network = getNetworkForType(optimized ? REWARDEDVIDEO_ADMOB_OPTIMIZED : REWARDEDVIDEO_ADMOB);
        return network != null && network.queryStatus() == 2;
    }

    public boolean isRewardedInterstitialReady() {
        InterstitialNetwork network = getNetworkForType(REWARDEDVIDEO_ADMOB_INTERSTITIAL);
        return network != null && network.queryStatus() == 2;
    }

    public boolean isRewardedInterstitialNotloaded() {
        InterstitialNetwork network = getNetworkForType(REWARDEDVIDEO_ADMOB_INTERSTITIAL);
        return network != null && network.queryStatus() == 0;
    }

    public boolean isAppOpenNotLoaded() {
        InterstitialNetwork network = getNetworkForType(APP_OPEN);
        return network != null && network.queryStatus() == 0;
    }

    /**
     * Shows an idle ad only when both the time since the last ad and the time since
     * lastIdleAdEvent exceed the configured idle seconds. This method does not update
     * lastIdleAdEvent; callers use setLastIdleAdEvent for that.
     */
    public void showIdleAd(String type) {
        if (SchnopsnSettingsData.getInstance().isAdEnabled()) {
            long adAgo = adDiffSeconds();
            long idleAgo = InterstitialNetwork.secondsAgo(lastIdleAdEvent);
            long idleSeconds = SchnopsnSettingsData.getInstance().configIdleAdsSeconds();
            SchnopsnLog.v("INTMAN Trying idle ad for " + type + " adAgo" + adAgo + " idleAgo " + idleAgo + " idleAdSeconds " + idleSeconds);
            if (adAgo > idleSeconds && idleAgo > idleSeconds) {
                showInterstitial("IDLEAD_" + type);
            }
        }
    }

    public boolean showAppOpen() {
        InterstitialNetwork network = getNetworkForType(APP_OPEN);
        if (network != null && network.queryStatus() == 2) {
            SchnopsnLog.logScreen("APPOPEN_SHOW");
            doShowInterstitial(network);
            return true;
        }
        return false;
    }

    /**
     * The network is picked before the enable and timing checks. The show itself is posted to the
     * render thread, so true means it was queued, not that it has appeared. When nothing is
     * loaded, adCheck is called so a later call may find one.
     */
    public boolean showInterstitial(final String from) {
        final InterstitialNetwork nw = getInterstitialToShow();
        if (SchnopsnSettingsData.getInstance().isAdEnabled() && adTimeOK()) {

            if (list != null) {
                if (nw != null) {
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            SchnopsnLog.logScreen("INTERSTITIAL_" + from);
                            doShowInterstitial(nw);
                        }
                    });
                    return true;
                } else {
                    SchnopsnLog.v("INTMAN NO INTERSTITIAL NETWORK READY TO SHOW FOUND!");
                    adCheck();
                }
            } else {
                SchnopsnLog.v("INTMAN INTERSTITIAL LISTENER IS NULL");
            }
        }
        return false;
    }

    /**
     * Builds the reward name from the current reward setting and allows falling back to the other
     * rewarded type.
     */
    public void showRewardedVideo(boolean optimized) {
        showRewardedVideo("admobreward" + SchnopsnSettingsData.getInstance().getCurrentReward(), optimized, true);
    }

    public void showRewardedInterstitial(String rewardType) {
        this.rewardType = rewardType;
        InterstitialNetwork network = getNetworkForType(REWARDEDVIDEO_ADMOB_INTERSTITIAL);
        if (network != null && network.queryStatus() == 2) {
            SchnopsnLog.logScreen("REWARDSHOW_" + this.rewardType + "_" + REWARDEDVIDEO_ADMOB_INTERSTITIAL);
            doShowInterstitial(network);
        }
    }

    /**
     * Tries the requested rewarded type and, if optOther is set, the other type. Whichever branch
     * runs, the callback is finally told the requested type is not ready; when the fallback is
     * tried, it is also told the other type is not ready.
     */
    public void showRewardedVideo(String rewardType, boolean optimized, boolean optOther) {
        this.rewardType = rewardType;
        int type = optimized ? REWARDEDVIDEO_ADMOB_OPTIMIZED : REWARDEDVIDEO_ADMOB;
        InterstitialNetwork network = getNetworkForType(type);
        if (network != null && network.queryStatus() == 2) {
            SchnopsnLog.logScreen("REWARDSHOW_" + this.rewardType + "_" + type);
            doShowInterstitial(network);
        } else {
            if (optOther) {
                int type2 = optimized ? REWARDEDVIDEO_ADMOB : REWARDEDVIDEO_ADMOB_OPTIMIZED;
                SchnopsnLog.v("INTMAN Nothing found, trying other type which is " + type2);
                InterstitialNetwork network2 = getNetworkForType(type2);
                if (network2 != null && network2.queryStatus() == 2) {
                    SchnopsnLog.logScreen("REWARDSHOW_" + this.rewardType + "_" + type2);
                    doShowInterstitial(network2);
                }
                rewardedReady(false, type2);
            }
        }
        rewardedReady(false, type);
    }

    private InterstitialNetwork getNetworkForType(int type) {
        return networks.get((long) type);
    }

    /**
     * Restarts the show-gap clock from the close time, not the show time, so adTimeOK's delay
     * counts from when the user got back to the game.
     */
    public void interstitialClosed(int type, boolean successcallback, boolean clearNetwork) {
        SchnopsnLog.v("INTMAN INTERSTITIAL CLOSED " + type + " finshed " + successcallback);
        lastInterstitialShown = new Date();
        setShowing(false);

        // The reward is only granted when a rewarded type closes with success. The next reward is
        // then calculated, and the callback hears whether another rewarded network is still
        // loaded.
        if ((type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED || type == REWARDEDVIDEO_ADMOB_INTERSTITIAL) && successcallback) {
            SchnopsnLog.logScreen("REWARDDONE_" + rewardType);
            MessageManager.getInstance().sendPurchase(rewardType, null, null, null);
            SchnopsnSettingsData.getInstance().calcCurrentReward();
            int readyType = anyRewardedReady();
            rewardedReady(readyType >= 0, readyType);
        }


        InterstitialNetwork network = getNetworkForType(type);
        // Only when asked to clear does the network go back to status 0, after which adCheck can
        // reload it.
        if (network != null && clearNetwork) {
            network.setStatus(0);
            adCheck();
        }
    }

    public long adDiffSeconds() {
        return InterstitialNetwork.secondsAgo(lastInterstitialShown);
    }

    /**
     * Allows a show when more seconds than the configured ad delay have passed since the last show
     * or close, and no ad is currently marked as showing.
     */
    private boolean adTimeOK() {
        long adDelay = SchnopsnSettingsData.getInstance().getAdDelaySeconds();
        long last = adDiffSeconds();
        if (last > adDelay) {
            SchnopsnLog.v("INTMAN INTERSTITIAL SHOWTIME: last is " + last + " seconds ago with delay of " + adDelay + " seconds");

            if (isShowing()) {
                SchnopsnLog.v("INTMAN AD ALREADY SHOWING!");
                return false;
            }
            return true;
        }
        SchnopsnLog.v("INTMAN INTERSTITIAL SHOWTIME NO: last is just " + last + " seconds ago with delay of " + adDelay);
        return false;
    }


    public boolean isShowing() {
        if (showingTimestamp == null) {
            return false;
        }

        Date date = new Date();
        long diff = date.getTime() - showingTimestamp.getTime();

        // Ten minutes in milliseconds (600,000). A flag this old is cleared so that a close
        // callback that never arrived does not block ads forever.
        if (diff > 10 * 60 * 1000) {
            SchnopsnLog.v("INTMAN Showing Timestamp more than 10 minutes ago!");
            showingTimestamp = null;
            return false;
        }
        return true;
    }

    private void setShowing(boolean isShowing) {
        if (isShowing == false) {
            showingTimestamp = null;
        } else {
            showingTimestamp = new Date();
        }
    }

    /**
     * The status guard means that a repeated loaded callback does not call fill again or reset the
     * timestamp. The rewarded ready notice still fires every time.
     */
    public void interstitialLoaded(int type) {
        SchnopsnSettingsData.getInstance().increaseAdStats(type, 2);
        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null && nw.getStatus() != 2) {
            SchnopsnLog.v("INTMAN INTERSTITIAL LOADED " + type + " - " + nw.logName());
            nw.setStatus(2);
            nw.fill(true);

            // Only the two non-optimized types have their load timestamp cleared here.
            if (type == REWARDEDVIDEO_ADMOB || type == INTERSTITAL_ADMOB) {
                SchnopsnLog.v("INTMAN Premium Ad, set Load Seconds ago very far!");
                nw.setLoadTimestamp(null);
            }
        }

        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(true, type);
        }
    }

    /**
     * Frees the network, marks the fill as failed and runs adCheck, so another candidate of the
     * same adtype can be loaded.
     */
    public void interstitialFailed(int type) {
        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null) {
            SchnopsnLog.v("INTMAN INTERSTITIAL FAILED " + type + " - " + nw.logName());
            nw.setStatus(0);
            nw.fill(false);
        }
        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(false, type);
        }
        adCheck();
    }

    public int anyRewardedReady() {
        return anyRewardedStatus(2);
    }

    public int anyRewardedLoading() {
        return anyRewardedStatus(1);
    }

    /**
     * Returns the type constant of a rewarded network with the given status, or -1 if neither has
     * it. The plain network is checked last, so when both match it wins. For example, if both are
     * loaded, the result is 3, not 6.
     */
    public int anyRewardedStatus(int status) {
        InterstitialNetwork network = getNetworkForType(REWARDEDVIDEO_ADMOB);
        InterstitialNetwork networkOptimized = getNetworkForType(REWARDEDVIDEO_ADMOB_OPTIMIZED);
        int any = -1;
        if (networkOptimized != null && networkOptimized.queryStatus() == status) {
            any = REWARDEDVIDEO_ADMOB_OPTIMIZED;
        }
        if (network != null && network.queryStatus() == status) {
            any = REWARDEDVIDEO_ADMOB;
        }
        return any;
    }

    public int anyInterstitialReady() {
        return anyInterstitialStatus(2);
    }

    public int anyInterstitialLoading() {
        return anyInterstitialStatus(1);
    }

    /**
     * Same rule as anyRewardedStatus for the interstitial pair: INTERSTITAL_ADMOB (1) wins over
     * OPTIMIZED_ADMOB (4) when both match, and -1 means neither does.
     */
    public int anyInterstitialStatus(int status) {
        InterstitialNetwork network = getNetworkForType(INTERSTITAL_ADMOB);
        InterstitialNetwork networkOptimized = getNetworkForType(OPTIMIZED_ADMOB);
        int any = -1;
        if (networkOptimized != null && networkOptimized.queryStatus() == status) {
            any = OPTIMIZED_ADMOB;
        }
        if (network != null && network.queryStatus() == status) {
            any = INTERSTITAL_ADMOB;
        }
        return any;
    }

    /**
     * A network still loading (status 1) is left alone, so an in-flight load is not reset;
     * otherwise it is freed and adCheck reloads.
     */
    public void interstitialNotReady(int type) {
        InterstitialNetwork nw = getNetworkForType(type);
        if (nw != null) {
            SchnopsnLog.v("INTMAN INTERSTITIAL NOT READY " + type + " - " + nw.logName());
            if (nw.queryStatus() != 1 /*Not LOADING */) {
                nw.setStatus(0);
                nw.fill(false);
                adCheck();
            }
        }
        if (type == REWARDEDVIDEO_ADMOB || type == REWARDEDVIDEO_ADMOB_OPTIMIZED) {
            rewardedReady(false, type);
        }
    }

    public void setLastInterstitialShown(Date last) {
        lastInterstitialShown = last;
    }

    public void resetTimestamp() {
        // Backdated 13 seconds, one more than AD_CLOSE_SECONDS, while the idle clock starts at
        // now.
        setLastInterstitialShown(new Date(new Date().getTime() - 13000));
        setLastIdleAdEvent(new Date());
    }

    /**
     * Replays the current readiness to a newly registered callback, optimized first and then
     * plain, so it need not wait for the next load event.
     */
    public void setRewardCallback(IRewardedCallback rewardCallback) {
        this.rewardCallback = rewardCallback;
        if (rewardCallback != null) {
            if (isRewardedReady(true)) {
                rewardCallback.rewardedReady(true, REWARDEDVIDEO_ADMOB_OPTIMIZED);
            }
            if (isRewardedReady(false)) {
                rewardCallback.rewardedReady(true, REWARDEDVIDEO_ADMOB);
            }
        }
    }

    public void setLastIdleAdEvent(Date lastIdleAdEvent) {
        this.lastIdleAdEvent = lastIdleAdEvent;
    }
}
