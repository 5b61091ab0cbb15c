package com.galmemex.schnopsn.utility;

import java.util.Date;

/**
 * One ad source InterstitialManager loads and shows: its InterstitialManager type, a name for the
 * log, and the ad kind (1 rewarded, 2 interstitial, 3 rewarded interstitial, 4 app open). status is
 * 0 idle, 1 loading, 2 loaded, 3 showing. A network with several ad units (sub-variants) tries the
 * next one after each failed load. A load that hangs for 2 minutes, or a loaded ad older than an
 * hour, counts as idle again.
 */
public class InterstitialNetwork {
    private static final long LOAD_TIMEOUT_SECONDS = 120;
    private static final long AD_EXPIRY_SECONDS = 3600;
    /**
     * Stands for "never": a network without a load time sorts as loaded longest ago.
     */
    private static final int NEVER_SECONDS = 1000000;

    private final int type;
    private final String name;
    private final int adtype;
    private int status;
    private Date loadTimestamp;
    private Date loadEndTimestamp;
    private int subVariants = 1;
    private int subVariant;

    public InterstitialNetwork(int type, String name, int adtype) {
        this.type = type;
        this.name = name;
        this.adtype = adtype;
    }

    /**
     * Seconds since the date, or NEVER_SECONDS for none.
     */
    public static long secondsAgo(Date date) {
        return date == null ? NEVER_SECONDS : (new Date().getTime() - date.getTime()) / 1000;
    }

    public int getType() {
        return type;
    }

    public int getAdtype() {
        return adtype;
    }

    public String logName() {
        return subVariants > 1 ? name + "#" + subVariant : name;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Starting a load stamps the load time.
     */
    public void setStatus(int status) {
        this.status = status;
        if (status == 1) {
            loadTimestamp = new Date();
        }
    }

    /**
     * The status with stale loads and expired ads reset to idle.
     */
    public int queryStatus() {
        if (status == 1 && secondsAgo(loadTimestamp) > LOAD_TIMEOUT_SECONDS) {
            status = 0;
        }
        if (status == 2 && secondsAgo(loadEndTimestamp) > AD_EXPIRY_SECONDS) {
            status = 0;
        }
        return status;
    }

    /**
     * Records the end of a load; a failed one moves on to the next ad unit.
     */
    public void fill(boolean filled) {
        loadEndTimestamp = new Date();
        if (!filled) {
            subVariant = (subVariant + 1) % subVariants;
        }
    }

    /**
     * The ad unit to load next, 0 to subVariants - 1.
     */
    public int getSubVariant() {
        return subVariant;
    }

    public void setSubVariants(int subVariants) {
        this.subVariants = subVariants;
        subVariant = 0;
    }

    public void setLoadTimestamp(Date loadTimestamp) {
        this.loadTimestamp = loadTimestamp;
    }

    public int loadSecondsAgo() {
        return (int) secondsAgo(loadTimestamp);
    }

    public long loadEndSecondsAgo() {
        return secondsAgo(loadEndTimestamp);
    }
}
