/*
 * Holds the game's settings, account identity, local scores, ad counters and remote configuration
 * in one object reached through getInstance, and mirrors most of them into the libGDX Preferences
 * store named SCHNOPSN_PREFERENCES. Construction loads the stored values over the field defaults,
 * counts an app start and writes everything back; most setters change memory only, so a later
 * savePreferences call is what persists them. Ad statistics, emojis, the image status and the ad
 * and event queues are written under their own keys by separate methods, each locking the same
 * Preferences object. Config lookups read a remote config map, rebuilt lazily from its stored JSON
 * text, and let key/value overrides held in remoteSettings win. Fingerprint, player name and local
 * reference are also mirrored to platform local keys through the GameListener given to
 * initFingerprintAndLocalRef.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.galmemex.schnopsn.GameListener;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.AdConsentStatus;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class SchnopsnSettingsData {
    public static final boolean GET_LEGACY_SETTINGS = true;
    public static final String SCHNOPSN_PREFERENCES = "SchnopsnPreferences";

    /**
     * Integer codes for appTrackingStatus, which is stored and loaded as a plain int; until a
     * value is stored the field keeps APP_TRACKING_NOTDETERMINED, because loadPreferences passes
     * the current value as its default.
     */
    public static final int APP_TRACKING_NOTDETERMINED = 0;
    public static final int APP_TRACKING_RESTRICTED = 1;
    public static final int APP_TRACKING_DENIED = 2;
    public static final int APP_TRACKING_AUTHORIZED = 3;

    public static final int BOOL_UNKNOWN = 0;
    public static final int BOOL_TRUE = 1;
    public static final int BOOL_FALSE = 2;

    /**
     * Static final boolean constants initialised with literals are compile-time constants, so
     * branches on them, such as FORCE_ADMOB in adMediationPlatform or FORCE_GATHER_CONSENT in
     * gatherConsent, are fixed when the code is compiled and changing one means rebuilding.
     */
    public static final boolean FORCE_ADMOB = false;
    public static final boolean FORCE_APPLOVIN = false;
    public static final boolean FORCE_GATHER_CONSENT = false;
    public static final boolean MEMORY_PROFILING = false;
    public static final boolean PREBID_ENALBED = false;
    public static final boolean PRIVACY_TAB = true;
    public static final boolean RESET_DESKTOP_CODE = false;
    public static final String SINGULAR_INVITE_TEAMS = "TEAMS";
    public static final boolean TEAMS_ENABLED = true;
    public static final boolean TEST_ADS = false;
    public static final boolean TEST_COMPLETE_DISABLE_LOG = false;
    public static final boolean TEST_HIDE_PUBLIC = false;
    public static final boolean TEST_IGNORE_ADFREE = false;
    public static final String TEST_LANGUAGE = null;
    public static final boolean TEST_NEW_ACCOUNT = false;
    public static final boolean TEST_USER_INVITE = false;
    public static final boolean UI_DEBUG = false;
    public static final boolean allowUserImpersonation = true;
    public static final boolean bAutoUserCreate = true;
    public static final boolean bRelease = true;
    public static final boolean bUseTestServer = false;
    public static final boolean nativeAutoLogon = true;

    /**
     * Cached Preferences handle, null until getPreferences finds Gdx.app. Once set it is also the
     * lock object that every write block in this class synchronizes on, so all writers share one
     * monitor.
     */
    private Preferences prefs;
    private String playername;

    private String fingerprint;
    private String localref;
    private String packageName;
    private Long versionNumber;
    private String osVersion;
    /**
     * Placeholder birth date; resetOnlineSettings writes the same value back, and loadPreferences
     * keeps it whenever no birthday key is stored.
     */
    private String birthday = "1900-01-01";
    private String gender = GENDER_UNSPECIFIED;
    private String country = CC_OTHERS;
    private String state = STATE_NONE;
    private String email = "";
    private boolean chatenabled;
    private boolean challengeenabled;
    private boolean showImage;
    private boolean newplayer;
    private boolean gameFromHomeScreen;
    private String fbuserid;

    private String appleuid;
    private String googleuid;
    private String fbAuthtoken;
    private String gcmDeviceToken;
    private String iosPushID;
    private Long countDownTime;
    private boolean musicOn = true;
    private boolean fullscreen = true;
    private boolean soundsOn = true;
    private boolean countDirectionUp;
    private boolean preferencesLoaded = false;

    /**
     * Keys for the GameListener's local key store, not for Preferences; savePreferences writes the
     * first three through gl.putLocalKey and initFingerprintAndLocalRef reads them back as
     * fallbacks.
     */
    public static final String LOCAL_KEY_PLAYERNAME = "schnopsnPlayername";
    public static final String LOCAL_KEY_LOCALREF = "schnopsnLocalref";
    public static final String LOCAL_KEY_FINGERPRINT = "schnopsnFingerprint";
    public static final String LOCAL_KEY_ADSDISABLE = "SchnopsnAdsBuyDisabled";
    public static final String LOCAL_KEY_VALUE_ADSDISABLE_TRUE = "schnopsnaddisalbe";

    private List<String> defaultServerRequests = new ArrayList<String>();
    /**
     * Seconds. Stored with putPrefsLong and reloaded with the current value as default, so 600
     * applies only until something has been stored.
     */
    private Long adDelaySeconds = 600L;

    public static final String PLAYERNAME_PLACEHOLDER = "#PLAYER#";
    private String deckType;

    public static final String DECKTYPE_DD = "DECKTYPE_DD";
    public static final String DECKTYPE_DDOLD = "DECKTYPE_DDOLD";
    public static final String DECKTYPE_FR = "DECKTYPE_FR";
    public static final String DECKTYPE_MIXED = "DECKTYPE_MIX";
    public static final String DECKTYPE_FR2 = "DECKTYPE_FR2";
    private String billingBoxData;

    private String bkgnd = BKGND_WOOD;
    public static final String BKGND_CLASSIC = "CLASSIC";
    public static final String BKGND_GREEN = "GREEN";
    public static final String BKGND_STONE = "STONE";
    public static final String BKGND_WOOD = "WOOD";

    private boolean autoAnnounce = true;

    /**
     * Handed to Globals.initGameSpeed by initGlobals on construction and on every savePreferences;
     * loaded through getIntPref, so an unreadable stored value falls back to the current one.
     */
    private int gameSpeed = 4;

    /**
     * Difficulty codes compared by value in updateScore, getMyScore, getAIScore, getAIName and the
     * AI image getters; in each of them any value other than AI_EASY or AI_MEDIUM is treated as
     * the hard level. They are static but not final, so code elsewhere can reassign them at run
     * time.
     */
    public static int AI_EASY = 0;
    public static int AI_MEDIUM = 1;
    public static int AI_HARD = 2;
    private int aiDifficulty = AI_MEDIUM;
    public static String aiEasyName = "Coco";
    public static String aiMediumName = "Mundl";
    public static String aiMediumHard = "Einstein";

    /**
     * Boxed, and null only when loadPreferences had no Preferences to read; in that case the
     * constructor starts it at 0 before counting the current start.
     */
    private Long nAppStarts;
    private boolean adEnabled;
    private boolean vibrateEnabled = true;
    private int aiTotalPointsEasy;
    private int myTotalPointsEasy;

    private int aiTotalPointsMedium;
    private int myTotalPointsMedium;

    private int aiTotalPointsHard;
    private int myTotalPointsHard;
    /**
     * Per-difficulty result strings, one letter per game appended by updateScore. In memory they
     * keep growing, while savePreferences and getFullSettings store only their last 100 characters
     * through cutString.
     */
    private String bummerlMyEasy = "";
    private String bummerlAIEasy = "";
    private String bummerlAIMedium = "";
    private String bummerlMyMedium = "";
    private String bummerlAIHard = "";
    private String bummerlMyHard = "";

    private String phoneLanguage;
    private int numBonusWasDone = 0;
    public static final boolean APPLOVIN_DEBUG = false;
    private boolean couponEnabled = false;

    private int lastMinElo = 0;
    private int lastMaxElo = 0;
    /**
     * Both start at -1 until a stored value is read; they are persisted under the keys
     * lastCredits2 and lastCreditsInvite2, not under their field names.
     */
    private int lastCredits = -1;
    private int lastCreditsInvite = -1;
    private boolean turnCardEnabled = true;
    private boolean showBummerlCounter = true;
    private boolean crashedDuringAssetLoad;

    /**
     * Label lists index-aligned with elo; only initEloString fills them.
     */
    private LinkedList<String> eloMinString;
    private LinkedList<String> eloMaxString;

    /**
     * Stake choices in credits; stakeString holds the matching label at the same index, built once
     * by the constructor. The list reference is final but its contents can still be changed
     * through getStake.
     */
    private final LinkedList<Integer> stake = new LinkedList<>(Arrays.asList(0, 10, 20, 50, 100, 200, 500, 1000, 2500, 5000, 10000, 20000, 50000));
    private final LinkedList<Integer> stakeRevenge = new LinkedList<>(Arrays.asList(0, 10, 20, 50, 100, 200, 500, 1000, 2500, 5000, 10000, 20000, 50000));
    private LinkedList<String> stakeString;
    private LinkedList<String> stakeStringRevenge;

    /**
     * Rating thresholds; initEloString shows the last entry, 99999, as the fixed label "Max > 1800
     * ELO" instead of its own number.
     */
    private LinkedList<Integer> elo = new LinkedList<>(Arrays.asList(0, 200, 600, 800, 1000, 1100, 1200, 1300, 1400, 1500, 1600, 1700, 1800, 99999));

    private boolean feedbackLock = false;

    /**
     * Epoch seconds of the last poll offer and premium promo, 0 until first recorded; the
     * SecondsAgo methods subtract them from the current time.
     */
    private int lastPollOfferTimestamp = 0;
    private int premiumPromoTimestamp = 0;

    private boolean deletedUser = false;
    public static final int LOGON_TYPE_EMAIL = 2;
    public static final int LOGON_TYPE_ADMIN = 3;
    public static final int LOGON_TYPE_NATIVETOKEN = 4;

    public static final String CC_AUSTRALIA = "AU";
    public static final String CC_AUSTRIA = "AT";
    public static final String CC_BELGIUM = "BE";
    public static final String CC_BOSNIA = "BA";
    public static final String CC_BRAZIL = "BR";
    public static final String CC_BULGARIA = "BG";
    public static final String CC_CANADA = "CA";
    public static final String CC_CHINA = "CN";
    public static final String CC_COLOMBIA = "CO";
    public static final String CC_CROATIA = "HR";
    public static final String CC_CZECHREP = "CZ";
    public static final String CC_EGYPT = "EG";
    public static final String CC_FRANCE = "FR";
    public static final String CC_GERMANY = "DE";
    public static final String CC_GREECE = "GR";
    public static final String CC_HUNGARY = "HU";
    public static final String CC_ICELAND = "IS";
    public static final String CC_IRELAND = "IE";
    public static final String CC_ITALY = "IT";
    public static final String CC_LIECHTENSTEIN = "LI";
    public static final String CC_NETHERLANDS = "NL";
    public static final String CC_NEWZEALAND = "NZ";
    public static final String CC_NONE = "";
    public static final String CC_NORWAY = "NO";
    public static final String CC_OTHERS = "OTHERS";
    public static final String CC_POLAND = "PL";
    public static final String CC_ROMANIA = "RO";
    public static final String CC_RUSSIA = "RU";
    public static final String CC_SERBIA = "RS";

    public static final String CC_SLOVAKIA = "SK";
    public static final String CC_SLOVENIA = "SI";
    public static final String CC_SOUTHAFRICA = "ZA";
    public static final String CC_SPAIN = "ES";
    public static final String CC_SWEDEN = "SE";
    public static final String CC_SWITZERLAND = "CH";
    public static final String CC_THAILAND = "TH";
    public static final String CC_TURKEY = "TR";
    public static final String CC_UK = "GB";
    public static final String CC_UKRAINE = "UA";
    public static final String CC_US = "US";

    public static final String STATE_NONE = "";
    public static final String STATE_AT_VIENNA = "W";
    public static final String STATE_AT_BURGENLAND = "B";
    public static final String STATE_AT_TYROL = "T";
    public static final String STATE_AT_CARINTHIA = "K";
    public static final String STATE_AT_LOWER = "NOE";
    public static final String STATE_AT_STYRIA = "ST";
    public static final String STATE_AT_SALZBURG = "SB";
    public static final String STATE_AT_UPPER = "OOE";
    public static final String STATE_AT_VORARLBERG = "V";

    public static final String GENDER_UNSPECIFIED = "UNSPECIFIED";
    public static final String GENDER_MALE = "MALE";
    public static final String GENDER_FEMALE = "FEMALE";
    private boolean crashlyticsLogEnabled = true;
    /**
     * Listener kept by initFingerprintAndLocalRef. savePreferences mirrors identity values into
     * its local keys only while it is set, and resetOnlineSettings passes it back into
     * initFingerprintAndLocalRef.
     */
    private GameListener gl;
    private boolean androidPushPermission = false;
    private boolean showTeams = false;

    private boolean userInviteEnabled = false;
    private boolean facebookUserInviteEnabled = false;
    private boolean consentDeclined;
    private boolean doubleTap;
    private String desktopCode;
    private String firebaseInviteID;
    private boolean autoSwitch;
    private boolean showReplays = true;
    private boolean httpDebug = false;
    private boolean doubleStakeEnabled = true;
    private boolean saveGameState = true;
    /**
     * Serialized game state JSON; loadPreferences drops it when its version field is missing or
     * lower than Globals.GAMESTATE_VERSION.
     */
    private String gameState;
    private boolean showGameMessages;
    private AdConsentStatus consentStatus;
    private String inviteTeamLink;
    private boolean crashlyticsFullClientLog = false;
    private boolean logToPreferences = false;
    private boolean enableShare = false;
    private boolean enableBranchShareCred = false;
    private boolean enableFbLogonCred = true;
    private boolean enableFbShareCred = true;
    private String myImageCached = null;
    private boolean gameRunning = false;
    private String hiscoreServer = "https://hiscores.example";
    private String settingsLanguage;
    boolean appstartads;
    boolean rewardedInt;
    /**
     * Ad counters changed by increaseAdStats, read by loadRewardStats and written by
     * saveRewardStats; savePreferences does not write them.
     */
    private long interstitial_requests;
    private long interstitial_filled;
    private long interstitial_optimized_requests;
    private long interstitial_optimized_filled;

    private long rewarded_requests;
    private long rewarded_filled;
    private long rewarded_optimized_requests;
    private long rewarded_optimized_filled;
    private long rewarded_optimized_shown;
    private long rewarded_shown;
    private long interstitial_shown;
    private long interstitial_optimized_shown;

    /**
     * Current reward and the bounds calcCurrentReward draws it between; all three are persisted as
     * ints and included in getFullSettings.
     */
    private int currentReward = 5;
    private int currentRewardMin = 4;
    private int currentRewardMax = 16;

    private boolean hidePublicPosts = false;
    private int appTrackingStatus = APP_TRACKING_NOTDETERMINED;
    /**
     * Declared long but written and read through int casts in savePreferences and loadPreferences,
     * so only values inside the int range survive a save and reload.
     */
    private long appOpenAdIntervalSeconds = 20L;
    /**
     * Held in memory only; neither savePreferences nor loadPreferences touches it, so it returns
     * to -1 with every new instance.
     */
    private long premiumDaysRemaining = -1L;
    private boolean showPremiumPromo = false;
    private String premiumPromoImage = null;
    private boolean devMode = false;
    private boolean hasAccount = false;
    private boolean hideRewarded = false;
    private String forwardURI = null;
    private String firebaseRemoteConfigString = null;
    private String nativeToken;
    private String nativeOS;
    /**
     * Null until set or rebuilt from firebaseRemoteConfigString by firebaseRemoteConfigFromJSON,
     * which getStringConfigValue triggers on demand.
     */
    private Map<String, String> firebaseRemoteConfig;
    private String facebookImageURL;
    private String googleImageURL;
    private String currency;
    private Long teamTournament;
    /**
     * JSON array text of objects with key and value; remoteSettings() parses it on each call, and
     * its entries override remote config values in getStringConfigValue.
     */
    private String remoteSettings;

    /**
     * Held only in memory: neither savePreferences, loadPreferences nor getFullSettings includes
     * these values.
     */
    private long hi24cred;
    private long hi24elo;
    private long hicred;
    private long hielo;
    private long hilevel;
    private long hitourn;
    private long hiworld;

    public int getAppTrackingStatus() {
        return appTrackingStatus;
    }

    public void setAppTrackingStatus(int appTrackingStatus) {
        this.appTrackingStatus = appTrackingStatus;
    }

    public boolean isDoubleStakeEnabled() {
        return doubleStakeEnabled;
    }

    public void setDoubleStakeEnabled(boolean doubleStakeEnabled) {
        this.doubleStakeEnabled = doubleStakeEnabled;
    }

    public boolean isFullscreen() {
        return fullscreen;
    }

    public void setFullscreen(boolean fullscreen) {
        this.fullscreen = fullscreen;
    }

    public static final int ADSTATS_STATUS_REQUEST = 1;
    public static final int ADSTATS_STATUS_FILLED = 2;
    public static final int ADSTATS_STATUS_SHOWN = 3;

    /**
     * instanceLoaded turns true with the first instance built by getInstance; nothing in this
     * class sets it back to false, so hasInstance depends only on instance being non-null
     * afterwards.
     */
    private static boolean instanceLoaded = false;
    private static SchnopsnSettingsData instance = null;

    private boolean debugEnabled = false;

    /**
     * Order matters here. Defaults and label lists are set first, loadPreferences then overwrites
     * fields with stored values using those defaults as fallbacks, and initGlobals pushes the
     * loaded speed and difficulty into Globals. The start counter is incremented after loading so
     * it builds on the stored count, e.g. a stored 7 becomes 8. The write-back runs only when
     * preferences were actually loaded, so an instance built before Gdx.app exists stores nothing.
     */
    public SchnopsnSettingsData() {
        super();

        serverUserID = 0L;
        chatenabled = true;
        challengeenabled = true;
        showImage = true;
        newplayer = false;
        gameFromHomeScreen = false;
        preferencesLoaded = false;
        crashedDuringAssetLoad = false;

        deckType = DECKTYPE_DD;
        countDirectionUp = false;
        showRestCards = true;
        doubleTap = false;
        showGameMessages = true;
        autoSwitch = false;

        initStakeString();
        initEloString();
        initStakeStringRevenge();

        loadPreferences();
        initGlobals();

        if (nAppStarts == null)
            nAppStarts = 0L;
        nAppStarts++;

        // Taken from the JVM default locale each time an instance is built; it is not stored in
        // Preferences.
        phoneLanguage = Locale.getDefault().getLanguage();

        if (preferencesLoaded)
            savePreferences();
    }

    /**
     * Rebuilds the instance whenever the current one never loaded its preferences, e.g. when it
     * was created before Gdx.app existed, so callers receive a loaded instance as soon as storage
     * is available. Each rebuild runs the whole constructor, including the app start increment,
     * and references callers kept to the earlier object stay with it.
     */
    public static SchnopsnSettingsData getInstance() {
        if (instance == null || !instance.isPreferencesLoaded()) {
            instance = new SchnopsnSettingsData();
            instanceLoaded = true;
        }
        return instance;
    }

    public boolean isNativeConnected() {
        SchnopsnLog.v("NATIVE Apple: " + getInstance().getAppleuid() + " Google: " + getInstance().getGoogleuid());
        // True as soon as either appleuid or googleuid holds any non-null value; the token in
        // nativeToken is not part of the check.
        return getGoogleuid() != null || getAppleuid() != null;
    }

    public boolean checkEnableShare() {
        return enableShare;
    }

    /**
     * Writes the bytes to the local file data/image, replacing any earlier content since append is
     * false. With informServer the status IMAGE_STATUS_NEW and showImage true are stored and
     * flushed before the file is written, so those flags are already saved when the write starts.
     */
    public static void saveImage(byte[] imgData, boolean informServer) {
        FileHandle f = Gdx.files.local("data/image");

        if (informServer) {
            setImageStatus(IMAGE_STATUS_NEW);
            getInstance().setShowImage(true);
            getInstance().savePreferences();
        }
        f.writeBytes(imgData, false);
    }

    /**
     * Returns false without touching any status when no file exists. Otherwise the result is that
     * of the delete, while IMAGE_STATUS_DELETE and showImage false are stored regardless of that
     * result.
     */
    public static boolean deleteImage() {
        SchnopsnLog.v("Deleting Local Image");
        FileHandle f = Gdx.files.local("data/image");
        if (f.exists()) {
            boolean ret = f.delete();
            setImageStatus(IMAGE_STATUS_DELETE);
            getInstance().setShowImage(false);
            getInstance().savePreferences();
            return ret;
        }
        return false;
    }

    /**
     * Returns null both for a missing file and for a read that throws, so callers cannot tell the
     * two cases apart.
     */
    public static byte[] getMyImage() {
        FileHandle f = Gdx.files.local("data/image");

        if (!f.exists()) {
            SchnopsnLog.v("My image does not exist");
            return null;
        }
        byte[] img = null;
        try {
            img = Gdx.files.local("data/image").readBytes();
        } catch (Exception e) {
            SchnopsnLog.iStrange("cant load image from file " + e.getMessage());
            return null;
        }
        return img;
    }

    public static boolean isMyImageAvailable() {
        FileHandle f = Gdx.files.local("data/image");
        return f.exists();
    }

    public static final int IMAGE_STATUS_NOTHING = 0;
    public static final int IMAGE_STATUS_NEW = 1;
    public static final int IMAGE_STATUS_DELETE = 2;
    public static final boolean TEST_RATE_BOX = false;

    public static int getImageStatus() {
        // libGDX getInteger without a default returns 0 for a missing key, which equals
        // IMAGE_STATUS_NOTHING.
        return getInstance().getPreferences().getInteger("imageStatus");
    }

    public static void setImageStatus(int status) {
        // Writes and flushes at once under the Preferences lock; when no Preferences exist the
        // call does nothing.
        Preferences prefs = getInstance().getPreferences();
        if (prefs != null)
            synchronized (prefs) {
                putPrefsInt(prefs, "imageStatus", status);
                prefs.flush();
            }
    }

    // a null value always removes the key, whatever the flag says
    public static void putPrefsString(Preferences prefs, String key, String value, boolean setNullValueIfNull) {
        if (value != null) {
            prefs.putString(key, value);
        } else {
            prefs.remove(key);
        }
    }

    public static void putPrefsString(Preferences prefs, String key, String value) {
        putPrefsString(prefs, key, value, false);
    }

    public static void putPrefsLong(Preferences prefs, String key, Long value) {
        // Unlike the String variant, a null Long leaves any stored value untouched instead of
        // removing the key; the Bool and Int variants below behave the same way. Callers passing
        // primitives are autoboxed, so for them a value is always written.
        if (value != null) {
            prefs.putLong(key, value);
        }
    }

    private static void putPrefsBool(Preferences prefs, String key, Boolean value) {
        if (value != null) {
            prefs.putBoolean(key, value);
        }
    }

    private static void putPrefsInt(Preferences prefs, String key, Integer value) {
        if (value != null) {
            prefs.putInteger(key, value);
        }
    }


    public static boolean hasInstance() {
        return instance != null && instanceLoaded;
    }

    /**
     * Called from the constructor and from each savePreferences, so a changed gameSpeed or
     * aiDifficulty reaches Globals only once a save runs.
     */
    public void initGlobals()
    {
        Globals.initGameSpeed(gameSpeed);
        Globals.initAiIterations(aiDifficulty);
    }

    /**
     * Builds one label per stake at the same index, e.g. 2500 becomes "2500 Credits". The list is
     * rebuilt from scratch, so repeated calls do not add duplicates.
     */
    public void initStakeString() {
        stakeString = new LinkedList<>();
        for (Integer s : stake) {
            stakeString.add(s + " Credits");
        }
    }

    public void initStakeStringRevenge() {
        stakeStringRevenge = new LinkedList<>();
        for (Integer s : stakeRevenge) {
            stakeStringRevenge.add(s + " Credits");
        }
    }

    /**
     * Builds two label lists of the same length as elo. For index 3, holding 800, it adds "Min =
     * 800 ELO" and "Max = 800 ELO"; the last index always gets "Max > 1800 ELO" whatever its
     * value. The labels reflect elo as it is at the time of the call.
     */
    public void initEloString() {
        eloMinString = new LinkedList<>();
        eloMaxString = new LinkedList<>();
        for (int i = 0; i < elo.size(); i++) {
            eloMinString.add("Min = " + String.valueOf(elo.get(i)) + " ELO");
            if (i == elo.size() - 1) {
                eloMaxString.add("Max > 1800 ELO");
            } else {
                eloMaxString.add("Max = " + String.valueOf(elo.get(i)) + " ELO");
            }
        }
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public boolean isDebugEnabled() {
        return debugEnabled || isDevMode();
    }

    public void setDebugEnabled(boolean debugEnabled) {
        this.debugEnabled = debugEnabled;
    }


    /**
     * Needs a non-null GameListener. It lets the listener fill device data, keeps it for later
     * saves, and fills playername, fingerprint and localref only when they are empty or invalid,
     * so values already loaded from Preferences win. It ends with savePreferences, which also
     * writes the results back into the listener's local keys.
     */
    public void initFingerprintAndLocalRef(GameListener gl) {
        gl.addDeviceInfos(this);

        SchnopsnLog.v("OS:" + getOsVersion() + " Package:" + getPackageName() + " Version:" + getVersionNumber());
        this.gl = gl;
        if (playername == null || playername.equals("")) {
            playername = gl.getLocalKey(LOCAL_KEY_PLAYERNAME);
            if (playername == null || playername.equals("")) {
                // "x" is the last fallback when neither Preferences nor the local key give a
                // non-empty name.
                playername = "x";
            }
            SchnopsnLog.v("PLAYERNAME IS " + playername);
        }

        // Fallbacks for the fingerprint: stored preference, then the platform local key, then a
        // new 16-character alphanumeric key. The SCHNOPNEW_ prefix is added to whichever value is
        // chosen, unless that value already carries it.
        if (!isValidFingerprint(fingerprint)) {
            SchnopsnLog.v("NO VALID FINGERPRINT YET - new installation!");
            String sampleFingerprint = gl.getLocalKey(LOCAL_KEY_FINGERPRINT);
            // A local key such as "abc" fails the five-character check, so a freshly generated
            // 16-character key is used and prefixed instead.
            if (!isValidFingerprint(sampleFingerprint)) {
                SchnopsnLog.v("LOCAL FINGERPRINT NOT VALID " + sampleFingerprint);
                sampleFingerprint = SchnopsnUtils.getAlphanumericKey(16);
            }
            fingerprint = sampleFingerprint.startsWith("SCHNOPNEW_") ? sampleFingerprint : "SCHNOPNEW_" + sampleFingerprint;
        }

        if (!isValidFingerprint(localref)) {
            // On desktop localref becomes an empty string, which is itself invalid, so each call
            // takes this branch again and the local key is never consulted there.
            if (Gdx.app.getType().equals(Application.ApplicationType.Desktop)) {
                System.out.println("NOT SETTING LOCALREF BC OF DESKTOP");
                localref = "";
            } else {
                SchnopsnLog.v("NO VALID LOCALREF YET - getting from local key");
                localref = gl.getLocalKey(LOCAL_KEY_LOCALREF);

                if (!isValidFingerprint(localref)) {
                    SchnopsnLog.v("LOCAL LOCALREF NOT VALID " + localref + " SETTING TO FINGERPRINT!");
                    // Falling back to the fingerprint chosen just above means a fresh installation
                    // ends with localref equal to fingerprint.
                    localref = fingerprint;
                }
            }
        }
        savePreferences();
    }


    /**
     * Valid means non-null, at least five characters after trimming and not the bare prefix:
     * "ab12" and "SCHNOPNEW_" fail, while "abcde" and "SCHNOPNEW_1" pass. The same check decides
     * for localref.
     */
    private boolean isValidFingerprint(String fp) {
        return fp != null && fp.trim().length() >= 5 && !fp.equals("SCHNOPNEW_");
    }

    /**
     * Replaces the stored identity with the given user's profile and server id. Without relogin
     * the MessageManager's user data is cleared first; any logon type other than
     * LOGON_TYPE_NATIVETOKEN also drops the native ids and token and triggers a native logoff. A
     * requested relogin runs only after the new values have been saved.
     */
    public void changeUser(XMPPUser myUser, int logonType, boolean doRelogin) {
        if(!doRelogin)
            MessageManager.getInstance().clearUserData();

        SchnopsnLog.v("Change user to " + myUser.getName() + " type " + logonType + " relogon " + doRelogin);
        if (logonType != LOGON_TYPE_NATIVETOKEN) {
            appleuid = null;
            googleuid = null;
            nativeToken = null;
            MessageReceiver.getInstance().triggerNativeLogoff();
        }

        playername = myUser.getName();
        email = myUser.getEmail();
        birthday = myUser.getBirthdate();
        state = myUser.getState();
        country = myUser.getCountry();
        gender = myUser.getGender();
        // serverUserID is assigned here and again through setServerUserID, which saves;
        // savePreferences below then writes once more with the full profile in place.
        serverUserID = myUser.getId();
        MessageReceiver.getInstance().setMyUser(myUser);
        setServerUserID(myUser.getId());
        savePreferences();

        if (doRelogin)
            MessageManager.getInstance().relogin(true);
    }

    public String getPlayername() {
        return playername;
    }

    public void setPlayername(String playername) {
        this.playername = playername;
    }

    public String getLocalref() {
        return localref;
    }

    public void setLocalref(String localref) {
        this.localref = localref;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getVersionNumber() {
        return versionNumber;
    }

    public void setVersionNumber(Long versionNumber) {
        this.versionNumber = versionNumber;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getAiDifficulty() {
        return aiDifficulty;
    }

    public void setAiDifficulty(int aiDifficulty) {
        this.aiDifficulty = aiDifficulty;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isChatenabled() {
        return chatenabled;
    }

    public void setChatenabled(boolean chatenabled) {
        this.chatenabled = chatenabled;
    }

    public boolean isChallengeenabled() {
        return challengeenabled;
    }

    public void setChallengeenabled(boolean challengeenabled) {
        this.challengeenabled = challengeenabled;
    }

    public boolean isShowImage() {
        return showImage;
    }

    public void setShowImage(boolean showImage) {
        this.showImage = showImage;
    }

    public String getFbuserid() {
        return fbuserid;
    }

    public void setFbuserid(String fbuserid) {
        this.fbuserid = fbuserid;
    }

    public String getFbAuthtoken() {
        return fbAuthtoken;
    }

    public void setFbAuthtoken(String fbAuthtoken) {
        this.fbAuthtoken = fbAuthtoken;
    }

    public String getGcmDeviceToken() {
        return gcmDeviceToken;
    }

    public void setGcmDeviceToken(String gcmDeviceToken) {
        this.gcmDeviceToken = gcmDeviceToken;
        // Saves immediately, so the token is stored even if no other save follows; setIosPushID,
        // setDesktopCode and setFirebaseInviteID behave the same way.
        SchnopsnLog.v("DEVICETOKEN " + this.gcmDeviceToken);
        savePreferences();
    }

    public Long getCountDownTime() {
        // Falls back to 40 without storing it, so the field stays null. loadPreferences uses 20
        // instead when nothing is stored, so this fallback is reached only when preferences were
        // never loaded or null was set.
        Long countDownTime = this.countDownTime;
        if (countDownTime == null) {
            SchnopsnLog.iStrange("countDownTime == null");
            countDownTime = 40L;
        }
        return countDownTime;
    }

    public boolean gatherConsent() {
        // True when forced at compile time or when the config value gatherConsent is exactly "1"
        // after trimming, as getBoolConfigValue decides.
        if (FORCE_GATHER_CONSENT)
            return true;
        if (getBoolConfigValue("gatherConsent")) {
            return true;
        }
        return false;
    }

    public String adMediationPlatform() {
        // Forced flags win in the order shown; otherwise adMediation set to "applovin", in any
        // letter case, selects it, and any other or missing value gives "admob".
        if (FORCE_ADMOB)
            return "admob";
        if (FORCE_APPLOVIN)
            return "applovin";
        String adMediationconfig = getStringConfigValue("adMediation");
        if (adMediationconfig != null && adMediationconfig.equalsIgnoreCase("applovin")) {
            return "applovin";
        }
        return "admob";
    }

    public void setCountDownTime(Long countDownTime) {
        this.countDownTime = countDownTime;
    }

    public boolean isMusicOn() {
        return musicOn;
    }

    public void setMusicOn(boolean musicOn) {
        this.musicOn = musicOn;
    }

    public boolean isSoundsOn() {
        return soundsOn;
    }

    public void setSoundsOn(boolean soundsOn) {
        this.soundsOn = soundsOn;
    }

    public String getDeckType() {
        return deckType;
    }

    public void setDeckType(String deckType) {
        this.deckType = deckType;
    }

    public boolean isCountDirectionUp() {
        return countDirectionUp;
    }

    public void setCountDirectionUp(boolean countDirectionUp) {
        this.countDirectionUp = countDirectionUp;
    }

    public int getGameSpeed() {
        return gameSpeed;
    }

    public void setGameSpeed(int gameSpeed) {
        this.gameSpeed = gameSpeed;
    }

    public String getBkgnd() {
        SchnopsnLog.i("ijewriuwehr ewu " + this.bkgnd);
        return bkgnd;
    }

    public void setBkgnd(String bkgnd) {
        this.bkgnd = bkgnd;
    }


    public void setBillingBoxData(String billingBoxData) {
        this.billingBoxData = billingBoxData;
    }

    public String getBillingBoxData() {
        return billingBoxData;
    }

    public int getSendMailEnabled() {
        return sendMailEnabled;
    }

    public void setSendMailEnabled(int sendMailEnabled) {
        this.sendMailEnabled = sendMailEnabled;
    }

    private int sendMailEnabled = 0;

    private void putNotNull(JSONObject settings, String key, Object value) {
        // Skips null values, so optional fields such as countDownTime or settingsLanguage are left
        // out instead of being written as JSON null; a JSONException is logged and that key is
        // simply omitted.
        if (value != null) {
            try {
                settings.put(key, value);
            } catch (JSONException e) {
                SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
            }
        }
    }

    /**
     * Builds a JSON snapshot of settings, scores and ad counters. Primitive fields always appear
     * because autoboxing never yields null, and the keys match the Preferences keys, including
     * lastCredits2 and lastCreditsInvite2. Account identifiers, tokens and profile data such as
     * email or birthday are not part of it.
     */
    public JSONObject getFullSettings() {
        JSONObject settings = new JSONObject();
        putNotNull(settings, "interstitial_requests", interstitial_requests);
        putNotNull(settings, "interstitial_filled", interstitial_filled);
        putNotNull(settings, "interstitial_optimized_requests", interstitial_optimized_requests);
        putNotNull(settings, "interstitial_optimized_filled", interstitial_optimized_filled);

        putNotNull(settings, "rewarded_requests", rewarded_requests);
        putNotNull(settings, "rewarded_filled", rewarded_filled);
        putNotNull(settings, "rewarded_optimized_requests", rewarded_optimized_requests);
        putNotNull(settings, "rewarded_optimized_filled", rewarded_optimized_filled);
        putNotNull(settings, "rewarded_optimized_shown", rewarded_optimized_shown);
        putNotNull(settings, "rewarded_shown", rewarded_shown);
        putNotNull(settings, "interstitial_shown", interstitial_shown);
        putNotNull(settings, "interstitial_optimized_shown", interstitial_optimized_shown);

        putNotNull(settings, "vibrateEnabled", vibrateEnabled);
        putNotNull(settings, "adsEnabled", adEnabled);
        putNotNull(settings, "nAppStarts", nAppStarts);
        putNotNull(settings, "challengeenabled", challengeenabled);
        putNotNull(settings, "musicOn", musicOn);
        putNotNull(settings, "fullscreen", fullscreen);
        putNotNull(settings, "soundsOn", soundsOn);
        putNotNull(settings, "countDirectionUp", countDirectionUp);
        putNotNull(settings, "countDownTime", countDownTime);
        putNotNull(settings, "deckType", deckType);
        putNotNull(settings, "gameSpeed", gameSpeed);
        putNotNull(settings, "bkgnd", bkgnd);
        putNotNull(settings, "adDelaySeconds", adDelaySeconds);
        putNotNull(settings, "httpDebug", httpDebug);
        putNotNull(settings, "appstartads", appstartads);
        putNotNull(settings, "rewardedInt", rewardedInt);
        putNotNull(settings, "ratedVersion", ratedVersion);
        putNotNull(settings, "aiTotalPointsEasy", aiTotalPointsEasy);
        putNotNull(settings, "myTotalPointsEasy", myTotalPointsEasy);
        putNotNull(settings, "aiTotalPointsMedium", aiTotalPointsMedium);
        putNotNull(settings, "myTotalPointsMedium", myTotalPointsMedium);
        putNotNull(settings, "aiTotalPointsHard", aiTotalPointsHard);
        putNotNull(settings, "myTotalPointsHard", myTotalPointsHard);
        putNotNull(settings, "aiDifficulty", aiDifficulty);
        putNotNull(settings, "numBonusWasDone", numBonusWasDone);
        // Only the last 100 characters of each result string are included, the same cut
        // savePreferences applies.
        putNotNull(settings, "bummerlMyEasy", cutString(bummerlMyEasy));
        putNotNull(settings, "bummerlMyMedium", cutString(bummerlMyMedium));
        putNotNull(settings, "bummerlMyHard", cutString(bummerlMyHard));
        putNotNull(settings, "bummerlAIEasy", cutString(bummerlAIEasy));
        putNotNull(settings, "bummerlAIMedium", cutString(bummerlAIMedium));
        putNotNull(settings, "bummerlAIHard", cutString(bummerlAIHard));
        putNotNull(settings, "lastMinElo", lastMinElo);
        putNotNull(settings, "lastMaxElo", lastMaxElo);
        putNotNull(settings, "lastCredits2", lastCredits);
        putNotNull(settings, "lastCreditsInvite2", lastCreditsInvite);
        putNotNull(settings, "turnCardEnabled", turnCardEnabled);
        putNotNull(settings, "showBummerlCounter", showBummerlCounter);
        putNotNull(settings, "feedbackLock", feedbackLock);
        putNotNull(settings, "hidePublicPosts", hidePublicPosts);
        putNotNull(settings, "debugEnabled", debugEnabled);
        putNotNull(settings, "crashlyticsLogEnabled", crashlyticsLogEnabled);
        putNotNull(settings, "androidPushPermission", androidPushPermission);
        putNotNull(settings, "crashlyticsFullClientLog", crashlyticsFullClientLog);
        putNotNull(settings, "logToPreferences", logToPreferences);
        putNotNull(settings, "showTeams", showTeams);
        putNotNull(settings, "devMode", devMode);
        putNotNull(settings, "hasAccount", hasAccount);
        putNotNull(settings, "showRestCards", showRestCards);
        putNotNull(settings, "emojiEnabled", emojiEnabled);
        putNotNull(settings, "sendMailEnabled", sendMailEnabled);
        putNotNull(settings, "showReplays", showReplays);
        putNotNull(settings, "lastStake", lastStake);
        putNotNull(settings, "deletedUser", deletedUser);
        putNotNull(settings, "consentDeclined", consentDeclined);
        putNotNull(settings, "doubleTap", doubleTap);
        putNotNull(settings, "autoSwitch", autoSwitch);
        putNotNull(settings, "showGameMessages", showGameMessages);
        putNotNull(settings, "autoAnnounce", autoAnnounce);
        putNotNull(settings, "hideRewarded", hideRewarded);
        putNotNull(settings, "inviteTeamLink", inviteTeamLink);
        putNotNull(settings, "lastPollOfferTimestamp", lastPollOfferTimestamp);
        putNotNull(settings, "premiumPromoTimestamp", premiumPromoTimestamp);

        putNotNull(settings, "currentReward", currentReward);
        putNotNull(settings, "currentRewardMin", currentRewardMin);
        putNotNull(settings, "currentRewardMax", currentRewardMax);
        putNotNull(settings, "appOpenAdIntervalSeconds", appOpenAdIntervalSeconds);
        putNotNull(settings, "appTrackingStatus", appTrackingStatus);

        putNotNull(settings, "settingsLanguage", settingsLanguage);
        putNotNull(settings, "facebookImageURL", facebookImageURL);
        putNotNull(settings, "googleImageURL", googleImageURL);

        return settings;
    }

    public Long getAdDelaySeconds() {
        return adDelaySeconds;
    }

    public void setAdDelaySeconds(Long adDelaySeconds) {
        this.adDelaySeconds = adDelaySeconds;
    }

    /**
     * Picks a reward from the clock: max is capped at 100 and min raised to at least 1, then epoch
     * milliseconds modulo (max - min), plus min, plus the configured offset. With the defaults 4
     * and 16 and a time of 1000005 ms, 1000005 % 12 = 9, so the reward is 9 + 4 + 0 = 13. Without
     * an offset the result lies between min and max - 1, and it is saved at once.
     */
    public void calcCurrentReward() {
        int max = currentRewardMax > 100 ? 100 : currentRewardMax;
        int min = currentRewardMin <= 0 ? 1 : currentRewardMin;

        Date d = new Date();
        long time = d.getTime();

        long rewardBase = time % (max - min);
        long offset = configAdRewardOfsset();

        currentReward = (int) rewardBase + min + (int) offset;
        SchnopsnLog.v("Current reward calculated to " + currentReward + " as a value between " + min + " and " + max + " base is " + rewardBase + " offset is " + offset);

        savePreferences();
    }

    public Preferences getPreferences() {
        try {
            // Fetches the Preferences only once Gdx.app exists and caches them; before that, or if
            // the lookup throws, it returns null, and callers that check prefs for null skip their
            // work.
            if (prefs == null && Gdx.app != null)
                prefs = Gdx.app.getPreferences(SCHNOPSN_PREFERENCES);
            return prefs;
        } catch (Exception e) {
            return null;
        }
    }

    public int getIntPref(Preferences prefs, String key, int defaultValue) {
        // Any exception from the read is logged and the given default is returned instead.
        int value;
        try {
            value = prefs.getInteger(key, defaultValue);
        } catch (Exception e) {
            value = defaultValue;
            SchnopsnLog.v("Exception at getting Int Pref for " + key + " - " + SchnopsnUtils.stackTraceToString(e));
        }
        return value;
    }

    /**
     * Overwrites fields with stored values, passing each field's current value as the default so
     * absent keys keep whatever was set before the call. preferencesLoaded turns true only at the
     * end and only when Preferences exist; without them no field is read and getInstance builds a
     * fresh instance on its next call.
     */
    public void loadPreferences() {
        SchnopsnLog.v("loading preferences");
        getPreferences();

        // Reset before the null check so the id is never left null, even when no Preferences can
        // be read.
        serverUserID = 0L;

        if (prefs != null) {
            // getLong without a default returns 0 for a missing key, so a first start reads 0 here
            // and never null.
            nAppStarts = prefs.getLong("nAppStarts");
            // With TEST_ADS false the default is true, so ads stay enabled unless a stored false
            // exists.
            adEnabled = prefs.getBoolean("adEnabled", !TEST_ADS);
            vibrateEnabled = prefs.getBoolean("vibrateEnabled", vibrateEnabled);

            fingerprint = prefs.getString("fingerprint", fingerprint);
            playername = prefs.getString("playername", playername);
            localref = prefs.getString("localref", localref);
            birthday = prefs.getString("birthday", birthday);
            gender = prefs.getString("gender", gender);
            country = prefs.getString("country", country);
            state = prefs.getString("state", state);
            email = prefs.getString("email", email);
            chatenabled = prefs.getBoolean("chatenabled", chatenabled);
            challengeenabled = prefs.getBoolean("challengeenabled", challengeenabled);
            showImage = prefs.getBoolean("showImage", showImage);
            musicOn = prefs.getBoolean("musicOn", musicOn);
            fullscreen = prefs.getBoolean("fullscreen", fullscreen);
            soundsOn = prefs.getBoolean("soundsOn", soundsOn);
            countDirectionUp = prefs.getBoolean("countDirectionUp", countDirectionUp);
            fbuserid = prefs.getString("fbuserid", fbuserid);
            appleuid = prefs.getString("appleuid", appleuid);
            googleuid = prefs.getString("googleuid", googleuid);
            fbAuthtoken = prefs.getString("fbAuthtoken", fbAuthtoken);
            gcmDeviceToken = prefs.getString("gcmDeviceToken", gcmDeviceToken);
            iosPushID = prefs.getString("iosPushID", iosPushID);
            // 20 applies when no countdown value exists in memory yet; a value already set is kept
            // as the default.
            Long defaultCountdownTime = countDownTime == null ? 20L : countDownTime;
            countDownTime = prefs.getLong("countDownTime", defaultCountdownTime);
            deckType = prefs.getString("deckType", deckType);
            gameSpeed = getIntPref(prefs, "gameSpeed", gameSpeed);
            bkgnd = prefs.getString("bkgnd", bkgnd);
            adDelaySeconds = prefs.getLong("adDelaySeconds", adDelaySeconds);
            serverUserID = prefs.getLong("serverUserID", serverUserID);
            rid = prefs.getString("rid", rid);
            ratedVersion = prefs.getLong("ratedVersion", ratedVersion);

            myTotalPointsEasy = getIntPref(prefs, "myTotalPointsEasy", myTotalPointsEasy);
            aiTotalPointsEasy = getIntPref(prefs, "aiTotalPointsEasy", aiTotalPointsEasy);

            myTotalPointsMedium = getIntPref(prefs, "myTotalPointsMedium", myTotalPointsMedium);
            aiTotalPointsMedium = getIntPref(prefs, "aiTotalPointsMedium", aiTotalPointsMedium);

            myTotalPointsHard = getIntPref(prefs, "myTotalPointsHard", myTotalPointsHard);
            aiTotalPointsHard = getIntPref(prefs, "aiTotalPointsHard", aiTotalPointsHard);

            aiDifficulty = getIntPref(prefs, "aiDifficulty", aiDifficulty);
            numBonusWasDone = getIntPref(prefs, "numBonusWasDone", numBonusWasDone);

            autoAnnounce = prefs.getBoolean("autoAnnounce", autoAnnounce);
            hideRewarded = prefs.getBoolean("hideRewarded", hideRewarded);
            inviteTeamLink = prefs.getString("inviteTeamLink", inviteTeamLink);
            httpDebug = prefs.getBoolean("httpDebug", httpDebug);
            appstartads = prefs.getBoolean("appstartads", appstartads);
            rewardedInt = prefs.getBoolean("rewardedInt", rewardedInt);


            bummerlMyEasy = prefs.getString("bummerlMyEasy", bummerlMyEasy);
            bummerlMyMedium = prefs.getString("bummerlMyMedium", bummerlMyMedium);
            bummerlMyHard = prefs.getString("bummerlMyHard", bummerlMyHard);

            bummerlAIEasy = prefs.getString("bummerlAIEasy", bummerlAIEasy);
            bummerlAIMedium = prefs.getString("bummerlAIMedium", bummerlAIMedium);
            bummerlAIHard = prefs.getString("bummerlAIHard", bummerlAIHard);

            lastMinElo = getIntPref(prefs, "lastMinElo", lastMinElo);
            lastMaxElo = getIntPref(prefs, "lastMaxElo", lastMaxElo);

            lastCredits = getIntPref(prefs, "lastCredits2", lastCredits);
            lastCreditsInvite = getIntPref(prefs, "lastCreditsInvite2", lastCreditsInvite);

            lastPollOfferTimestamp = getIntPref(prefs, "lastPollOfferTimestamp", lastPollOfferTimestamp);
            premiumPromoTimestamp = getIntPref(prefs, "premiumPromoTimestamp", premiumPromoTimestamp);

            turnCardEnabled = prefs.getBoolean("turnCardEnabled", turnCardEnabled);
            showBummerlCounter = prefs.getBoolean("showBummerlCounter", showBummerlCounter);
            feedbackLock = prefs.getBoolean("feedbackLock", feedbackLock);
            hidePublicPosts = prefs.getBoolean("hidePublicPosts", hidePublicPosts);
            debugEnabled = prefs.getBoolean("debugEnabled", debugEnabled);
            crashlyticsLogEnabled = prefs.getBoolean("crashlyticsLogEnabled", crashlyticsLogEnabled);
            androidPushPermission = prefs.getBoolean("androidPushPermission", androidPushPermission);
            showTeams = prefs.getBoolean("showTeams", showTeams);
            devMode = prefs.getBoolean("devMode", devMode);
            hasAccount = prefs.getBoolean("hasAccount", hasAccount);

            crashlyticsFullClientLog = prefs.getBoolean("crashlyticsFullClientLog", crashlyticsFullClientLog);
            logToPreferences = prefs.getBoolean("logToPreferences", logToPreferences);

            settingsLanguage = prefs.getString("settingsLanguage", settingsLanguage);

            facebookImageURL = prefs.getString("facebookImageURL", facebookImageURL);
            googleImageURL = prefs.getString("googleImageURL", googleImageURL);
            crashedDuringAssetLoad = prefs.getBoolean("crashedDuringAssetLoad", crashedDuringAssetLoad);

            sendMailEnabled = getIntPref(prefs, "sendMailEnabled", sendMailEnabled);

            currentReward = getIntPref(prefs, "currentReward", currentReward);
            currentRewardMin = getIntPref(prefs, "currentRewardMin", currentRewardMin);
            currentRewardMax = getIntPref(prefs, "currentRewardMax", currentRewardMax);

            remoteSettings = prefs.getString("remoteSettings", remoteSettings);
            firebaseRemoteConfigString = prefs.getString("firebaseRemoteConfigString", firebaseRemoteConfigString);

            // Read as an int and widened back to long, matching the int write in savePreferences.
            appOpenAdIntervalSeconds = getIntPref(prefs, "appOpenAdIntervalSeconds", (int) appOpenAdIntervalSeconds);
            appTrackingStatus = getIntPref(prefs, "appTrackingStatus", appTrackingStatus);
            showRestCards = prefs.getBoolean("showRestCards", showRestCards);
            emojiEnabled = prefs.getBoolean("emojiEnabled", emojiEnabled);
            showReplays = prefs.getBoolean("showReplays", showReplays);

            lastStake = prefs.getLong("lastStake", lastStake);
            consentGivenUser = prefs.getString("consentGivenUser", consentGivenUser);
            consentDeclined = prefs.getBoolean("consentDeclined", consentDeclined);
            doubleTap = prefs.getBoolean("doubleTap", doubleTap);
            autoSwitch = prefs.getBoolean("autoSwitch", autoSwitch);
            saveGameState = prefs.getBoolean("saveGameState", saveGameState);
            showGameMessages = prefs.getBoolean("showGameMessages", showGameMessages);
            firebaseInviteID = prefs.getString("firebaseInviteID", firebaseInviteID);
            desktopCode = prefs.getString("desktopCode", desktopCode);

            // A state without a version field, or with a version below Globals.GAMESTATE_VERSION,
            // is dropped from memory only; the stored key disappears with the next save, because
            // putPrefsString removes a key whose value is null.
            gameState = prefs.getString("gameState", gameState);
            if (gameState != null) {
                JSONObject json = new JSONObject(gameState);
                if (!json.has("version") || json.getInt("version") < Globals.GAMESTATE_VERSION) {
                    SchnopsnLog.i("set gamestate = null, old version");
                    gameState = null;
                }
            }
            // No default is passed, so libGDX returns an empty string for an absent key rather
            // than keeping the current field value.
            billingBoxData = prefs.getString("billingBoxData");

            // Emojis and ad counters are read last, before the loaded flag is set; loadEmojis
            // merges into the existing list rather than replacing it.
            loadEmojis();
            loadRewardStats();

            preferencesLoaded = true;
        }

    }

    public void loadRewardStats() {
        // Reads the ad counters with their current values as defaults; loadPreferences calls it,
        // so the counters follow every reload.
        getPreferences();
        if (prefs != null) {
            interstitial_requests = prefs.getLong("interstitial_requests", interstitial_requests);
            interstitial_filled = prefs.getLong("interstitial_filled", interstitial_filled);
            interstitial_optimized_requests = prefs.getLong("interstitial_optimized_requests", interstitial_optimized_requests);
            interstitial_optimized_filled = prefs.getLong("interstitial_optimized_filled", interstitial_optimized_filled);

            rewarded_requests = prefs.getLong("rewarded_requests", rewarded_requests);
            rewarded_filled = prefs.getLong("rewarded_filled", rewarded_filled);
            rewarded_optimized_requests = prefs.getLong("rewarded_optimized_requests", rewarded_optimized_requests);
            rewarded_optimized_filled = prefs.getLong("rewarded_optimized_filled", rewarded_optimized_filled);
            rewarded_optimized_shown = prefs.getLong("rewarded_optimized_shown", rewarded_optimized_shown);
            rewarded_shown = prefs.getLong("rewarded_shown", rewarded_shown);
            interstitial_shown = prefs.getLong("interstitial_shown", interstitial_shown);
            interstitial_optimized_shown = prefs.getLong("interstitial_optimized_shown", interstitial_optimized_shown);
        }
    }

    public void saveRewardStats() {
        // Writes the ad counters under the Preferences lock without flushing; they reach storage
        // with the next flush on the same object, for example from savePreferences or
        // setImageStatus.
        getPreferences();
        if (prefs != null) {
            synchronized (prefs) {
                putPrefsLong(prefs, "interstitial_requests", interstitial_requests);
                putPrefsLong(prefs, "interstitial_filled", interstitial_filled);
                putPrefsLong(prefs, "interstitial_optimized_requests", interstitial_optimized_requests);
                putPrefsLong(prefs, "interstitial_optimized_filled", interstitial_optimized_filled);

                putPrefsLong(prefs, "rewarded_requests", rewarded_requests);
                putPrefsLong(prefs, "rewarded_filled", rewarded_filled);
                putPrefsLong(prefs, "rewarded_optimized_requests", rewarded_optimized_requests);
                putPrefsLong(prefs, "rewarded_optimized_filled", rewarded_optimized_filled);
                putPrefsLong(prefs, "rewarded_optimized_shown", rewarded_optimized_shown);
                putPrefsLong(prefs, "rewarded_shown", rewarded_shown);
                putPrefsLong(prefs, "interstitial_shown", interstitial_shown);
                putPrefsLong(prefs, "interstitial_optimized_shown", interstitial_optimized_shown);
            }
        }
    }

    /**
     * Writes nearly every persistent field under the Preferences lock and flushes once at the end.
     * Null strings remove their key, while null boxed numbers leave the stored value as it was. Ad
     * counters, emojis, the image status and the ad and event queues have their own save methods
     * and are not written here.
     */
    public void savePreferences() {
        getPreferences();
        if (prefs != null) {
            synchronized (prefs) {
                putPrefsBool(prefs, "vibrateEnabled", vibrateEnabled);
                putPrefsBool(prefs, "adEnabled", adEnabled);
                putPrefsLong(prefs, "nAppStarts", nAppStarts);
                putPrefsString(prefs, "fingerprint", fingerprint);

                // While a GameListener is known, fingerprint, playername and localref are mirrored
                // into its local keys, which initFingerprintAndLocalRef reads back when
                // Preferences hold no valid value.
                if (gl != null)
                    gl.putLocalKey(LOCAL_KEY_FINGERPRINT, fingerprint);
                putPrefsString(prefs, "playername", playername);

                if (gl != null)
                    gl.putLocalKey(LOCAL_KEY_PLAYERNAME, playername);
                putPrefsString(prefs, "localref", localref);

                if (gl != null)
                    gl.putLocalKey(LOCAL_KEY_LOCALREF, localref);
                putPrefsString(prefs, "birthday", birthday);
                putPrefsString(prefs, "gender", gender);
                putPrefsString(prefs, "country", country);
                putPrefsString(prefs, "state", state);
                putPrefsString(prefs, "email", email);
                putPrefsBool(prefs, "chatenabled", chatenabled);
                putPrefsBool(prefs, "challengeenabled", challengeenabled);
                putPrefsBool(prefs, "showImage", showImage);
                putPrefsBool(prefs, "musicOn", musicOn);
                putPrefsBool(prefs, "fullscreen", fullscreen);
                putPrefsBool(prefs, "soundsOn", soundsOn);
                putPrefsBool(prefs, "countDirectionUp", countDirectionUp);
                putPrefsString(prefs, "fbuserid", fbuserid, true);
                putPrefsString(prefs, "appleuid", appleuid, true);
                putPrefsString(prefs, "googleuid", googleuid, true);
                putPrefsString(prefs, "fbAuthtoken", fbAuthtoken, true);
                putPrefsString(prefs, "gcmDeviceToken", gcmDeviceToken);
                putPrefsString(prefs, "iosPushID", iosPushID);
                putPrefsLong(prefs, "countDownTime", countDownTime);
                putPrefsString(prefs, "deckType", deckType);
                putPrefsInt(prefs, "gameSpeed", gameSpeed);
                putPrefsString(prefs, "bkgnd", bkgnd);
                putPrefsLong(prefs, "adDelaySeconds", adDelaySeconds);
                putPrefsLong(prefs, "serverUserID", serverUserID);
                putPrefsString(prefs, "rid", rid);
                putPrefsLong(prefs, "ratedVersion", ratedVersion);

                putPrefsInt(prefs, "aiTotalPointsEasy", aiTotalPointsEasy);
                putPrefsInt(prefs, "myTotalPointsEasy", myTotalPointsEasy);

                putPrefsInt(prefs, "aiTotalPointsMedium", aiTotalPointsMedium);
                putPrefsInt(prefs, "myTotalPointsMedium", myTotalPointsMedium);

                putPrefsInt(prefs, "aiTotalPointsHard", aiTotalPointsHard);
                putPrefsInt(prefs, "myTotalPointsHard", myTotalPointsHard);

                putPrefsInt(prefs, "aiDifficulty", aiDifficulty);
                putPrefsInt(prefs, "numBonusWasDone", numBonusWasDone);
                putPrefsString(prefs, "bummerlMyEasy", cutString(bummerlMyEasy));
                putPrefsString(prefs, "bummerlMyMedium", cutString(bummerlMyMedium));
                putPrefsString(prefs, "bummerlMyHard", cutString(bummerlMyHard));
                putPrefsString(prefs, "bummerlAIEasy", cutString(bummerlAIEasy));
                putPrefsString(prefs, "bummerlAIMedium", cutString(bummerlAIMedium));
                putPrefsString(prefs, "bummerlAIHard", cutString(bummerlAIHard));

                putPrefsInt(prefs, "lastMinElo", lastMinElo);
                putPrefsInt(prefs, "lastMaxElo", lastMaxElo);


                putPrefsInt(prefs, "lastCredits2", lastCredits);
                putPrefsInt(prefs, "lastCreditsInvite2", lastCreditsInvite);
                putPrefsInt(prefs, "lastPollOfferTimestamp", lastPollOfferTimestamp);
                putPrefsInt(prefs, "premiumPromoTimestamp", premiumPromoTimestamp);

                putPrefsBool(prefs, "turnCardEnabled", turnCardEnabled);
                putPrefsBool(prefs, "httpDebug", httpDebug);
                putPrefsBool(prefs, "appstartads", appstartads);
                putPrefsBool(prefs, "rewardedInt", rewardedInt);

                putPrefsBool(prefs, "showBummerlCounter", showBummerlCounter);
                putPrefsBool(prefs, "crashedDuringAssetLoad", crashedDuringAssetLoad);
                putPrefsInt(prefs, "sendMailEnabled", sendMailEnabled);

                putPrefsInt(prefs, "currentReward", currentReward);
                putPrefsInt(prefs, "currentRewardMin", currentRewardMin);
                putPrefsInt(prefs, "currentRewardMax", currentRewardMax);

                putPrefsString(prefs, "remoteSettings", remoteSettings);
                putPrefsString(prefs, "firebaseRemoteConfigString", firebaseRemoteConfigString);

                putPrefsInt(prefs, "appOpenAdIntervalSeconds", (int) appOpenAdIntervalSeconds);
                putPrefsInt(prefs, "appTrackingStatus", appTrackingStatus);
                putPrefsBool(prefs, "showRestCards", showRestCards);
                putPrefsBool(prefs, "emojiEnabled", emojiEnabled);
                putPrefsBool(prefs, "showReplays", showReplays);
                putPrefsLong(prefs, "lastStake", lastStake);

                putPrefsString(prefs, "consentGivenUser", consentGivenUser);
                putPrefsBool(prefs, "consentDeclined", consentDeclined);
                putPrefsBool(prefs, "doubleTap", doubleTap);
                putPrefsBool(prefs, "autoSwitch", autoSwitch);
                putPrefsBool(prefs, "autoAnnounce", autoAnnounce);
                putPrefsBool(prefs, "hideRewarded", hideRewarded);
                putPrefsString(prefs, "inviteTeamLink", inviteTeamLink);
                putPrefsBool(prefs, "saveGameState", saveGameState);
                putPrefsBool(prefs, "showGameMessages", showGameMessages);

                putPrefsString(prefs, "firebaseInviteID", firebaseInviteID);
                putPrefsString(prefs, "gameState", gameState);

                putPrefsBool(prefs, "feedbackLock", feedbackLock);
                putPrefsBool(prefs, "hidePublicPosts", hidePublicPosts);
                putPrefsBool(prefs, "debugEnabled", debugEnabled);
                putPrefsBool(prefs, "crashlyticsLogEnabled", crashlyticsLogEnabled);
                putPrefsBool(prefs, "androidPushPermission", androidPushPermission);
                putPrefsBool(prefs, "showTeams", showTeams);
                putPrefsBool(prefs, "devMode", devMode);
                putPrefsBool(prefs, "hasAccount", hasAccount);

                putPrefsBool(prefs, "crashlyticsFullClientLog", crashlyticsFullClientLog);
                putPrefsBool(prefs, "logToPreferences", logToPreferences);
                putPrefsString(prefs, "desktopCode", desktopCode);
                putPrefsString(prefs, "settingsLanguage", settingsLanguage);

                putPrefsString(prefs, "facebookImageURL", facebookImageURL, true);
                putPrefsString(prefs, "googleImageURL", googleImageURL, true);

                putPrefsString(prefs, "billingBoxData", billingBoxData);

                // initGlobals runs inside the lock and before the flush, so Globals follows every
                // save even when nothing else changed.
                this.initGlobals();
                prefs.flush();
            }
        }
    }

    public String cutString(String incoming) {
        // Keeps only the last 100 characters: a 130-character string becomes its characters 30 to
        // 129, while one of 100 characters or fewer is returned unchanged.
        if (100 > incoming.length()) {
            return incoming;
        }
        return incoming.substring(incoming.length() - 100);
    }

    public int lastPollOfferSecondsAgo() {
        // Current epoch seconds minus the stored stamp; with the default stamp 0 this is the whole
        // epoch-second count, so an offer never recorded looks very old.
        return (int) ((new Date().getTime() / 1000) - lastPollOfferTimestamp);
    }

    public void makeLastPollOfferTimestamp() {
        // Stores the current epoch second and saves at once; makePremiumPromoTimestamp below does
        // the same for the promo stamp.
        lastPollOfferTimestamp = (int) (new Date().getTime() / 1000);
        savePreferences();
    }

    public int lastPremiumPromoSecondsAgo() {
        return (int) ((new Date().getTime() / 1000) - premiumPromoTimestamp);
    }

    public void makePremiumPromoTimestamp() {
        premiumPromoTimestamp = (int) (new Date().getTime() / 1000);
        savePreferences();
    }

    public String getResultChar(int points) {
        // Maps game points to one letter: 4 to R, 2 to S, 1 to B; any other value, including 0 and
        // 3, adds an empty string.
        if (points == 4)
            return "R";
        if (points == 2)
            return "S";
        if (points == 1)
            return "B";
        return "";
    }

    public void updateScore(int myPoints, int aiPoints) {
        // Appends to the current difficulty's strings and totals, then saves. The letter for the
        // My string comes from aiPoints and the one for the AI string from myPoints: myPoints 0
        // and aiPoints 2 add "S" to the My string and nothing to the AI string. Totals add the raw
        // points.
        if (aiDifficulty == AI_EASY) {
            bummerlMyEasy += getResultChar(aiPoints);
            bummerlAIEasy += getResultChar(myPoints);

            aiTotalPointsEasy += aiPoints;
            myTotalPointsEasy += myPoints;
        } else if (aiDifficulty == AI_MEDIUM) {
            bummerlMyMedium += getResultChar(aiPoints);
            bummerlAIMedium += getResultChar(myPoints);

            aiTotalPointsMedium += aiPoints;
            myTotalPointsMedium += myPoints;
        } else {
            // AI_HARD
            bummerlMyHard += getResultChar(aiPoints);
            bummerlAIHard += getResultChar(myPoints);

            aiTotalPointsHard += aiPoints;
            myTotalPointsHard += myPoints;
        }
        savePreferences();
    }


    public void resetOnlineSettings(boolean reset) {
        // Clears native ids and profile data back to their defaults and forgets the server id.
        // With reset, fingerprint and localref are emptied and recreated through
        // initFingerprintAndLocalRef with the stored listener, which saves; since savePreferences
        // mirrored the earlier values into the listener's local keys, that step reads those keys
        // before generating anything new. Without reset the cleared values are just saved.
        appleuid = null;
        googleuid = null;
        birthday = "1900-01-01";
        gender = SchnopsnSettingsData.GENDER_UNSPECIFIED;
        country = SchnopsnSettingsData.CC_OTHERS;
        state = SchnopsnSettingsData.STATE_NONE;
        email = "";
        // A server id of 0 makes isUserKnown return false.
        serverUserID = 0L;

        if (reset) {
            localref = "";
            fingerprint = "";
            initFingerprintAndLocalRef(gl);
        } else {
            savePreferences();
        }
    }

    public LinkedList<Integer> getStake() {
        return stake;
    }

    public LinkedList<Integer> getElo() {
        return elo;
    }

    public void setElo(LinkedList<Integer> elo) {
        // Replaces the rating list without touching eloMinString and eloMaxString; the labels
        // follow the new list only after initEloString runs again.
        this.elo = elo;
    }

    public LinkedList<String> getEloMinString() {
        return eloMinString;
    }

    public void setEloMinString(LinkedList<String> eloMinString) {
        this.eloMinString = eloMinString;
    }

    public LinkedList<String> getEloMaxString() {
        return eloMaxString;
    }

    public void setEloMaxString(LinkedList<String> eloMaxString) {
        this.eloMaxString = eloMaxString;
    }

    public LinkedList<String> getStakeString() {
        return stakeString;
    }

    public Long getServerUserID() {
        return serverUserID;
    }

    public void setServerUserID(Long serverUserID) {
        // Saves immediately, unlike most setters in this class; setRid does the same.
        this.serverUserID = serverUserID;
        savePreferences();
    }

    public String getRid() {
        return rid;
    }

    public void setRid(String rid) {
        this.rid = rid;
        savePreferences();
    }

    private String rid;
    private long ratedVersion = 0L;
    private Long serverUserID;

    public void updateRatedVersion() {
        // Copies versionNumber in memory only; it is stored by the next savePreferences.
        // hasAlreadyRatedVersion compares the two by value after unboxing versionNumber.
        ratedVersion = versionNumber;
    }

    public boolean hasAlreadyRatedVersion() {
        return ratedVersion == versionNumber;
    }

    public int getMyScore() {
        if (aiDifficulty == AI_EASY)
            return myTotalPointsEasy;
        else if (aiDifficulty == AI_MEDIUM)
            return myTotalPointsMedium;
        else
            return myTotalPointsHard;
    }

    public int getAIScore() {
        if (aiDifficulty == AI_EASY)
            return aiTotalPointsEasy;
        else if (aiDifficulty == AI_MEDIUM)
            return aiTotalPointsMedium;
        else
            return aiTotalPointsHard;

    }

    public String getAIName() {
        if (aiDifficulty == AI_EASY)
            return aiEasyName;
        else if (aiDifficulty == AI_MEDIUM)
            return aiMediumName;
        else
            return aiMediumHard;
    }

    public String getDeckTyeCardPrefix() {
        // Maps deck types to card asset prefixes; DECKTYPE_FR2 and any unrecognised type fall
        // through to "f2_".
        if (deckType.equals(DECKTYPE_DD)) {
            return "";
        } else if (deckType.equals(DECKTYPE_FR)) {
            return "f1_";
        } else if (deckType.equals(DECKTYPE_MIXED)) {
            return "f3_";
        } else if (deckType.equals(DECKTYPE_DDOLD)) {
            return "f4_";
        } else {
            return "f2_";
        }
    }

    public Long getnAppStarts() {
        return nAppStarts;
    }

    public void setnAppStarts(Long nAppStarts) {
        this.nAppStarts = nAppStarts;
    }

    public boolean isAdEnabled() {
        return adEnabled;
    }

    public void setAdEnabled(boolean adEnabled) {
        this.adEnabled = adEnabled;
    }

    public boolean isVibrateEnabled() {
        return vibrateEnabled;
    }

    public void setVibrateEnabled(boolean vibrateEnabled) {
        this.vibrateEnabled = vibrateEnabled;
    }

    public boolean isUserKnown() {
        // A server id of 0, the value loadPreferences, changeUser callers without an id and
        // resetOnlineSettings leave when none is known, counts as no user.
        return !(serverUserID.equals(0L));
    }

    public String getAiImageName() {
        // These image names differ from the display names returned by getAIName for the medium and
        // hard levels.
        if (aiDifficulty == AI_EASY)
            return "Coco";
        else if (aiDifficulty == AI_MEDIUM)
            return "Edmund";
        else
            return "Albert";
    }

    public String getAiImagePath() {
        if (aiDifficulty == AI_EASY)
            return "png/ui/ai_coco";
        else if (aiDifficulty == AI_MEDIUM)
            return "png/ui/ai_edmund";
        else
            return "png/ui/ai_albert";
    }

    public int getNumBonusWasDone() {
        return numBonusWasDone;
    }

    public void setNumBonusWasDone(int numBonusWasDone) {
        this.numBonusWasDone = numBonusWasDone;
    }

    public void addNumBonusWasDone() {
        this.numBonusWasDone++;
        savePreferences();
    }

    public boolean isAutoAnnounce() {
        return autoAnnounce;
    }

    public void setAutoAnnounce(boolean autoAnnounce) {
        this.autoAnnounce = autoAnnounce;
    }

    public boolean isPreferencesLoaded() {
        return preferencesLoaded;
    }

    public void adFreePurchased() {
        // Disables ads and saves before telling the server, so the local change holds even when
        // not logged on, in which case no redeem message is sent.
        SchnopsnLog.v("AD FREE PURCHASED, DISABLING ADS!!");
        setAdEnabled(false);
        savePreferences();
        if(MessageManager.getInstance().isLoggedOn())
            MessageManager.getInstance().sendRedeemLevel(0L, "adfree");
    }

    public void premiumPurchased() {
        // Makes the same local change as adFreePurchased but sends no server message.
        SchnopsnLog.v("PREMIUM PURCHASED, DISABLING ADS!!");
        setAdEnabled(false);
        savePreferences();
    }

    public String getIosPushID() {
        return iosPushID;
    }

    public void setIosPushID(String iosPushID) {
        this.iosPushID = iosPushID;
        savePreferences();
    }

    public String getBummerlMyEasy() {
        return bummerlMyEasy;
    }

    public String getBummerlAIEasy() {
        return bummerlAIEasy;
    }

    public String getBummerlAIMedium() {
        return bummerlAIMedium;
    }

    public String getBummerlAIHard() {
        return bummerlAIHard;
    }

    public String getBummerlMyMedium() {
        return bummerlMyMedium;
    }

    public String getBummerlMyHard() {
        return bummerlMyHard;
    }

    public void resetBummerlAIEasy() {
        // Clears both result strings and both totals of one difficulty in memory only; nothing is
        // stored until the next savePreferences.
        bummerlAIEasy = "";
        bummerlMyEasy = "";

        myTotalPointsEasy = 0;
        aiTotalPointsEasy = 0;
    }

    public void resetBummerlAIMedium() {
        bummerlAIMedium = "";
        bummerlMyMedium = "";

        myTotalPointsMedium = 0;
        aiTotalPointsMedium = 0;
    }

    public void resetBummerlAIHard() {
        bummerlAIHard = "";
        bummerlMyHard = "";

        myTotalPointsHard = 0;
        aiTotalPointsHard = 0;
    }

    public String getPhoneLanguage() {
        return phoneLanguage;
    }


    public void setPhoneLanguage(String phoneLanguage) {
        this.phoneLanguage = phoneLanguage;
    }


    public boolean isCouponEnabled() {
        // devMode forces this on, just as it does for isDebugEnabled and isHttpDebug.
        return couponEnabled || isDevMode();
    }

    public void setCouponEnabled(boolean couponEnabled) {
        this.couponEnabled = couponEnabled;
    }

    public int getLastMinElo() {
        return lastMinElo;
    }

    public void setLastMinElo(int lastMinElo) {
        this.lastMinElo = lastMinElo;
    }

    public int getLastMaxElo() {
        return lastMaxElo;
    }

    public void setLastMaxElo(int lastMaxElo) {
        this.lastMaxElo = lastMaxElo;
    }

    public int getLastCredits() {
        return lastCredits;
    }

    public void setLastCredits(int lastCredits) {
        this.lastCredits = lastCredits;
    }

    public int getLastCreditsInvite() {
        return lastCreditsInvite;
    }

    public void setLastCreditsInvite(int lastCreditsInvite) {
        this.lastCreditsInvite = lastCreditsInvite;
    }

    public boolean isTurnCardEnabled() {
        return turnCardEnabled;
    }

    public void setTurnCardEnabled(boolean turnCardEnabled) {
        this.turnCardEnabled = turnCardEnabled;
    }

    public boolean isShowBummerlCounter() {
        return showBummerlCounter;
    }

    public void setShowBummerlCounter(boolean showBummerlCounter) {
        this.showBummerlCounter = showBummerlCounter;
    }

    public LinkedList<Integer> getStakeRevenge() {
        return stakeRevenge;
    }

    public LinkedList<String> getStakeStringRevenge() {
        return stakeStringRevenge;
    }

    public boolean isCrashedDuringAssetLoad() {
        return crashedDuringAssetLoad;
    }

    public void setCrashedDuringAssetLoad(boolean crashedDuringAssetLoad) {
        this.crashedDuringAssetLoad = crashedDuringAssetLoad;
        savePreferences();
    }

    public boolean isFeedbackLock() {
        return feedbackLock;
    }

    public void setFeedbackLock(boolean feedbackLock) {
        this.feedbackLock = feedbackLock;
    }

    public boolean isShowRestCards() {
        return showRestCards;
    }

    public void setShowRestCards(boolean showRestCards) {
        this.showRestCards = showRestCards;
    }

    public boolean isDeletedUser() {
        return deletedUser;
    }

    public void setDeletedUser(boolean deletedUser) {
        this.deletedUser = deletedUser;
    }

    public String getConsentGivenUser() {
        return consentGivenUser;
    }

    public void setConsentGivenUser(String consentGivenUser) {
        this.consentGivenUser = consentGivenUser;
    }

    public boolean consentUserMatches() {
        // True only when consent was recorded for the current localref, so after
        // resetOnlineSettings changes localref an earlier consent no longer matches. The default
        // empty consentGivenUser matches an empty localref, as set on desktop.
        return getConsentGivenUser().equals(getLocalref());
    }

    public void consentGiven() {
        // Ties consent to the current localref and clears any earlier decline, then saves.
        consentGivenUser = localref;
        consentDeclined = false;
        savePreferences();
    }

    public boolean isConsentDeclined() {
        return consentDeclined;
    }

    public void setConsentDeclined(boolean consentDeclined) {
        this.consentDeclined = consentDeclined;
    }

    public boolean isDoubleTap() {
        return doubleTap;
    }

    public void setDoubleTap(boolean doubleTap) {
        this.doubleTap = doubleTap;
    }

    public String getDesktopCode() {
        return desktopCode;
    }

    public void setDesktopCode(String desktopCode) {
        this.desktopCode = desktopCode;
        savePreferences();
    }

    public String getFirebaseInviteID() {
        return firebaseInviteID;
    }

    public void setFirebaseInviteID(String firebaseInviteID) {
        this.firebaseInviteID = firebaseInviteID;
        savePreferences();
    }

    public boolean isAutoSwitch() {
        return autoSwitch;
    }

    public void setAutoSwitch(boolean autoSwitch) {
        this.autoSwitch = autoSwitch;
    }

    public boolean isShowGameMessages() {
        return showGameMessages;
    }

    public void setShowGameMessages(boolean showGameMessages) {
        this.showGameMessages = showGameMessages;
    }


    public JSONObject getGameState() {
        // Parses the stored text on every call, so each caller gets its own JSONObject.
        if (gameState == null) {
            return null;
        }
        JSONObject obj = new JSONObject(gameState);
        SchnopsnLog.i("get gamestate " + obj);
        return obj;
    }

    public void setGameState(String gameStateJSON) {
        // A non-null state is saved together with all other settings. Clearing takes another path:
        // loadPreferences first reloads every field from storage, replacing in-memory changes not
        // yet saved, then the field is nulled and only the gameState key is removed and flushed.
        this.gameState = gameStateJSON;

        if (gameStateJSON != null) {
            savePreferences();
        } else {
            loadPreferences();
            // Needed because loadPreferences has just read the stored state back into the field.
            this.gameState = gameStateJSON;
            SchnopsnLog.v("Clearing gameState");
            synchronized (prefs) {
                prefs.remove("gameState");
                prefs.flush();
            }
        }
    }

    public boolean isUserInviteEnabled() {
        return userInviteEnabled;
    }

    public void setUserInviteEnabled(boolean userInviteEnabled) {
        this.userInviteEnabled = userInviteEnabled;
    }

    public boolean isSaveGameState() {
        return saveGameState;
    }

    public void setSaveGameState(boolean saveGameState) {
        this.saveGameState = saveGameState;
    }

    public boolean isCrashlyticsLogEnabled() {
        return crashlyticsLogEnabled;
    }

    public void setCrashlyticsLogEnabled(boolean crashlyticsLogEnabled) {
        this.crashlyticsLogEnabled = crashlyticsLogEnabled;
    }

    public boolean isAndroidPushPermission() {
        return androidPushPermission;
    }

    public void setAndroidPushPermission(boolean androidPushPermission) {
        this.androidPushPermission = androidPushPermission;
    }

    public boolean isCrashlyticsFullClientLog() {
        return crashlyticsFullClientLog;
    }

    public void setCrashlyticsFullClientLog(boolean crashlyticsFullClientLog) {
        this.crashlyticsFullClientLog = crashlyticsFullClientLog;
    }

    public boolean isFacebookUserInviteEnabled() {
        return facebookUserInviteEnabled;
    }

    public void setFacebookUserInviteEnabled(boolean facebookUserInviteEnabled) {
        this.facebookUserInviteEnabled = facebookUserInviteEnabled;
    }

    public boolean isLogToPreferences() {
        return logToPreferences;
    }

    public void setLogToPreferences(boolean logToPreferences) {
        this.logToPreferences = logToPreferences;
    }

    public boolean isEnableShare() {
        return enableShare;
    }

    public void setEnableShare(boolean enableShare) {
        this.enableShare = enableShare;
    }

    public boolean isEnableBranchShareCred() {
        return enableBranchShareCred;
    }

    public void setEnableBranchShareCred(boolean enableBranchShareCred) {
        this.enableBranchShareCred = enableBranchShareCred;
    }

    public void setEnableFbLogonCred(boolean enableFbLogonCred) {
        this.enableFbLogonCred = enableFbLogonCred;
    }

    public void setEnableFbShareCred(boolean enableFbShareCred) {
        this.enableFbShareCred = enableFbShareCred;
    }

    /**
     * Keeps the connected Facebook account; ConfirmLogon sends its id and token from then on.
     */
    public void connectUser(FacebookUser user, String token) {
        fbuserid = user.getId();
        fbAuthtoken = token;
        savePreferences();
    }

    public EmojiInventory getEmojiInventory(String emoji) {

        // Searches the singleton's emoji list rather than this object's, returning the first entry
        // with an equal name or null.
        List<EmojiInventory> inventoryEmojis = SchnopsnSettingsData.getInstance().getEmojis();
        for (EmojiInventory ei : inventoryEmojis) {
            if (ei.getEmoji().equals(emoji)) {
                return ei;
            }
        }
        return null;
    }

    public int getEmojiCount(String emoji) {
        EmojiInventory ei = getEmojiInventory(emoji);
        if (ei != null) {
            return ei.getInventory();
        }
        return 0;
    }

    public int getEmojiPrice(String emoji) {
        // An emoji missing from the list costs 10000 here, while its count and pack size read as
        // 0.
        EmojiInventory ei = getEmojiInventory(emoji);
        if (ei != null) {
            return ei.getPrice();
        }
        return 10000;
    }

    public int getEmojiPackSize(String emoji) {
        EmojiInventory ei = getEmojiInventory(emoji);
        if (ei != null) {
            return ei.getPacketSize();
        }
        return 0;
    }

    public List<EmojiInventory> getEmojis() {
        return emojis;
    }

    public void setEmojis(List<EmojiInventory> emojis) {
        this.emojis = emojis;
    }

    List<EmojiInventory> emojis = new ArrayList<>();

    private boolean emojiEnabled = true;

    public EmojiInventory findEmoji(String emoji) {
        for (EmojiInventory emot : emojis) {
            if (emot.getEmoji().equals(emoji)) {
                return emot;
            }
        }
        return null;
    }

    public void saveEmoji(String emoji, int count) {
        // Only updates an emoji already in the list; unknown names are ignored and nothing is
        // written.
        EmojiInventory em = findEmoji(emoji);
        if (em != null) {
            em.setInventory(count);
            flushEmojis();
        }
    }

    public void flushEmojis() {
        // Serializes the whole list as one JSON array under the key emojis and flushes at once;
        // savePreferences does not write this key.
        JSONArray arr = new JSONArray();
        for (EmojiInventory em : emojis) {
            arr.put(em.toJSON());
        }
        getPreferences();

        if (prefs != null) {
            synchronized (prefs) {
                prefs.putString("emojis", arr.toString());
                prefs.flush();
            }
        }
    }

    public void loadEmojis() {
        // Merges stored entries into the list by emoji name: known ones are updated in place and
        // new ones appended, so repeated loads do not create duplicates.
        getPreferences();

        if (prefs != null) {
            String data = prefs.getString("emojis", null);
            if (data != null) {
                JSONArray arr = new JSONArray(data);
                for (int ii = 0; ii < arr.length(); ii++) {
                    JSONObject loaded = arr.getJSONObject(ii);
                    String emoji = loaded.getString("emoji");
                    EmojiInventory found = findEmoji(emoji);
                    if (found != null) {
                        found.updateFromJSON(loaded);
                    } else {
                        EmojiInventory nm = new EmojiInventory();
                        nm.setEmoji(emoji);
                        nm.updateFromJSON(loaded);
                        emojis.add(nm);
                    }
                }
            }
        }
    }

    public boolean isEmojiEnabled() {
        return emojiEnabled;
    }

    public void setEmojiEnabled(boolean emojiEnabled) {
        this.emojiEnabled = emojiEnabled;
    }

    public String getMyImageCached() {
        return myImageCached;
    }

    public void setMyImageCached(String myImageCached) {
        this.myImageCached = myImageCached;
    }

    public List<String> getDefaultServerRequests() {
        return defaultServerRequests;
    }

    public void setDefaultServerRequests(List<String> defaultServerRequests) {
        this.defaultServerRequests = defaultServerRequests;
    }

    public long getHi24cred() {
        return hi24cred;
    }

    public void setHi24cred(long hi24cred) {
        this.hi24cred = hi24cred;
    }

    public long getHi24elo() {
        return hi24elo;
    }

    public void setHi24elo(long hi24elo) {
        this.hi24elo = hi24elo;
    }

    public long getHicred() {
        return hicred;
    }

    public void setHicred(long hicred) {
        this.hicred = hicred;
    }

    public long getHielo() {
        return hielo;
    }

    public void setHielo(long hielo) {
        this.hielo = hielo;
    }

    public long getHilevel() {
        return hilevel;
    }

    public void setHilevel(long hilevel) {
        this.hilevel = hilevel;
    }

    public long getHitourn() {
        return hitourn;
    }

    public void setHitourn(long hitourn) {
        this.hitourn = hitourn;
    }

    public String getHiscoreServer() {
        return hiscoreServer;
    }

    public void setHiscoreServer(String hiscoreServer) {
        this.hiscoreServer = hiscoreServer;
    }

    public String getSettingsLanguage() {
        return settingsLanguage;
    }

    public void setSettingsLanguage(String settingsLanguage) {
        this.settingsLanguage = settingsLanguage;
    }

    // ad types: 1 interstitial, 3 rewarded, 4 optimized interstitial, 6 optimized rewarded
    public void increaseAdStats(int type, int status) {
        // Statuses 1 to 3 select the request, filled or shown counter of the given type; other
        // types or statuses change nothing, but the counters are still written through
        // saveRewardStats at the end.
        if (type == 3) {
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_REQUEST) {
                rewarded_requests++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_FILLED) {
                rewarded_filled++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_SHOWN) {
                rewarded_shown++;
            }
        }
        if (type == 6) {
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_REQUEST) {
                rewarded_optimized_requests++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_FILLED) {
                rewarded_optimized_filled++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_SHOWN) {
                rewarded_optimized_shown++;
            }
        }
        if (type == 1) {
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_REQUEST) {
                interstitial_requests++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_FILLED) {
                interstitial_filled++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_SHOWN) {
                interstitial_shown++;
            }
        }
        if (type == 4) {
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_REQUEST) {
                interstitial_optimized_requests++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_FILLED) {
                interstitial_optimized_filled++;
            }
            if (status == SchnopsnSettingsData.ADSTATS_STATUS_SHOWN) {
                interstitial_optimized_shown++;
            }
        }
        saveRewardStats();
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public boolean isShowReplays() {
        return showReplays;
    }

    public void setShowReplays(boolean showReplays) {
        this.showReplays = showReplays;
    }

    public boolean isHttpDebug() {
        return httpDebug || isDevMode();
    }

    public void setHttpDebug(boolean httpDebug) {
        this.httpDebug = httpDebug;
    }

    public long getHiworld() {
        return hiworld;
    }

    public void setHiworld(long hiworld) {
        this.hiworld = hiworld;
    }

    public int getCurrentReward() {
        return currentReward;
    }

    public void setCurrentReward(int currentReward) {
        this.currentReward = currentReward;
    }

    public int getCurrentRewardMin() {
        return currentRewardMin;
    }

    public void setCurrentRewardMin(int currentRewardMin) {
        this.currentRewardMin = currentRewardMin;
    }

    public int getCurrentRewardMax() {
        return currentRewardMax;
    }

    public void setCurrentRewardMax(int currentRewardMax) {
        this.currentRewardMax = currentRewardMax;
    }

    public boolean isHidePublicPosts() {
        return hidePublicPosts;
    }

    public void setHidePublicPosts(boolean hidePublicPosts) {
        this.hidePublicPosts = hidePublicPosts;
    }

    public boolean isAppstartads() {
        return appstartads;
    }

    public void setAppstartads(boolean appstartads) {
        this.appstartads = appstartads;
    }

    public boolean isRewardedInt() {
        return rewardedInt;
    }

    public void setRewardedInt(boolean rewardedInt) {
        this.rewardedInt = rewardedInt;
    }

    public String getAppleuid() {
        return appleuid;
    }

    public void setAppleuid(String appleuid) {
        this.appleuid = appleuid;
    }

    public String getGoogleuid() {
        return googleuid;
    }

    public void setGoogleuid(String googleuid) {
        this.googleuid = googleuid;
    }

    public long getAppOpenAdIntervalSeconds() {
        return appOpenAdIntervalSeconds;
    }

    public void setAppOpenAdIntervalSeconds(long appOpenAdIntervalSeconds) {
        this.appOpenAdIntervalSeconds = appOpenAdIntervalSeconds;
    }

    public boolean isGameRunning() {
        return gameRunning;
    }

    public void setGameRunning(boolean gameRunning) {
        this.gameRunning = gameRunning;
    }

    public long getPremiumDaysRemaining() {
        return premiumDaysRemaining;
    }

    public void setPremiumDaysRemaining(long premiumDaysRemaining) {
        this.premiumDaysRemaining = premiumDaysRemaining;
    }

    public boolean isShowPremiumPromo() {
        return showPremiumPromo;
    }

    public void setShowPremiumPromo(boolean showPremiumPromo) {
        this.showPremiumPromo = showPremiumPromo;
    }

    public String getPremiumPromoImage() {
        return premiumPromoImage;
    }

    public void setPremiumPromoImage(String premiumPromoImage) {
        this.premiumPromoImage = premiumPromoImage;
    }

    public boolean isShowTeams() {
        return showTeams;
    }

    public void setShowTeams(boolean showTeams) {
        this.showTeams = showTeams;
    }

    public boolean isHasAccount() {
        return hasAccount;
    }

    public void setHasAccount(boolean hasAccount) {
        this.hasAccount = hasAccount;
    }

    public String getNativeToken() {
        return nativeToken;
    }

    public void setNativeToken(String nativeToken) {
        this.nativeToken = nativeToken;
    }

    public String getNativeOS() {
        return nativeOS;
    }

    public void setNativeOS(String nativeOS) {
        this.nativeOS = nativeOS;
    }


    public String getFacebookImageURL() {
        return facebookImageURL;
    }

    public void setFacebookImageURL(String facebookImageURL) {
        // When clearing, the current user's profile URL is cleared too if it equals, ignoring
        // case, the URL stored so far; the check has to run before the field is overwritten
        // because it compares against the old value.
        if (facebookImageURL == null) {
            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
            if (myUser != null && StringUtils.equalsIgnoreCase(myUser.getProfile_url(), this.facebookImageURL)) {
                SchnopsnLog.v("Clearing Facebook Profile URL");
                myUser.setProfile_url(null);
            }
        }
        this.facebookImageURL = facebookImageURL;
    }

    public String getGoogleImageURL() {
        return googleImageURL;
    }

    public void setGoogleImageURL(String googleImageURL) {
        // Same rule as setFacebookImageURL, applied to the stored Google profile URL.
        if (googleImageURL == null) {
            XMPPUser myUser = MessageReceiver.getInstance().getMyUser();
            if (myUser != null && StringUtils.equalsIgnoreCase(myUser.getProfile_url(), this.googleImageURL)) {
                SchnopsnLog.v("Clearing Google Profile URL");
                myUser.setProfile_url(null);
            }
        }
        this.googleImageURL = googleImageURL;
    }

    public boolean isHideRewarded() {
        return hideRewarded;
    }

    public void setHideRewarded(boolean hideRewarded) {
        this.hideRewarded = hideRewarded;
    }

    public void saveAds(JSONArray ads) {
        // Stores the array as one JSON string under adImpressions and flushes; a null array or
        // missing Preferences only logs. clearAds reuses this with an empty array.
        if (ads != null) {
            String json = ads.toString();
            Preferences prefs = getInstance().getPreferences();
            if (prefs != null) {
                SchnopsnLog.v("Prefs found, saving " + ads.length() + " Objects");
                synchronized (prefs) {
                    putPrefsString(prefs, "adImpressions", json);
                    prefs.flush();
                    SchnopsnLog.v("Ad Impressions with size " + ads.length() + " Saved");
                }
            } else {
                SchnopsnLog.v("Cloud not get prefs");
            }
        } else {
            SchnopsnLog.v("No ads passed");
        }
    }

    public void saveEvents(JSONArray events) {
        // Works like saveAds under the key events, except that missing Preferences are skipped
        // without a log.
        if (events != null) {
            String json = events.toString();
            Preferences prefs = getInstance().getPreferences();
            if (prefs != null) {
                synchronized (prefs) {
                    putPrefsString(prefs, "events", json);
                    prefs.flush();
                }
            }
        } else {
            SchnopsnLog.v("No events passed");
        }
    }

    public void clearAds() {
        saveAds(new JSONArray());
    }

    public void clearEvents(long gap) {
        // Keeps only events whose time is strictly greater than gap and writes them back: with gap
        // 1000 and times 900, 1000 and 1200, only the 1200 event stays.
        JSONArray old = loadEvents();
        JSONArray newArray = new JSONArray();
        for (int ii = 0; ii < old.length(); ii++) {
            JSONObject obj = old.getJSONObject(ii);
            if (obj.getLong("time") > gap) {
                newArray.put(obj);
            }
        }
        saveEvents(newArray);
    }

    public JSONArray loadAds() {
        // An absent key or text that does not parse yields an empty array, never null.
        String json = getInstance().getPreferences().getString("adImpressions");
        JSONArray ads;
        if (json != null) {
            try {
                ads = new JSONArray(json);
                SchnopsnLog.v("we have " + ads.length() + " records");
                return ads;
            } catch (Exception e) {
                SchnopsnLog.v("Could not create JSON array");
            }
        }
        return new JSONArray();
    }

    public JSONArray loadEvents() {
        String json = getInstance().getPreferences().getString("events");
        JSONArray events;
        if (json != null) {
            try {
                events = new JSONArray(json);
                return events;
            } catch (Exception e) {
                SchnopsnLog.v("Could not create JSON array");
            }
        }
        return new JSONArray();
    }

    public Map<String, String> remoteSettings() {
        // Parses remoteSettings into a new map on every call; a later duplicate key overwrites an
        // earlier one, so a=1 followed by a=2 gives a=2. A parse error stops the loop, is logged,
        // and the entries read so far are returned.
        Map<String, String> remoteSettings = new HashMap<>();

        try {
            if (this.remoteSettings != null) {
                JSONArray settings = new JSONArray(this.remoteSettings);
                for (int i = 0; i < settings.length(); i++) {
                    JSONObject setting = settings.getJSONObject(i);
                    String key = setting.getString("key");
                    String value = setting.getString("value");
                    remoteSettings.put(key, value);
                }
            }
        } catch (Exception e) {
            SchnopsnLog.v("Exception at getting remoteSettings " + SchnopsnUtils.stackTraceToString(e));
        }

        return remoteSettings;
    }

    public String getRemoteSettings() {
        return remoteSettings;
    }

    public void setRemoteSettings(String remoteSettings) {
        this.remoteSettings = remoteSettings;
    }

    public Map<String, String> getFirebaseRemoteConfig() {
        return firebaseRemoteConfig;
    }

    public void setFirebaseRemoteConfig(Map<String, String> firebaseRemoteConfig) {
        // Keeps the map and its JSON text; the text reaches storage only with a later
        // savePreferences, after which firebaseRemoteConfigFromJSON can rebuild the map on a new
        // start.
        this.firebaseRemoteConfig = firebaseRemoteConfig;

        JSONObject record = remoteConfigAsJSON();
        firebaseRemoteConfigString = record.toString();
        SchnopsnLog.logScreen("REMOTE_CONFIG_FETCHED", record);
    }

    public JSONObject remoteConfigAsJSON() {
        JSONObject record = new JSONObject();
        if (this.firebaseRemoteConfig != null) {
            for (String key : firebaseRemoteConfig.keySet()) {
                String val = firebaseRemoteConfig.get(key);
                record.put(key, val);
            }
        }
        return record;
    }


    public void firebaseRemoteConfigFromJSON() {
        // Builds into a local map and assigns it only after every key parsed, so a failure leaves
        // the earlier map in place; nothing happens while the stored text is null.
        try {
            if (firebaseRemoteConfigString != null) {
                Map<String, String> firebaseRemoteConfig = new HashMap<String, String>();
                JSONObject obj = new JSONObject(firebaseRemoteConfigString);
                for (String key : obj.keySet()) {
                    String value = obj.getString(key);
                    SchnopsnLog.v("Remote Config from JSON is " + key + " - " + value);
                    firebaseRemoteConfig.put(key, value);
                }
                this.firebaseRemoteConfig = firebaseRemoteConfig;
            }
        } catch (Exception e) {
            SchnopsnLog.iStrange("Error fetching remote config from JSON" + SchnopsnUtils.stackTraceToString(e));
        }
    }

    public String getStringConfigValue(String key, String defaultv) {
        // Returns defaultv only when neither the config map nor an override gives a value; an
        // empty string is returned as it is.
        String val = getStringConfigValue(key);
        if (val == null) {
            SchnopsnLog.v("Config Value for " + key + " not found, using default");
            return defaultv;
        }
        return val;
    }

    public String getStringConfigValue(String key) {
        // Rebuilds the config map from its stored text on first use, then lets a remoteSettings
        // entry for the same key override it. Overrides are consulted only when a map exists, so
        // with no map at all the result is null. Example: map adMediation=admob and override
        // adMediation=applovin return "applovin".
        String ret = null;
        if (this.firebaseRemoteConfig == null) {
            this.firebaseRemoteConfigFromJSON();
        }
        if (this.firebaseRemoteConfig != null) {
            ret = this.firebaseRemoteConfig.get(key);
            String override = getInstance().remoteSettings().get(key);
            if (override != null)
                ret = override;
        }
        return ret;
    }

    public boolean getBoolConfigValue(String key) {
        // Only the text "1", ignoring surrounding spaces, counts as true; "true" or "yes" give
        // false.
        String val = getStringConfigValue(key);
        return val != null && val.trim().equals("1");
    }

    public long configAdRewardOfsset() {
        // Long.parseLong throws for a missing, null or non-numeric value and the exception is
        // swallowed, so 0 is returned; the config methods below follow the same pattern with their
        // own defaults of 400, 1800, 200 and 40.
        long ret = 0;
        try {
            ret = Long.parseLong(getStringConfigValue("adRewardOffset"));
        } catch (Exception e) {
        }
        return ret;
    }


    public long configFirebaseInviteReward() {
        long ret = 400;
        try {
            ret = Long.parseLong(getStringConfigValue("firebaseInviteReward"));
        } catch (Exception e) {
        }
        return ret;
    }

    public long configIdleAdsSeconds() {
        // The default is 30 * 60 = 1800 seconds.
        long ret = 30 * 60;
        try {
            ret = Long.parseLong(getStringConfigValue("IdleAdsSeconds"));
        } catch (Exception e) {
        }
        return ret;
    }

    public long configInstantPlayCreditsLimit() {
        long ret = 200;
        try {
            ret = Long.parseLong(getStringConfigValue("instantPlayCreditsLimit"));
        } catch (Exception e) {
        }
        return ret;
    }

    public long configRewardDialogMinCredits() {
        long ret = 40;
        try {
            ret = Long.parseLong(getStringConfigValue("RewardDialogMinCredits"));
        } catch (Exception e) {
        }
        return ret;
    }


    public String getForwardURI() {
        return forwardURI;
    }

    public void setForwardURI(String forwardURI) {
        this.forwardURI = forwardURI;
    }

    public boolean isNewplayer() {
        return newplayer;
    }

    public void setNewplayer(boolean newplayer) {
        this.newplayer = newplayer;
    }


    public long getLastStake() {
        return lastStake;
    }

    public void setLastStake(long lastStake) {
        this.lastStake = lastStake;
    }

    public boolean isGameFromHomeScreen() {
        return gameFromHomeScreen;
    }

    public void setGameFromHomeScreen(boolean gameFromHomeScreen) {
        this.gameFromHomeScreen = gameFromHomeScreen;
    }

    public boolean isDevMode() {
        return devMode;
    }

    public void setDevMode(boolean devMode) {
        this.devMode = devMode;
    }

    public Long getTeamTournament() {
        return teamTournament;
    }

    public void setTeamTournament(Long teamTournament) {
        this.teamTournament = teamTournament;
    }

    public AdConsentStatus getConsentStatus() {
        return consentStatus;
    }

    public void setConsentStatus(AdConsentStatus consentStatus) {
        this.consentStatus = consentStatus;
    }

    public String getInviteTeamLink() {
        return inviteTeamLink;
    }

    public void setInviteTeamLink(String inviteTeamLink) {
        this.inviteTeamLink = inviteTeamLink;
    }

    /**
     * Declared last, but like every field initializer these run before the constructor body, so
     * loadPreferences already sees these defaults.
     */
    private long lastStake = 0L;
    private String consentGivenUser = "";
    private boolean showRestCards = true;
}
