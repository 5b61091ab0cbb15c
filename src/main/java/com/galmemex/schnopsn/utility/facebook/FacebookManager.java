/*
 * Coordinates Facebook login, friend lists and invites between a platform FacebookDelegate and the
 * game server, as one shared instance. initFacebook must run first: it installs a FacebookListener
 * for delegate callbacks and a GeneralMessageFacebookReceiver for server answers. A logon, friends
 * or invitable-friends request either asks for the current user or starts a login. onUserReceived
 * then finishes at once or asks the server whether the Facebook id already has an account, and the
 * answer may switch accounts, prompt the user or finish. Flags set before login steer these later
 * callbacks, and results reach registered IFacebookActionReceivers as int codes.
 */
package com.galmemex.schnopsn.utility.facebook;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.FacebookDelegate;
import com.galmemex.schnopsn.FacebookListener;
import com.galmemex.schnopsn.GameDelegate;
import com.galmemex.schnopsn.actors.ui.InfoBoxListener;
import com.galmemex.schnopsn.actors.ui.MenuScreenDelegate;
import com.galmemex.schnopsn.communication.GeneralMessageFacebookReceiver;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.TranslationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FacebookManager {

    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static FacebookManager instance;
    /**
     * Local login flag. isLoggedOnToFB also sets it when the delegate reports a session, and
     * logOffFacebook clears it.
     */
    boolean loggedIn;
    /**
     * Sent to the server along with the friend list when server filtering is on.
     */
    boolean forceFriendList = false;
    GeneralMessageFacebookReceiver facebookReceiver;
    /**
     * Read when the server answers the availability check. When true, the answer ends in
     * logonFinished or an account change; otherwise only USER_EXISTS or USER_DOESNOTEXIST is sent
     * out.
     */
    boolean bChangeUserAfterwards = false;
    /**
     * Holds each receiver once, because addActionReceiver checks for duplicates.
     */
    List<IFacebookActionReceiver> actionReceivers = new ArrayList<IFacebookActionReceiver>();
    private FacebookDelegate fbdel;
    private FacebookUser myFacebookUser;
    /**
     * All friends last delivered by the delegate; the server's answer narrows them into
     * filteredSchnopsnFriends.
     */
    private List<FacebookUser> schnopsnFriends;
    private List<FacebookUser> invitableFriends;
    /**
     * Friends from the last sendInvites call, read and then emptied when the delegate confirms the
     * invite.
     */
    private List<FacebookUser> invites;
    private List<FacebookUser> filteredSchnopsnFriends;
    /**
     * When true, a received friend list is sent to the server for matching.
     */
    private boolean filterFriends;
    private String myToken;
    private GameDelegate gameDelegate;
    /**
     * When true, onUserReceived asks the server whether the Facebook id already has an account
     * instead of finishing the logon at once.
     */
    private boolean checkExisting;
    /**
     * When true, an existing account that is not yet connected is switched to only after the user
     * agrees in a yes/no box.
     */
    private boolean askBeforeChange;
    /**
     * Account data from the last positive availability answer.
     */
    private XMPPUser facebookSchnopsnUser;
    private String facebookSchnopsnUUID;

    /**
     * Request to run after the next finished logon. logonFinished carries it out and resets it to
     * NEXT_ACTION_NONE.
     */
    private int next_action = 0;
    private static final int NEXT_ACTION_NONE = 0;
    private static final int NEXT_ACTION_FRIENDS = 1;
    private static final int NEXT_ACTION_INVTABLE = 2;

    public static FacebookManager getInstance() {
        if (instance == null) {
            instance = new FacebookManager();
        }
        return instance;
    }

    /**
     * Ends the session with the delegate if there is one, then clears the Facebook id, token,
     * image URL and cached image from the settings and saves them.
     */
    public void logOffFacebook() {
        if (fbdel != null) {
            fbdel.logout();
        }
        loggedIn = false;
        myFacebookUser = null;
        myToken = null;
        SchnopsnSettingsData.getInstance().setFbuserid(null);
        SchnopsnSettingsData.getInstance().setFbAuthtoken(null);
        SchnopsnSettingsData.getInstance().setFacebookImageURL(null);
        SchnopsnSettingsData.getInstance().setMyImageCached(null);
        SchnopsnSettingsData.getInstance().savePreferences();
    }

    /**
     * Does nothing unless both the user and the token are present, as they are after
     * onUserReceived. Otherwise it connects them to the local account through the settings,
     * informs the server, notifies USER_GOTTEN and runs the pending friend or invitable-friend
     * request.
     */
    public void logonFinished() {

        if (myFacebookUser != null && myToken != null) {
            SchnopsnLog.v("Facebook Connect Done, calling connectUser");
            SchnopsnSettingsData.getInstance().connectUser(myFacebookUser, myToken);
            MessageManager.getInstance().sendFirebaseInvites(null, "fbconnect", true);

            SchnopsnSettingsData.getInstance().setEnableFbLogonCred(false);
            notifyMessage(IFacebookActionReceiver.USER_GOTTEN);
            if (next_action == NEXT_ACTION_FRIENDS) {
                if (fbdel != null) {
                    fbdel.requestUserFriends();
                }
            }
            if (next_action == NEXT_ACTION_INVTABLE) {
                if (fbdel != null) {
                    fbdel.requestInvitableFriends();
                }
            }

            // Reset so that a pending request runs at most once per logon.
            next_action = NEXT_ACTION_NONE;
            loggedIn = true;
        }

    }


    /**
     * Requires myFacebookUser to be set, as it is after onUserReceived. The flag is stored because
     * the server's answer, handled in receivedFacebookUIDAvailableCheck, reads it.
     */
    public void sendAvailCheck(boolean bChangeUserAfterwards) {
        this.bChangeUserAfterwards = bChangeUserAfterwards;
        MessageManager.getInstance().sendFacebookUIDAvailableCheck(myFacebookUser.getId(), myToken);
    }

    /**
     * Takes the delegate from gameDelegate, installs the callbacks for it and registers the server
     * receiver. With no delegate, only the server receiver is set up.
     */
    public void initFacebook(GameDelegate gameDelegate) {

        SchnopsnLog.v("initFacebook");

        this.gameDelegate = gameDelegate;
        fbdel = gameDelegate.getFacebookDelegate();
        // Lets the anonymous listener reach this instance's fields by name.
        final FacebookManager that = this;

        if (fbdel != null) {

            FacebookListener facebookListener = new FacebookListener() {

                @Override
                public void onUserReceived(FacebookUser user, String token) {
                    SchnopsnLog.v("FBMANAGER: User Received");
                    myFacebookUser = user;
                    // An empty picture URL leaves the stored image URL unchanged.
                    if (!StringUtils.isEmpty(myFacebookUser.getPictureUrl())) {
                        SchnopsnSettingsData.getInstance().setFacebookImageURL(myFacebookUser.getPictureUrl());
                    }
                    myToken = token;
                    // checkExisting picks the path: either finish the logon now, or ask the server
                    // first and let its answer decide.
                    if (!checkExisting) {
                        logonFinished();
                    } else {
                        sendAvailCheck(bChangeUserAfterwards);
                    }
                }

                @Override
                public void onUserFriendsReceived(List<FacebookUser> facebookUsers) {
                    SchnopsnLog.v("FBMANAGER: Friends Received");
                    schnopsnFriends = facebookUsers;
                    // Receivers get FRIENDS_GOTTEN with the full list; when filtering is on,
                    // FILTERED_FRIENDS_GOTTEN follows once the server answers.
                    notifyMessage(IFacebookActionReceiver.FRIENDS_GOTTEN);
                    //send Friendlist to server
                    if (filterFriends) {
                        SchnopsnLog.v("Filtering Friends with Server!");
                        if (myFacebookUser != null) {
                            MessageManager.getInstance().sendFacebookFriends(that.myFacebookUser.getId(), that.schnopsnFriends, forceFriendList);
                        } else
                            SchnopsnLog.iStrange("myFacebookUser is null at onUserFriendsReceived");
                    }
                }

                @Override
                public void onInvitableFriendsReceived(List<FacebookUser> facebookUsers) {
                    SchnopsnLog.v("FBMANAGER: Invitable Friends Received");
                    invitableFriends = facebookUsers;
                    // Filtering runs before the notification, so receivers see the list without
                    // friends invited in the last week.
                    filterInvitableFriends();
                    notifyMessage(IFacebookActionReceiver.INVITABLE_GOTTEN);
                }

                @Override
                public void onFriendsInvited(String fbInviteId) {
                    List<String> invitednames = new ArrayList<String>();
                    // The names come from the list saved by the last sendInvites call.
                    for (FacebookUser invFriend : invites) {
                        SchnopsnLog.v("Invited: " + invFriend.getName());
                        invitednames.add(invFriend.getName());
                    }

                    MessageManager.getInstance().sendFacebookInviteInfo(fbInviteId, invitednames);
                    // Stores the invite time for each name, so filterInvitableFriends can hide
                    // these friends for a week.
                    addInvitedFacebookFriends(invites);
                    invites.clear();
                }
            };

            fbdel.setFacebookListener(facebookListener);
            // An existing session goes straight to requestUser, and the answer reaches
            // onUserReceived with the current checkExisting value.
            if (fbdel.isLoggedIn()) {
                loggedIn = true;
                fbdel.requestUser();
                SchnopsnLog.v("FBMANAGER: Logged into Facebook!");
            } else {
                loggedIn = false;
                SchnopsnLog.v("FBMANAGER: NOT Logged into Facebook!");
            }
        }

        // Created even when there is no delegate, so server answers are still handled.
        facebookReceiver = new GeneralMessageFacebookReceiver() {

            @Override
            public void receivedFacebookFriendList(JSONArray jsonArray) {

                // Each answer builds a new list that replaces the previous result. Friends with no
                // matching fbid are left out, and the order follows schnopsnFriends: friends A, B,
                // C with entries for C and A give A, then C.
                filteredSchnopsnFriends = new ArrayList<FacebookUser>();

                //loop through all schnopsn friends and follow match with jsonArray to attach schnopsn user id
                for (FacebookUser schnopsnFriend : schnopsnFriends) {
                    SchnopsnLog.v("***ID: " + schnopsnFriend.getId() + " Name: " + schnopsnFriend.getName() + "***");

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject fFriend = jsonArray.getJSONObject(i);

                        String fbid = fFriend.getString("fbid");
                        Long uid = fFriend.getLong("uid");
                        // Matching is by exact id. A friend is added once, for the first entry whose
                        // fbid equals its id.
                        if (schnopsnFriend.getId().equals(fbid)) {
                            SchnopsnLog.v("MATCH! SETTING USER ID: " + uid);
                            schnopsnFriend.setUid(uid);
                            filteredSchnopsnFriends.add(schnopsnFriend);
                            break;
                        }


                    }
                }

                notifyMessage(IFacebookActionReceiver.FILTERED_FRIENDS_GOTTEN);

            }

            @Override
            public void receivedFacebookUIDAvailableCheck(boolean avail, String facebookId,
                                                          String name, boolean alreadyConnected, String userID, XMPPUser xu) {
                // A positive answer stores the server's account data and notifies USER_EXISTS
                // before any change.
                if (avail) {
                    facebookSchnopsnUser = xu;
                    facebookSchnopsnUUID = userID;
                    notifyMessage(IFacebookActionReceiver.USER_EXISTS);
                    if (bChangeUserAfterwards) {
                        // The account is already tied to this Facebook id, so the logon finishes
                        // without an account change.
                        if (alreadyConnected) {
                            logonFinished();
                        } else {
                            // Yes sends the change request, whose answer reaches
                            // receivedFacebookUserChange; no notifies LOGON_CANCELLED and logs
                            // off. Without a MenuScreenDelegate neither happens, and the logon
                            // stays unfinished.
                            if (askBeforeChange) {
                                final MenuScreenDelegate menuSD = gameDelegate.getMenuScreenDelegate();
                                if (menuSD != null) {
                                    InfoBoxListener yn = new InfoBoxListener() {
                                        @Override
                                        public void yes() {
                                            changeToFacebookUser();
                                        }

                                        @Override
                                        public void no() {
                                            notifyMessage(IFacebookActionReceiver.LOGON_CANCELLED);
                                            logOffFacebook();
                                        }
                                    };
                                    menuSD.getYesNoBox().addBoxTextQueueAndFadeIn(TranslationManager.translate("textUserExists"), TranslationManager.translate("alertTextChangeUserFacebookAvailable"), yn);
                                }
                            } else {
                                changeToFacebookUser();
                            }
                        }
                    }
                } else {
                    // No account exists for this id, so when a change was asked for, the logon
                    // finishes on the current account.
                    notifyMessage(IFacebookActionReceiver.USER_DOESNOTEXIST);
                    if (bChangeUserAfterwards) {
                        logonFinished();
                    }
                }
            }


            @Override
            public void receivedFacebookUserChange(XMPPUser xmppUser) {
                // The server confirmed the switch, so the logon can complete.
                logonFinished();
            }
        };
        MessageManager.getInstance().setFacebookReceiver(facebookReceiver);


    }

    /**
     * When not logged in, it queues the request, turns on the availability check and the yes/no
     * prompt, and starts a login. The queued request runs only when logonFinished is reached,
     * which on this path needs bChangeUserAfterwards to be true already. Without a delegate,
     * nothing happens.
     */
    public void requestInvitableFriends() {
        if (isLoggedOnToFB()) {
            fbdel.requestInvitableFriends();
        } else {
            if (fbdel != null) {
                next_action = NEXT_ACTION_INVTABLE;
                checkExisting = true;
                askBeforeChange = true;
                fbdel.login();
            }
        }
    }

    /**
     * Needs both the user and the token. The server's answer arrives in
     * receivedFacebookUserChange.
     */
    private void changeToFacebookUser() {
        if (myFacebookUser != null && myToken != null) {
            MessageManager.getInstance().sendUserChangeFacebook(myFacebookUser.getId(), myToken);
        }
    }

    /**
     * Stores the three flags that later callbacks read, then either asks for the user of the
     * current session or starts a login; both end in onUserReceived. No pending request is queued
     * here.
     */
    public void logon(boolean checkExisting, boolean askBeforeChange, boolean bChangeUserAfterwards) {
        this.checkExisting = checkExisting;
        this.askBeforeChange = askBeforeChange;
        this.bChangeUserAfterwards = bChangeUserAfterwards;

        if (isLoggedOnToFB()) {
            fbdel.requestUser();
        } else {
            if (fbdel != null) {
                fbdel.login();
            }
        }
    }

    /**
     * Uses the same login handling as requestInvitableFriends, but queues the friends request
     * instead.
     */
    public void requestFriends(boolean filterFriend, boolean forceFriendList) {
        filterFriends = filterFriend;
        this.forceFriendList = forceFriendList;


        if (isLoggedOnToFB()) {
            fbdel.requestUserFriends();
        } else {
            if (fbdel != null) {
                next_action = NEXT_ACTION_FRIENDS;
                checkExisting = true;
                askBeforeChange = true;
                fbdel.login();
            }
        }
    }

    /**
     * True if the local flag or the delegate reports a session. A true answer also latches the
     * local flag.
     */
    public boolean isLoggedOnToFB() {
        if (!loggedIn && (fbdel == null || !fbdel.isLoggedIn())) {
            SchnopsnLog.v("WE Are NOT logged on to fb");
            return false;
        }
        SchnopsnLog.v("WE Are logged on to fb");
        loggedIn = true;
        return true;
    }

    public void addActionReceiver(IFacebookActionReceiver receiver) {
        SchnopsnLog.i("FBMANAGER: add action receiver");
        if (!actionReceivers.contains(receiver)) {
            actionReceivers.add(receiver);
        }
    }

    public void removeActionReceiver(IFacebookActionReceiver receiver) {
        SchnopsnLog.i("FBMANAGER: remove action receiver");
        actionReceivers.remove(receiver);
    }

    /**
     * Posts one runnable per receiver to the libGDX app, so each actionReceived call runs later on
     * its render thread rather than on the caller's thread.
     */
    public void notifyMessage(final int msg) {
        for (final IFacebookActionReceiver r : actionReceivers) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    r.actionReceived(msg);
                }
            });
        }
    }

    /**
     * Keeps a copy of the list for onFriendsInvited, then passes the ids to the delegate with a
     * translated title and body. An empty list skips the delegate call but still replaces the
     * saved list.
     */
    public void sendInvites(List<FacebookUser> ids) {
        invites = new ArrayList<FacebookUser>();
        invites.addAll(ids);

        List<String> idstrings = new ArrayList<String>();
        for (FacebookUser i : ids) {
            idstrings.add(i.getId());
        }

        if (idstrings.size() > 0) {
            fbdel.sendInvites(idstrings, TranslationManager.translate("textTitleFBInvite"), TranslationManager.translate("textBodyFBInvite"));
        }

    }

    public FacebookUser getMyFacebookUser() {
        return myFacebookUser;
    }

    public void setMyFacebookUser(FacebookUser myFacebookUser) {
        this.myFacebookUser = myFacebookUser;
    }

    public List<FacebookUser> getSchnopsnFriends() {
        return schnopsnFriends;
    }

    public void setSchnopsnFriends(List<FacebookUser> schnopsnFriends) {
        this.schnopsnFriends = schnopsnFriends;
    }

    /**
     * Answered by the delegate, so initFacebook must have set one.
     */
    public List<String> getFacebookInviteIds() {
        return fbdel.getFacebookInviteIds();
    }

    public List<FacebookUser> getInvitableFriends() {
        return invitableFriends;
    }

    public void setInvitableFriends(List<FacebookUser> invitableFriends) {
        this.invitableFriends = invitableFriends;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public List<FacebookUser> getFilteredSchnopsnFriends() {
        return filteredSchnopsnFriends;
    }

    public void setFilteredSchnopsnFriends(List<FacebookUser> filteredSchnopsnFriends) {
        this.filteredSchnopsnFriends = filteredSchnopsnFriends;
    }

    /**
     * Stores the current time in milliseconds under FBDATE plus the friend's name, so friends with
     * the same name share one entry. The writes happen under a lock on the preferences object,
     * with one flush after the loop.
     */
    public void addInvitedFacebookFriends(List<FacebookUser> friends) {
        Preferences prefs = SchnopsnSettingsData.getInstance().getPreferences();
        synchronized (prefs) {
            for (FacebookUser invitedFriend : friends) {
                prefs.putLong("FBDATE" + invitedFriend.getName(), new Date().getTime());
            }
            prefs.flush();
        }
    }

    /**
     * Removes from invitableFriends each friend invited no more than one week ago. A stored time
     * of 0 means the friend was never invited, so that friend stays.
     */
    public void filterInvitableFriends() {
        Preferences prefs = SchnopsnSettingsData.getInstance().getPreferences();
        //get all friends invited within the last week
        List<FacebookUser> toBeRemoved = new ArrayList<FacebookUser>();
        Long nowTime = new Date().getTime();
        for (FacebookUser friend : invitableFriends) {
            Long lastTime = prefs.getLong("FBDATE" + friend.getName(), 0L);
            if (lastTime > 0) {
                // Integer division floors to whole minutes. Three days gives 4320, which does not
                // exceed 10080 (one week), so the friend is removed; eight days gives 11520, so
                // the friend stays.
                long minutesSinceInvite = ((nowTime - lastTime) / (1000 * 60));
                boolean add = true;
                if (minutesSinceInvite > 60 * 24 * 7) //1 week
                    add = false;
                SchnopsnLog.v("Last Invite for " + friend.getName() + " is " + minutesSinceInvite + " minutes ago, adding:" + add);
                // A true add puts the friend on the removal list.
                if (add)
                    toBeRemoved.add(friend);
            }
        }
        SchnopsnLog.v("Removing " + toBeRemoved.size() + " Friends!");

        // Removal waits until the loop has ended, because the loop above iterates this same list.
        for (FacebookUser rem : toBeRemoved) {
            invitableFriends.remove(rem);
        }
    }

    public XMPPUser getFacebookSchnopsnUser() {
        return facebookSchnopsnUser;
    }

    public void setFacebookSchnopsnUser(XMPPUser facebookSchnopsnUser) {
        this.facebookSchnopsnUser = facebookSchnopsnUser;
    }

    public String getFacebookSchnopsnUUID() {
        return facebookSchnopsnUUID;
    }

    public void setFacebookSchnopsnUUID(String facebookSchnopsnUUID) {
        this.facebookSchnopsnUUID = facebookSchnopsnUUID;
    }

    public boolean isbChangeUserAfterwards() {
        return bChangeUserAfterwards;
    }

    public void setbChangeUserAfterwards(boolean bChangeUserAfterwards) {
        this.bChangeUserAfterwards = bChangeUserAfterwards;
    }
}
