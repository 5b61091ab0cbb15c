/*
 * Holds one player's profile, read from JSON objects, with status codes, friend flags, ranking,
 * credits and achievement keys. The main constructor reads either a flat user object or, in
 * details mode, a wrapper whose "userInfo" child carries the profile while the wrapper itself
 * feeds XMPPUserDetails. fromFluidHiscore fills an existing instance from a hiscore record
 * instead, and both paths can create the details object lazily through addArchievementDetails.
 * Achievement keys are kept as strings and resolved through XMPPArchievement.archs only when
 * getArchievements is called, and StatusComparator orders users by a fixed status priority.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class XMPPUser extends XMPPAbstractObject {
    /**
     * Status codes match the strings the constructor parses: OFF→0, ON→1, BUSY→2, LOCK→3, AVAIL→4,
     * CRED→5, while STATUS_NONE is set only when the status key is missing.
     */
    public static final int STATUS_NONE = -1;
    public static final int STATUS_OFFLINE = 0;
    public static final int STATUS_ONLINE = 1;
    public static final int STATUS_BUSY = 2;
    public static final int STATUS_LOCKED = 3;
    public static final int STATUS_AVAILABLE = 4;
    public static final int STATUS_CREDITS = 5;
    /**
     * Values held in friend; the JSON constructor falls back to 0, the value of FRIEND_NONE, when
     * the key is absent.
     */
    public static final int FRIEND_YES = 1;
    public static final int FRIEND_NONE = 0;
    public static final int FRIEND_INVISIBLE = 3;
    /**
     * Returned by getName in place of the stored name whenever isSystem is set.
     */
    public static final String SYSTEM_NAME = "Schnopsn Online";
    private long id;
    private String name;
    private String gender;
    private String birthdate;
    private String email;
    private String country;
    private String state;
    private int friend;
    private int stars;
    private int wrank;
    private int wrankscore;
    private int status;
    private boolean chatEnabled;
    /**
     * Starts true; the JSON constructor overrides it only when the key exists, while
     * fromFluidHiscore always assigns it.
     */
    private boolean challengeEnabled = true;
    private long credits;
    private long creditsStake;
    private long elo;
    private long version;
    private boolean human;
    private boolean bIgnore;
    private boolean ignoredBy;
    private boolean ignoring;
    private boolean centerAvailable;
    private boolean isOfflineSearch;
    private String profile_url;
    private Long team;
    private Date lastUpdate;
    /**
     * Keys into XMPPArchievement.archs; the JSON constructor replaces the list when an
     * "archievements" array is present, whereas fromFluidHiscore appends to it.
     */
    List<String> archievementKeys = new ArrayList<String>();
    private boolean isSystem = false;
    /**
     * Built from the whole wrapper in details mode, or created on demand by
     * addArchievementDetails.
     */
    private XMPPUserDetails userDetails = null;

    public XMPPUser(JSONObject jObject, boolean details) {
        // The wrapper feeds XMPPUserDetails first, then jObject is rebound to its "userInfo"
        // child, so every later read comes from that child.
        if (details) {
            userDetails = new XMPPUserDetails(jObject);
            jObject = jObject.optJSONObject("userInfo");
            // Without userInfo construction stops here, leaving every profile field at its Java
            // default (name null, id 0, status 0 which equals STATUS_OFFLINE), unlike the no-arg
            // constructor.
            if (jObject == null) {
                SchnopsnLog.v("jObject is null in XMPPUser");
                return;
            }
        } else {
            userDetails = null;
            // id is set before addArchievementDetails so a details object it creates carries this
            // user's id rather than 0.
            id = jObject.optLong("id");
            addArchievementDetails(jObject);
        }

        // getLong, getString and getInt throw JSONException on bad or missing values; the catch
        // only logs, so a missing "elo" leaves every field assigned after it at its default.
        try {
            isOfflineSearch = false;

            name = jObject.optString("name", "null");
            // Tabs and newlines are stripped, e.g. "ab\tc\n" becomes "abc".
            name = name.replaceAll("\t", "");
            name = name.replaceAll("\n", "");

            id = jObject.getLong("id");
            elo = jObject.getLong("elo");
            version = jObject.optLong("version");
            human = jObject.optBoolean("human");
            if (jObject.has("challengeEnabled")) {
                challengeEnabled = jObject.optBoolean("challengeEnabled");
            }
            chatEnabled = jObject.optBoolean("chatEnabled");
            credits = jObject.optLong("credits");
            creditsStake = jObject.optLong("creditsStake");

            team = jObject.optLong("team");

            // Gender, country and state are upper-cased; missing keys fall back to UNSPECIFIED,
            // OTHERS and empty, the same defaults the no-arg constructor uses.
            if (jObject.has("gender")) {
                gender = jObject.getString("gender").toUpperCase();
            } else {
                gender = "UNSPECIFIED";
            }

            if (jObject.has("country")) {
                country = jObject.getString("country").toUpperCase();
            } else {
                country = "OTHERS";
            }

            if (jObject.has("state")) {
                state = jObject.getString("state").toUpperCase();
            } else {
                state = "";
            }

            if (jObject.has("birthdatestr")) {
                birthdate = jObject.getString("birthdatestr");
            } else {
                // Placeholder birthdate used when the key is absent.
                birthdate = "1900-01-01";
            }

            if (jObject.has("mail")) {
                email = jObject.getString("mail");
            } else {
                email = "";
            }

            if (jObject.has("friend")) {
                friend = jObject.getInt("friend");
            } else {
                friend = 0;
            }

            if (jObject.has("stars")) {
                stars = jObject.getInt("stars");
            } else {
                stars = 0;
            }

            wrank = jObject.optInt("wrank", 0);
            wrankscore = jObject.optInt("wrankscore", 0);

            // An unrecognised status string leaves status untouched, which here is the field
            // default 0 (STATUS_OFFLINE); only a missing key yields STATUS_NONE.
            if (jObject.has("status")) {
                final String statusS = jObject.getString("status");
                if ("OFF".equals(statusS)) {
                    status = 0;
                } else if ("ON".equals(statusS)) {
                    status = 1;
                } else if ("BUSY".equals(statusS)) {
                    status = 2;
                } else if ("LOCK".equals(statusS)) {
                    status = 3;
                } else if ("AVAIL".equals(statusS)) {
                    status = 4;
                } else if ("CRED".equals(statusS)) {
                    status = 5;
                }
            } else {
                status = -1;
            }

            centerAvailable = jObject.optBoolean("center", false);
            // The explicit null default keeps profile_url null when the key is absent.
            profile_url = jObject.optString("profile_url", null);

            bIgnore = jObject.optBoolean("ignore", false);
            ignoredBy = jObject.optBoolean("ignoredBy", false);
            ignoring = jObject.optBoolean("ignoring", false);

            // Array entries that aren't objects are skipped, e.g. [{…},"x",{…}] yields two keys.
            JSONArray achArray = jObject.optJSONArray("archievements");
            if (achArray != null) {
                archievementKeys = new ArrayList<String>(achArray.length());
                for (int a = 0; a < achArray.length(); a++) {
                    JSONObject o = achArray.optJSONObject(a);
                    if (o != null) {
                        XMPPArchievement arch = XMPPArchievement.archievementFromJSON(o);
                        archievementKeys.add(arch.getKey());
                    }
                }
            }
        } catch (final JSONException e) {
            SchnopsnLog.v("EXCEPTION AT USERPARSE:" + SchnopsnUtils.stackTraceToString(e));
            e.printStackTrace();
        }
    }

    /**
     * Placeholder user: id -1, no status, chat enabled; elo and version stay 0 and
     * challengeEnabled keeps its true default.
     */
    public XMPPUser() {
        name = "unknown";
        id = -1;
        credits = 0;
        gender = "UNSPECIFIED";
        country = "OTHERS";
        state = "";
        chatEnabled = true;
        friend = FRIEND_NONE;
        stars = 0;
        creditsStake = 0;
        wrank = 0;
        status = STATUS_NONE;
        centerAvailable = true;
        profile_url = null;
        bIgnore = false;
        isOfflineSearch = false;
    }

    public boolean isIgnoredBy() {
        return ignoredBy;
    }

    public long getElo() {
        return elo;
    }

    public void setElo(long elo) {
        this.elo = elo;
    }

    public long getVersion() {
        return version;
    }

    public boolean isHuman() {
        return human;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * isSystem takes precedence over any stored name.
     */
    public String getName() {
        if (isSystem) {
            return SYSTEM_NAME;
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    public long getCredits() {
        return credits;
    }

    public String getState() {
        return state;
    }

    public String getGender() {
        return gender;
    }

    public String getCountry() {
        return country;
    }

    public long getCreditsStake() {
        return creditsStake;
    }

    public void setCreditsStake(long creditsStake) {
        this.creditsStake = creditsStake;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public String getEmail() {
        return email;
    }

    public int getFriend() {
        return friend;
    }

    public void setFriend(int friend) {
        this.friend = friend;
    }

    public int getStars() {
        return stars;
    }

    public int getWRank() {
        return wrank;
    }

    public int getStatus() {
        return status;
    }

    public boolean isIgnore() {
        return bIgnore;
    }

    public XMPPUserDetails getUserDetails() {
        return userDetails;
    }

    public String getProfile_url() {
        return profile_url;
    }

    public void setOfflineSearch(boolean isOfflineSearch) {
        this.isOfflineSearch = isOfflineSearch;
    }

    public XMPPUser(final JSONObject jObject) {
        this(jObject, false);
    }

    /**
     * True only for STATUS_CREDITS and STATUS_AVAILABLE.
     */
    public boolean isOnMatchList() {
        return status == STATUS_CREDITS || status == STATUS_AVAILABLE;
    }

    /**
     * Acts when any one of the three keys is present; then all three setters are called, absent
     * keys contributing whatever optLong gives for them. A details object is created with the
     * current id only if none exists yet.
     */
    public void addArchievementDetails(final JSONObject jObject) {
        if (jObject.has("bummerlwon") || jObject.has("topelo") || jObject.has("gamblingwon")) {
            if(userDetails==null){
                userDetails = new XMPPUserDetails(id);
            }
            Long topElo = jObject.optLong("topelo");
            Long bummerlWn = jObject.optLong("bummerlwon");
            Long creditsWon = jObject.optLong("gamblingwon");
            userDetails.setTopElo(topElo);
            userDetails.setBummerlWon(bummerlWn);
            userDetails.setCreditsWonTotal(creditsWon);
        }
    }

    /**
     * Overwrites this instance from a hiscore record. Gender, country and state keep their
     * previous values when their keys are absent, whereas most other fields are reassigned either
     * way.
     */
    public void fromFluidHiscore(final JSONObject data) {
        id = data.optLong("id");
        name = data.optString("name");
        human = true;
        if (data.has("gender")) {
            gender = data.optString("gender").toUpperCase();
        }
        elo = data.optInt("elo");


        chatEnabled = data.optBoolean("chatEnabled");
        challengeEnabled = data.optBoolean("challengeEnabled");
        credits = data.optLong("credits");

        if (data.has("country")) {
            country = data.optString("country").toUpperCase();
        }
        if (data.has("state")) {
            state = data.optString("state").toUpperCase();
        }

        stars = data.optInt("stars");
        // The record names the version key "clientversion" and the rank key "worldrank", unlike
        // the constructor's "version" and "wrank".
        version = data.optInt("clientversion");

        if (data.has("birthdatestr")) {
            birthdate = data.getString("birthdatestr");
        } else {
            birthdate = "1900-01-01";
        }

        wrank = data.optInt("worldrank");
        // Reassigns stars a second time, so this branch decides the result: 0 when the key is
        // absent.
        if (data.has("stars")) {
            stars = data.getInt("stars");
        } else {
            stars = 0;
        }

        // Each level above zero is appended as prefix + "x" + level, e.g. levelelo 3 adds
        // XMPPArchievement.ELO + "x3". The list is not cleared first, so calling this method again
        // adds the same keys again.
        Long eloAchievement = data.optLong("levelelo");
        Long creditsAchievement = data.optLong("levelcredits");
        Long tournamentAchievement = data.optLong("leveltourn");
        Long wonAchievement = data.optLong("levelwon");
        if (eloAchievement > 0) {
            archievementKeys.add(XMPPArchievement.ELO + "x" + eloAchievement);
        }
        if (creditsAchievement > 0) {
            archievementKeys.add(XMPPArchievement.CREDIT + "x" + creditsAchievement);
        }
        if (tournamentAchievement > 0) {
            archievementKeys.add(XMPPArchievement.TOURNAMENT + "x" + tournamentAchievement);
        }
        if (wonAchievement > 0) {
            archievementKeys.add(XMPPArchievement.WON + "x" + wonAchievement);
        }
        // Runs after id is set above, so a newly created details object gets the hiscore id.
        addArchievementDetails(data);

        // Only a non-empty value replaces profile_url, so an empty value keeps the previous URL.
        if(!data.optString("profile_url").isEmpty()){
           profile_url = data.optString("profile_url");
        }
    }

    @Override
    public String toString() {
        // Remains "none" for STATUS_NONE or any code outside the listed cases.
        String statusS = "none";
        switch (status) {
            case STATUS_OFFLINE:
                statusS = "OFFLINE";
                break;
            case STATUS_ONLINE:
                statusS = "ONLINE";
                break;
            case STATUS_BUSY:
                statusS = "BUSY";
                break;
            case STATUS_LOCKED:
                statusS = "LOCKED";
                break;
            case STATUS_AVAILABLE:
                statusS = "AVAILABLE";
                break;
            case STATUS_CREDITS:
                statusS = "CREDITS";
                break;
        }

        return "XMPPUser Name=" + name + " id=" + id + " onlinestatus=" + statusS + " version=" + version + " center=" + (centerAvailable ? "true" : "false");
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setUserDetails(XMPPUserDetails userDetails) {
        this.userDetails = userDetails;
    }

    public void setProfile_url(String profile_url) {
        this.profile_url = profile_url;
    }

    public boolean isSystem() {
        return isSystem;
    }

    public void setSystem(boolean system) {
        isSystem = system;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Builds a new list with one lookup in XMPPArchievement.archs per stored key, in key order.
     */
    public List<XMPPArchievement> getArchievements() {
        List<XMPPArchievement> achList = new ArrayList<XMPPArchievement>();
        for (String s : archievementKeys) {
            achList.add(XMPPArchievement.archs.get(s));
        }
        return achList;
    }

    public boolean isChallengeEnabled() {
        return challengeEnabled;
    }

    public boolean isIgnoring() {
        return ignoring;
    }

    public int getWrankscore() {
        return wrankscore;
    }

    public Long getTeam() {
        return team;
    }

    /**
     * A lower index in priorityList sorts first: CREDITS, AVAILABLE, ONLINE, OFFLINE, NONE, BUSY,
     * LOCKED. For example, a CREDITS user (index 0) against a BUSY user (index 5) returns -1.
     */
    public static class StatusComparator implements Comparator<XMPPUser> {
        private final List<Integer> priorityList;

        public StatusComparator(){
            // Capacity 7 matches the seven status codes added below.
            priorityList = new ArrayList<Integer>(7);
            priorityList.add(STATUS_CREDITS);
            priorityList.add(STATUS_AVAILABLE);
            priorityList.add(STATUS_ONLINE);
            priorityList.add(STATUS_OFFLINE);
            priorityList.add(STATUS_NONE);
            priorityList.add(STATUS_BUSY);
            priorityList.add(STATUS_LOCKED);
        }

        @Override
        public int compare(final XMPPUser xmppUser, final XMPPUser xmppUser2) {
            // A status missing from priorityList gets index -1 from indexOf and so sorts ahead of
            // every listed status.
            final int xmppUserPriority  = priorityList.indexOf(xmppUser.getStatus());
            final int xmppUser2Priority = priorityList.indexOf(xmppUser2.getStatus());
            if(xmppUserPriority < xmppUser2Priority){
                return -1;
            }
            else if(xmppUserPriority > xmppUser2Priority){
                return 1;
            }
            // Equal priority returns 0, so users with the same status keep no defined order among
            // themselves beyond what the sort itself preserves.
            return 0;
        }
    }
}
