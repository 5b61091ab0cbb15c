/*
 * Collects the client's server callbacks into one singleton. The constructor registers three
 * anonymous handlers with the MessageManager singleton. Each handler stores what arrived in a
 * field here and then broadcasts an integer action code. IMessageActionReceiver objects subscribe
 * per code, IGameActionReceiver objects get in-game events, and ITournamentActionReceiver objects
 * get tournament data; every notification is posted through Gdx.app.postRunnable, so receivers run
 * on the libGDX application thread and read the stored values through the getters. Game events are
 * also appended to a queue that the trim methods prune, clearUser resets per-user state, and
 * clearInstance drops the receivers and the singleton.
 */
package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.Gdx;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.SchnopsnError;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamChat;
import com.galmemex.schnopsn.communication.data.TeamCreditHistory;
import com.galmemex.schnopsn.communication.data.TeamGames;
import com.galmemex.schnopsn.communication.data.TeamHistory;
import com.galmemex.schnopsn.communication.data.TeamSeason;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPChatMessage;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPResult;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPTournamentDetail;
import com.galmemex.schnopsn.communication.data.XMPPTournamentGame;
import com.galmemex.schnopsn.communication.data.XMPPTournamentRank;
import com.galmemex.schnopsn.communication.data.XMPPTournamentUserRank;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.data.XMPPUserDetails;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fields are written before the matching code is notified, and receivers run later on the
 * application thread. A receiver therefore reads whatever value is current when its runnable runs:
 * a second event of the same kind arriving in between overwrites the first before either receiver
 * sees it.
 */
public class MessageReceiver {

    /**
     * Created lazily by getInstance and set back to null by clearInstance.
     */
    private static MessageReceiver theinstance;

    /**
     * Maps an action code to the receivers that listed it in getReactions, so a receiver with
     * several codes sits in several lists. Every access synchronizes on this map.
     */
    private final Map<Integer, List<IMessageActionReceiver>> actionReceivers = new HashMap<Integer, List<IMessageActionReceiver>>();
    /**
     * Every game receiver gets every game action; unlike actionReceivers there is no filtering by
     * code.
     */
    private final List<IGameActionReceiver> gameActionReceivers = new ArrayList<IGameActionReceiver>();
    private final List<ITournamentActionReceiver> tournamentActionReceivers = new ArrayList<ITournamentActionReceiver>();
    /**
     * Only read and written through isAfterLogonDone and setAfterLogonDone; nothing in this class
     * changes it.
     */
    private boolean afterLogonDone = false;
    /**
     * Game actions in arrival order. notifyGameMessage appends them from a posted runnable, and
     * the trim methods remove them; code 180, which showBummerlResult sends, is spared by some of
     * the trims.
     */
    private final LinkedList<GameAction> gameActionQueue = new LinkedList<GameAction>();


    /**
     * Hands the three handlers to MessageManager; each handler closes over this instance, so the
     * callbacks fill this object's fields.
     */
    public MessageReceiver() {
        super();
        SchnopsnLog.v("CREATING MESSAGE RECEIVER");
        // Receiver for impersonation, password change, image upload and tournament rank results

        MessageManager.getInstance().setReceiver(new GeneralMessageReceiver() {

            // The payload is forwarded only when a DebugListener has been set; otherwise it is
            // dropped.
            @Override
            public void receivedImpersonate(JSONObject jsonObject) {
                if (debugListener != null) {
                    debugListener.impersonationDone(jsonObject);
                }
            }

            @Override
            public void receivedError(String s) {
            }

            // The boolean only picks the code, 400 for true and 410 for false; nothing is stored.
            @Override
            public void receivedPasswordChange(String s, boolean b) {
                if (b) {
                    notifyMessage(400);
                } else {
                    notifyMessage(410);
                }
            }

            // A positive id is stored before 350 goes out, so receivers can read it through
            // getLastUploadedImage. Zero or a negative value leaves the previous id in place and
            // sends 340.
            @Override
            public void uploadedImageSuccessful(long l) {
                if (l > 0) {
                    lastUploadedImage = l;
                    notifyMessage(350);
                } else {
                    notifyMessage(340);
                }
            }

            // Dispatches on the rankingtype field and parses the payload's JSON text with Gson
            // into the type's lazily created map, then tournament receivers get 10, 20 or 30 with
            // the related id. Details and games are keyed by getMode, ranks by getId, so a later
            // payload with the same key replaces the earlier one. An unrecognised type stores
            // nothing and notifies nobody.
            @Override
            public void receivedTournamentRank(JSONObject jsonObject) {
                Gson gson = new Gson();

                String ranktype = jsonObject.optString("rankingtype");

                if (ranktype.equals("tournamentdetail")) {
                    XMPPTournamentDetail mdetail = gson.fromJson(jsonObject.toString(), XMPPTournamentDetail.class);
                    if (mdetail != null) {
                        if (tournamentDetailHashMap == null) {
                            tournamentDetailHashMap = new HashMap<Long, XMPPTournamentDetail>();
                        }
                        tournamentDetailHashMap.put(mdetail.getMode(), mdetail);
                        notifyTournamentMessage(10, mdetail.getTournamentid());
                    }
                }

                if (ranktype.equals("tournamentgames")) {
                    XMPPTournamentGame tgame = gson.fromJson(jsonObject.toString(), XMPPTournamentGame.class);
                    if (tgame != null) {
                        if (tournamentGameHashMap == null) {
                            tournamentGameHashMap = new HashMap<Long, XMPPTournamentGame>();
                        }
                        tournamentGameHashMap.put(tgame.getMode(), tgame);
                        notifyTournamentMessage(20, tgame.getTournament());
                    }
                }

                if (ranktype.equals("tournamentranks")) {
                    XMPPTournamentRank trank = gson.fromJson(jsonObject.toString(), XMPPTournamentRank.class);
                    if (trank != null) {
                        if (tournamentRankHashMap == null) {
                            tournamentRankHashMap = new HashMap<Long, XMPPTournamentRank>();
                        }
                        tournamentRankHashMap.put(trank.getId(), trank);
                        notifyTournamentMessage(30, trank.getId());
                    }
                }

            }

        });

        MessageManager.getInstance().setRecv(new IMessageReceiver() {

            @Override
            public void triggerAskTrack() {
                notifyMessage(680);
            }

            // Stored first so receivers of 690 find it in getLogonText.
            @Override
            public void triggerLogonText(String text) {
                logonText = text;
                notifyMessage(690);
            }

            // A URL only completes an ad that houseAdReceived already stored. With no ad yet, or
            // with a null URL, nothing changes and 640 is not sent.
            @Override
            public void houseAdUrlReceived(String url) {
                if (url != null) {
                    if (lastHouseAd != null) {
                        lastHouseAd.setUrl(url);
                        notifyMessage(640);
                    }
                }

            }

            @Override
            public void houseAdReceived(HouseAd ad) {
                lastHouseAd = ad;
                notifyMessage(630);

            }

            // The qualified assignments are needed because the parameters shadow the fields. A
            // status update clears matchMessage, so getMatchMessage returns null until
            // receivedMatchMessage runs again; both paths share code 510.
            @Override
            public void receivedMatchStatus(int expectedWait, int tournStatus, String gameCode, String matchType) {
                MessageReceiver.this.gameCode = gameCode;
                MessageReceiver.this.expectedWait = expectedWait;
                MessageReceiver.this.tournStatus = tournStatus;
                statusMatchType = matchType;
                matchMessage = null;
                notifyMessage(510);
            }

            @Override
            public void receivedMatchMessage(String matchmsg) {
                matchMessage = matchmsg;
                notifyMessage(510);
            }

            // Stores the logged-in user and merges it into userdat, then records the bonus and
            // data credits. It also counts confirmations for getConfirmLogonCount. Code 10 goes
            // out only after all of this is set.
            @Override
            public void XMPPloginConfirmed(XMPPUser myUser, Long uniqueLogonBonus, Long dataCredits) {
                MessageReceiver.this.myUser = myUser;

                updateUserDat(myUser);

                MessageReceiver.this.uniqueLogonBonus = uniqueLogonBonus;

                MessageReceiver.this.dataCredits = dataCredits;

                SchnopsnLog.v("CONFIRMLOGON DONE - notifying " + actionReceivers.size() + " receivers");

                confirmLogonCount++;

                notifyMessage(10);
            }

            // Both values are always stored, but 420 is sent only when the trimmed URL is longer
            // than 12 characters. For example, a 10-character value is kept but no receiver hears
            // of it.
            @Override
            public void infoUrlReceived(String infoURL, String infoURLTag) {
                MessageReceiver.this.infoURL = infoURL;
                MessageReceiver.this.infoURLTag = infoURLTag;
                if (MessageReceiver.this.infoURL != null && MessageReceiver.this.infoURL.trim().length() > 12) {
                    notifyMessage(420);
                }
            }

            // First sets the status of every cached user to 0, except users with status 3 and the
            // own user. Then idlist merges the received users into userdat and replaces
            // onlineUsers with their ids. Anyone absent from the list therefore keeps status 0
            // until another update arrives.
            @Override
            public void usersOnline(List<XMPPUser> users) {
                SchnopsnLog.v("Users online");
                for (XMPPUser us : userdat.values()) {
                    if (us.getStatus() != 3 && us.getId() != myUser.getId()) {
                        us.setStatus(0);
                    }
                }
                onlineUsers = idlist(users, true);
                notifyMessage(20);
            }

            // Both lists are replaced wholesale, and every user in them is merged into userdat
            // before 50 goes out.
            @Override
            public void friendsList(List<XMPPUser> friends, List<XMPPUser> ignores) {
                friendlist = idlist(friends, true);
                ignorelist = idlist(ignores, true);
                notifyMessage(50);
            }

            @Override
            public void usersOffline(List<XMPPUser> users) {
                offlineUsers = idlist(users, true);
                notifyMessage(220);
            }

            // The swap is posted to the application thread, the same thread that runs
            // singleConversationList's updates and the receivers of code 30.
            @Override
            public void conversationList(final List<UserConversation> conversations_received, final int unread_received) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        conversations = conversations_received;
                        unreadMessages = unread_received;
                        SchnopsnLog.v("CONVERSATION LIST SIZE IS " + conversations.size());
                        notifyMessage(30);
                    }
                });

            }

            @Override
            public void connectionErrorResolved() {
                notifyMessage(750);
            }

            // Stored on the application thread before 450, so getAutoOpenMessage returns this
            // message when the receivers run.
            @Override
            public void autoOpen(final UserConversationMessage msg) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        autoOpenMessage = msg;
                        SchnopsnLog.v("AUTO OPEN MESSAGE " + msg.getText());
                        notifyMessage(450);
                    }
                });
            }

            // Runs on the application thread. It finds the conversation with forUser; if none
            // exists but the user is cached in userdat, it appends an empty one. With messages
            // present, it takes this conversation's unread count off the total, copies the newest
            // message into the summary fields, stores the messages oldest first and re-sorts all
            // conversations. Codes 30 and 40 follow whenever a conversation was found or created,
            // even for an empty message list. An uncached user with no conversation produces no
            // notification.
            @Override
            public void singleConversationList(final Long forUser, final List<UserConversationMessage> messagereceived) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        UserConversation match;

                        match = getConversation(forUser, false);
                        if (match == null) {

                            XMPPUser us = userdat.get(forUser);
                            if (us != null) {
                                SchnopsnLog.v("User found, creating Dummy Conversation!");
                                match = new UserConversation();
                                match.setUser(us);
                                match.setbSystem(false);
                                conversations.add(match);
                            }
                        }


                        if (match != null) {

                            SchnopsnLog.v("UPDATING CONVERSATION for User " + forUser + " Messages:" + messagereceived.size());

                            if (messagereceived.size() > 0) {


                                // Unread counts are subtracted rather than recounted, and clamped
                                // at zero. A total of 7 with 3 unread here becomes 4; a total of 2
                                // with 3 unread becomes 0.
                                unreadMessages = Math.max(unreadMessages - match.getnUnread(), 0);

                                match.setnUnread(0);

                                // Read before the reverse below, so this is the newest message as
                                // delivered.
                                UserConversationMessage lastMessage = messagereceived.get(0);

                                Collections.reverse(messagereceived);//newest goes last

                                // forUser on a message is its recipient. If the newest message
                                // went to the conversation partner, the own user sent it last;
                                // otherwise the partner did.
                                if (lastMessage.getForUser().equals(forUser)) {
                                    match.setLastMsgSender(myUser.getId());
                                } else {
                                    match.setLastMsgSender(forUser);
                                }

                                match.setLastMessageID(lastMessage.getId());
                                match.setLastMsgTimestampNum(lastMessage.getTimestamp());
                                match.setLastMstText(lastMessage.getText());
                                match.setTimestamp(lastMessage.getTimestamp());
                                match.setMessages(messagereceived);

                                // Orders conversations by last-message timestamp, newest first,
                                // with null timestamps at the end. For example, 5, null and 9 end
                                // up as 9, 5, null. Two nulls compare equal, and equal timestamps
                                // are compared through longValue because the values are boxed.
                                Collections.sort(conversations, new Comparator<UserConversation>() {
                                    @Override
                                    public int compare(UserConversation conversation, UserConversation conversation_t1) {
                                        if (conversation.getLastMsgTimestampNum() == null) {
                                            return conversation_t1.getLastMsgTimestampNum() == null ? 0 : 1;
                                        }

                                        if (conversation_t1.getLastMsgTimestampNum() == null) {
                                            return -1;
                                        }

                                        if (conversation.getLastMsgTimestampNum() > conversation_t1.getLastMsgTimestampNum()) {
                                            return -1;
                                        }
                                        return conversation.getLastMsgTimestampNum().longValue() == conversation_t1.getLastMsgTimestampNum().longValue() ? 0 : 1;
                                    }
                                });

                            }
                            // Tells receivers of 40 which conversation changed.
                            lastConversationGotten = forUser;
                            notifyMessage(30);
                            notifyMessage(40);
                        }

                    }
                });
            }

            // Each received tournament is marked playable and stored by id, replacing any entry
            // with that id. Tournaments absent from this list stay in the map with whatever
            // playable flag they had. The map's own lock is shared with addTournamentByRank and
            // the getters.
            @Override
            public void tournamentsList(List<XMPPTournament> tournamentsrec) {
                synchronized (tournaments) {
                    for (XMPPTournament t : tournamentsrec) {
                        t.setPlayable(true);
                        tournaments.put(t.getId(), t);
                    }
                }
                notifyMessage(90);

            }

            // Stores copies of both lists under the ranking type. The own entry is built from
            // myUser only when myRank is not 0, yet myRanks and myScores record the values even
            // when it is 0; an older myRankingList entry for that type then stays. The code sent
            // depends on the type, and an unlisted type is stored without notifying anyone.
            @Override
            public void rankingList(ArrayList<XMPPRanking> rankings, String type, long myRank, long myscore, ArrayList<XMPPRanking> friendsRanking) {

                rankingLists.put(type, new LinkedList<XMPPRanking>(rankings));
                friendRankingLists.put(type, new LinkedList<XMPPRanking>(friendsRanking));
                if (myRank != 0) {
                    XMPPRanking rnk = new XMPPRanking();
                    rnk.setRank(myRank);
                    rnk.setScore(myscore);
                    rnk.setUser(myUser);
                    myRankingList.put(type, rnk);
                }
                myRanks.put(type, myRank);
                myScores.put(type, myscore);

                if (type.equals(XMPPRanking.WORLD)) {
                    notifyMessage(240);
                } else if (type.equals(XMPPRanking.CREDITS)) {
                    notifyMessage(243);
                } else if (type.equals(XMPPRanking.CREDITS_DAY)) {
                    notifyMessage(244);
                } else if (type.equals(XMPPRanking.DAY)) {
                    notifyMessage(241);
                } else if (type.equals(XMPPRanking.ELO)) {
                    notifyMessage(242);
                } else if (type.equals(XMPPRanking.LEVELS)) {
                    notifyMessage(245);
                }

            }

            @Override
            public void creditHistoryList(ArrayList<XMPPCreditHistoryEntry> history) {
                // Replaced wholesale before 250 goes out.
                myCreditHistory = history;
                notifyMessage(250);

            }

            // Appended only when its team id equals the current team's. Chats for any other team,
            // or arriving while no team is current, are logged and dropped without a notification.
            @Override
            public void teamChat(JSONObject payload) {
                SchnopsnLog.v("Team Chat received");
                TeamChat chat = new TeamChat(payload);

                if (currentTeam != null && currentTeam.getId().longValue() == chat.getTeamID().longValue()) {
                    currentTeam.appendChat(chat);

                    notifyMessage(620);
                } else {
                    SchnopsnLog.v("No current team found!");
                }

            }

            // Only the searching action is handled: it replaces searchingTeams with a fresh list
            // parsed from the teams array and sends 780. Any other action is ignored.
            @Override
            public void teamlist(JSONObject payload) {
                if (payload.getString("action").equals("searching")) {
                    searchingTeams = new ArrayList<Team>();
                    JSONArray teamarray = payload.getJSONArray("teams");
                    for (int i = 0; i < teamarray.length(); i++) {
                        Team newsearchteam = new Team(teamarray.getJSONObject(i));
                        searchingTeams.add(newsearchteam);
                    }

                    SchnopsnLog.v("we have " + searchingTeams.size() + " Teams searching");

                    notifyMessage(780);
                }
            }

            // Clears the last error and, when a team section is present, parses and caches the
            // team through parseTeam. It becomes current only if my status on it is from 0 to 9
            // and either no team is current or it has the current team's id. Each action string is
            // then checked on its own and sends its code. An error action, or any payload with
            // errorCode, stores that code in lastTeamError and sends 580.
            @Override
            public void team(JSONObject payload) {
                lastTeamError = null;

                if (payload.has("team")) {
                    //We successfully created or received a Team

                    Team parsedTeam = parseTeam(payload);

                    // A status outside 0..9 still updates the teams cache inside parseTeam but
                    // never touches currentTeam.
                    if (parsedTeam.getMyStatus() >= 0 && parsedTeam.getMyStatus() < 10) {
                        if (currentTeam == null) {
                            currentTeam = parsedTeam;
                        } else {
                            if (currentTeam.getId().equals(parsedTeam.getId())) {
                                currentTeam = parsedTeam;
                            } else {
                                SchnopsnLog.v("the received team " + parsedTeam.getTeamName() + " is not the current team");
                            }
                        }

                        SchnopsnLog.v("Current Team is " + currentTeam.getTeamName() + " with my status " + currentTeam.getMyStatus());
                    }

                }

                String action = payload.getString("action");


                if (action.equals("createTeam")) {
                    notifyMessage(550);
                }

                if (action.equals("applyTeam")) {
                    notifyMessage(570);
                }

                if (action.equals("checkTeamStatus")) {
                    notifyMessage(560);
                }

                if (action.equals("leaveTeam")) {
                    notifyMessage(590);
                }

                if (action.equals("confirmApplication")) {
                    notifyMessage(600);
                }

                if (action.equals("changeadmin")) {
                    notifyMessage(740);
                }

                if (action.equals("removemember")) {
                    notifyMessage(730);
                }

                // History and fund changes share code 610.
                if (action.equals("teamHistory") || action.equals("addfunds")) {
                    notifyMessage(610);
                }


                if (action.equals("error") || payload.has("errorCode")) {
                    lastTeamError = payload.getString("errorCode");
                    notifyMessage(580);
                }

                if (action.equals("elevate")) {
                    notifyMessage(620);
                }

                if (action.equals("chat")) {
                    notifyMessage(770);
                }

            }

            // Stored per team id; a later payload for the same team replaces the previous
            // TeamGames.
            @Override
            public void seasonGames(JSONObject payload) {
                TeamGames tm = new TeamGames(payload);
                teamGames.put(tm.getTeam(), tm);

                SchnopsnLog.v("TeamGames received for team " + tm.getTeam() + " with games " + tm.getGames().size());
                notifyMessage(720);

            }

            // current defaults to true when the payload omits it. A current season is built with
            // the previous currentSeason handed to the TeamSeason constructor and then becomes
            // currentSeason; a non-current one only goes into the seasons map. Each parsed season
            // is keyed by its id. A current payload without a season section clears currentSeason.
            // Errors go into lastTeamError with code 580, the slot and code team() uses.
            @Override
            public void season(JSONObject payload) {
                lastSeasonError = null;

                boolean current = payload.optBoolean("current", true);

                if (payload.has("season")) {
                    //We successfully received a season
                    TeamSeason parsedSeason;

                    if (current) {
                        parsedSeason = new TeamSeason(payload, currentSeason);
                        currentSeason = parsedSeason;
                        SchnopsnLog.v("Got Current Season with id " + parsedSeason.getId());
                    } else {
                        parsedSeason = new TeamSeason(payload, null);
                        SchnopsnLog.v("Got Non-Current Season with id " + parsedSeason.getId());
                    }
                    seasons.put(parsedSeason.getId(), parsedSeason);
                } else {
                    if (current) {
                        currentSeason = null;
                    }
                }

                String action = payload.getString("action");

                if (action.equals("seasonData")) {
                    notifyMessage(650);
                }

                if (action.equals("joinSeason")) {
                    notifyMessage(660);
                }

                if (action.equals("error")) {
                    lastTeamError = payload.getString("errorCode");
                    notifyMessage(580);
                }

            }

            @Override
            public void chatHistoryList(ArrayList<XMPPChatMessage> history) {
                lastChatHistory = history;
                notifyMessage(260);
            }

            // Stores the challenger and stake for getYourUser and getYourStake. The long stake is
            // cast to int, so a value beyond the int range wraps around. answered selects 470 over
            // 290.
            @Override
            public void userChallenged(XMPPUser user, boolean answered, long stake) {
                yourUser = user;
                yourStake = (int) stake;
                if (answered) {
                    notifyMessage(470);
                } else {
                    notifyMessage(290);
                }

            }

            // Each error replaces the previous one, so getLastError returns only the newest.
            @Override
            public void errorReceieved(String errorfrom, int errorcode, String errortext) {

                lastError = new SchnopsnError(errorfrom, errorcode, errortext);

                notifyMessage(230);

            }

            // Send failures and XMPPError share code 500; lastErrorSource holds S1 or X1 so
            // receivers can tell them apart.
            @Override
            public void sendError() {
                lastErrorSource = "S1";
                notifyMessage(500);
            }

            @Override
            public void XMPPError() {
                lastErrorSource = "X1";
                notifyMessage(500);
            }

            @Override
            public void quickLogonOK() {
                SchnopsnLog.v("QuickLogon already done, no more further action required!");
            }

            // A non-null user triggers confirmLogon at once, and its reply arrives in
            // XMPPloginConfirmed. A null user resets the stored server user id to 0. Code 270 is
            // sent in both cases, after myUser has been replaced, even by null.
            @Override
            public void quickLoggedOn(XMPPUser user) {
                SchnopsnLog.i("QUICKLOGON " + user);
                myUser = user;
                if (myUser != null) {
                    SchnopsnLog.v("WE HAVE A USER - Confirming Logon right away");
                    MessageManager.getInstance().confirmLogon();
                } else {
                    SchnopsnLog.v("You do not have a user - it will probably need to be created");
                    SchnopsnSettingsData.getInstance().setServerUserID(0L);
                }
                notifyMessage(270);

            }

            // Status, id and user from the check are stored together before 320, so receivers read
            // one consistent set through the getters.
            @Override
            public void mailChecked(String s, long l, XMPPUser xmppUser) {
                SchnopsnLog.i("erwhueriuh status = " + s);
                mailStatus = s;
                mailUID = l;
                mailCheckUser = xmppUser;
                notifyMessage(320);
            }

            // A null localref keeps the value already in SchnopsnSettingsData; only the status is
            // always replaced.
            @Override
            public void passwordChecked(String s, String localref) {
                passwordStatus = s;
                if (localref != null) {
                    SchnopsnSettingsData.getInstance().setLocalref(localref);
                }
                notifyMessage(330);
            }

            @Override
            public void facebookChecked(boolean username_exists, String localid, XMPPUser user) {
                facebookCheckUserExists = username_exists;
                facebookCheckUserLocalid = localid;
                facebookCheckUser = user;
                notifyMessage(390);
            }

            // Describes the game about to start; clearUser resets all three.
            @Override
            public void startGame(String cardback, long stake, long tournament) {
                currentGameCardback = cardback;
                currentGameStake = stake;
                currentGameTournament = tournament;
                notifyMessage(300);
            }

            // A non-null user replaces myUser. The elochange value is then written onto myUser
            // through setElo and merged into userdat, while lastEloChange holds diff. With a null
            // user and no myUser yet, only lastEloChange changes.
            @Override
            public void eloChange(XMPPUser user, long elochange, long diff) {
                SchnopsnLog.i("Elo changed debug1");
                lastEloChange = diff;
                if (user != null) {
                    myUser = user;
                }
                if (myUser != null) {
                    myUser.setElo(elochange);
                    updateUserDat(myUser);
                }
                notifyMessage(180);
            }

            // Replaces myUser and merges it into userdat. A reason of PREMIUM, compared ignoring
            // case, sets 30 premium days remaining. When an EmojiInventory comes along, its packet
            // size is added to the stored count for that emoji (4 in stock plus a packet of 10
            // saves 14), and 520 goes out instead of 190.
            @Override
            public void creditChange(XMPPUser user, long diff, String rea, EmojiInventory emji) {
                lastCreditChange = (Long) diff;
                myUser = user;
                lastCreditChangeReason = rea;
                updateUserDat(myUser);

                if (rea.equalsIgnoreCase("PREMIUM")) {
                    SchnopsnSettingsData.getInstance().setPremiumDaysRemaining(30L);
                }

                if (emji == null) {
                    notifyMessage(190);
                } else {
                    SchnopsnSettingsData.getInstance().saveEmoji(emji.getEmoji(), SchnopsnSettingsData.getInstance().findEmoji(emji.getEmoji()).getInventory() + emji.getPacketSize());
                    notifyMessage(520);
                }
            }

            // Stored for getMatchFailReason before 60 goes out.
            @Override
            public void matchingFailed(String reason) {
                matchFailReason = reason;
                SchnopsnLog.v("fail Reason is " + matchFailReason);
                notifyMessage(60);
            }

            @Override
            public void matchingCancelled() {
                notifyMessage(310);
            }


            @Override
            public void receivedMatchCancel() {
                notifyMessage(100);
            }

            // A false result sends nothing at all.
            @Override
            public void usermessageDeleted(boolean bok) {
                if (bok) {
                    notifyMessage(110);
                }
            }


            // As with deletion, a false result sends nothing.
            @Override
            public void usermessageSent(boolean bok) {
                if (bok) {
                    notifyMessage(130);
                }
            }

            @Override
            public void usermessageUrl(String url) {
                lastUserMessageURL = url;
                notifyMessage(120);
            }

            // The user id is stored before 70 so receivers know whose inbox to reload.
            @Override
            public void refreshInbox(Long userToFresh) {
                inboxUserToRefresh = userToFresh;
                notifyMessage(70);
            }

            // The friend is merged into userdat and kept in lastFriendRequestUser on either
            // outcome; only the code differs, 140 on success and 150 otherwise.
            @Override
            public void responseFriendInvitationMessage(boolean bOK, XMPPUser friend) {
                updateUserDat(friend);
                lastFriendRequestUser = friend;
                if (bOK) {
                    notifyMessage(140);
                } else {
                    notifyMessage(150);
                }
            }

            @Override
            public void responseFriendRemove(XMPPUser friend) {
                updateUserDat(friend);
                lastFriendRequestUser = friend;
                notifyMessage(160);
            }

            // Besides merging the user, each tournament in the user's rank history is added to
            // tournaments when its id is not yet known, so getTournamentById resolves those ids
            // afterwards. updateUserDat may already have sent 80 for the profile user, in which
            // case 80 goes out twice.
            @Override
            public void refreshUserDetails(XMPPUser user) {
                SchnopsnLog.v("JUST GOT DATA FOR USER " + user.getId());
                updateUserDat(user);
                if (user.getUserDetails() != null && user.getUserDetails().getTournamentStats() != null) {
                    for (XMPPTournamentUserRank rank : user.getUserDetails().getTournamentStats().getRankhist()) {
                        addTournamentByRank(rank);
                    }
                }

                notifyMessage(80);
            }

            // Sets the same lastTournament field as joinedTournamentWithId but sends 210 instead
            // of 200.
            @Override
            public void gotoTournament(long id) {
                lastTournament = id;
                notifyMessage(210);

            }

            @Override
            public void joinedTournamentWithId(long id) {
                lastTournament = id;
                notifyMessage(200);

            }

            @Override
            public void joinTournamentError(String reason) {
                lastTournamentError = reason;
                notifyMessage(370);
            }

            @Override
            public void userDeleted() {
                notifyMessage(430);
            }

            // All four strings are stored before 440, so receivers read them together.
            @Override
            public void consentRequest(String title, String text, String link, String linktext) {
                consentTitle = title;
                consentText = text;
                consentLink = link;
                consentLinkText = linktext;
                notifyMessage(440);
            }

            // Id and code are stored before 170 for the two getters.
            @Override
            public void createdTournament(long id, String code) {
                lastCreatedTournamentId = id;
                lastCreatedTournamentCode = code;
                notifyMessage(170);
            }

            // Takes the own user from the result without going through updateUserDat, so userdat
            // keeps its older copy. The result goes out on the game channel as 180, which also
            // appends it to the game action queue.
            @Override
            public void showBummerlResult(XMPPBummerlResult result) {

                lastBummerlResult = result;
                myUser = lastBummerlResult.getMe();

                notifyGameMessage(180, null);
            }

            @Override
            public void specialOfferReceived(XMPPOffer offer) {
                lastOffer = offer;
                notifyMessage(360);
            }

            @Override
            public void facebookDialogReceived() {
                notifyMessage(490);
            }

            @Override
            public void dataCreditsDialogReceived() {
                notifyMessage(530);
            }

            @Override
            public void ratemeReceived() {
                notifyMessage(540);
            }

            @Override
            public void nameAskReceived() {
                SchnopsnLog.v("Asking Name if not ok");
                notifyMessage(670);
            }

            @Override
            public void confirmNothingSpecial() {
                SchnopsnLog.v("Nothing Happened at Confirm Logon");
                notifyMessage(760);
            }

            @Override
            public void archievementReceived(XMPPArchievement archievement) {
                lastArchievement = archievement;
                notifyMessage(460);
            }

            @Override
            public void triggerFBSearch() {
            }

        });


        /**
         * This is the receiver for actions directly related to gameplay
         */

        MessageManager.getInstance().setConnhandler(new ISchnopsnConnectionHandler() {
            // Each game event is forwarded unchanged to notifyGameMessage with its own code. The
            // handlers for card, tausch, chat, zudreh and pause also reset aiRemain to -1.
            @Override
            public void deckReceived(JSONObject deckObject) {
                notifyGameMessage(10, deckObject);
            }

            @Override
            public void cardReceived(JSONObject playcardObject) {
                aiRemain = -1;
                notifyGameMessage(20, playcardObject);
            }

            @Override
            public void tauschReceived(JSONObject tauschObject) {
                aiRemain = -1;
                notifyGameMessage(30, tauschObject);
            }

            @Override
            public void wonReceived(JSONObject wonObject) {
                notifyGameMessage(70, wonObject);
            }

            @Override
            public void dealReceived(JSONObject dealObject) {
                notifyGameMessage(50, dealObject);
            }

            @Override
            public void bummerlReceived(JSONObject bummerlObject) {
                notifyGameMessage(60, bummerlObject);
            }

            @Override
            public void gameWonReceived(JSONObject gameWonObject) {
                notifyGameMessage(40, gameWonObject);
            }

            // Game receivers get the raw chat first, then the message is mirrored into the local
            // game conversation. A fresh conversation replaces the old one when none exists or its
            // user id differs from yourUser's, so a new opponent starts with an empty chat. The
            // message is marked as addressed to the own user, which the rule in
            // singleConversationList reads as sent by the partner. It gets the local time, and 40
            // follows with lastConversationGotten set to the partner.
            @Override
            public void chatReceived(JSONObject chatObject) {

                notifyGameMessage(80, chatObject);

                aiRemain = -1;

                if (gameConversation == null || gameConversation.getUser().getId() != yourUser.getId()) {
                    SchnopsnLog.v("NEW GAME CONVERSATION CREATED");
                    gameConversation = new UserConversation();
                    gameConversation.setUser(yourUser);
                    gameConversation.setMessages(new LinkedList<UserConversationMessage>());
                }

                UserConversationMessage newMessage = new UserConversationMessage();
                newMessage.setText(chatObject.getString("message"));
                newMessage.setForUser(myUser.getId());
                newMessage.setTimestamp(System.currentTimeMillis());
                // Math.random is below 1, so the product is a non-negative long used as a local
                // id.
                newMessage.setId((long) (Math.random() * Long.MAX_VALUE));
                newMessage.setFriendrequest(0L);

                gameConversation.getMessages().add(newMessage);

                if (gameConversation.getUser() != null) {
                    lastConversationGotten = gameConversation.getUser().getId();
                }

                notifyMessage(40);
            }

            @Override
            public void zudrehReceived() {
                aiRemain = -1;
                SchnopsnLog.v("zudrehReceived");
                notifyGameMessage(100, null);
            }

            // The notification itself is posted, so its receiver runnables and queue entry are
            // only posted once this runnable runs, after anything already waiting on the
            // application thread.
            @Override
            public void bummerlStateReceived(final JSONObject bummerlStateObject) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        notifyGameMessage(190, bummerlStateObject);
                    }
                });

            }

            @Override
            public void aiTakeover(JSONObject payload) {
                notifyGameMessage(130, payload);
            }


            @Override
            public void pauseReceived(JSONObject pauseObject) {
                aiRemain = -1;
                notifyGameMessage(90, pauseObject);
            }


            @Override
            public void friendrequestReceived(JSONObject friendObject) {
                notifyGameMessage(140, friendObject);
            }

            @Override
            public void pauseReceivedSuccess(JSONObject pauseObject) {
                notifyGameMessage(110, pauseObject);

            }

            @Override
            public void wakeUp() {
                notifyGameMessage(170, null);
            }

            // The flag selects 160 when true and 150 when false; no payload is passed.
            @Override
            public void opponentChatDuringBummerlReceived(boolean bhas) {
                if (bhas) {
                    notifyGameMessage(160, null);
                } else {
                    notifyGameMessage(150, null);
                }
            }

            @Override
            public void doubleStakeReceived(JSONObject payload) {
                SchnopsnLog.i("ewiuhrwiuhe " + payload.toString());
                notifyGameMessage(120, payload);
            }
        });
    }

    /**
     * Creates the instance on the first call. If the constructor throws, the exception is
     * swallowed and null is returned, so callers can receive null.
     */
    public static MessageReceiver getInstance() {
        try {
            if (theinstance == null) {
                theinstance = new MessageReceiver();
            }
            return theinstance;
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * Sends 700 through the usual receiver path; nothing is stored.
     */
    public void triggerNativeLogoff() {
        notifyMessage(700);
    }

    /**
     * dispose only empties the three receiver registries. The next getInstance call builds a fresh
     * object, which registers new handlers with MessageManager and starts with empty state.
     */
    public static void clearInstance() {
        SchnopsnLog.v("Clear MessageReceiver Instance");
        if (theinstance != null) {
            theinstance.dispose();
        }
        theinstance = null;
    }


    private String gameCode;
    private String lastErrorSource;

    /**
     * Written by team() and season() when the server reports errorCode; reset at the start of
     * team().
     */
    String lastTeamError;
    String lastSeasonError;
    Team currentTeam;


    private String statusMatchType;

    /**
     * Keyed by ranking type and filled by rankingList. clearUser replaces these maps instead of
     * clearing them, so a map taken from a getter earlier keeps its old contents.
     */
    Map<String, LinkedList<XMPPRanking>> rankingLists = new HashMap<String, LinkedList<XMPPRanking>>();
    Map<String, LinkedList<XMPPRanking>> friendRankingLists = new HashMap<String, LinkedList<XMPPRanking>>();
    Map<String, XMPPRanking> myRankingList = new HashMap<String, XMPPRanking>();

    Map<String, Long> myRanks = new HashMap<String, Long>();
    Map<String, Long> myScores = new HashMap<String, Long>();

    List<XMPPChatMessage> lastChatHistory;
    private XMPPBummerlResult lastBummerlResult;
    List<XMPPCreditHistoryEntry> myCreditHistory;
    int yourStake;
    XMPPUser yourUser;
    /**
     * Total across conversations: set by conversationList and lowered in singleConversationList.
     */
    int unreadMessages = 0;

    /**
     * Starts at 100 and only changes through setSettingsDataBonus.
     */
    int settingsDataBonus = 100;

    private String mailStatus;
    private String passwordStatus;
    private Long lastUploadedImage;

    XMPPArchievement lastArchievement;

    private String logonText;

    XMPPOffer lastOffer;

    private List<Team> searchingTeams;

    private String consentTitle;
    private String consentText;
    private String consentLink;
    private String consentLinkText;

    private XMPPTournament currentTournament;

    /**
     * Created lazily on the first matching payload and set to null by clearUser, so the getters
     * can return null.
     */
    private HashMap<Long, XMPPTournamentDetail> tournamentDetailHashMap;
    private HashMap<Long, XMPPTournamentRank> tournamentRankHashMap;
    private HashMap<Long, XMPPTournamentGame> tournamentGameHashMap;

    /**
     * Parsed teams by id; parseTeam uses the cached copy to carry over history and chat when an
     * update arrives without them.
     */
    Map<Long, Team> teams = new HashMap<Long, Team>();
    Map<Long, TeamSeason> seasons = new HashMap<Long, TeamSeason>();
    private Map<Long, TeamGames> teamGames = new HashMap<Long, TeamGames>();

    /**
     * Null until conversationList runs; singleConversationList appends empty conversations to it.
     */
    List<UserConversation> conversations;
    /**
     * The chat with the current game opponent, kept apart from conversations; getConversation
     * returns it when the game flag is set.
     */
    UserConversation gameConversation;
    Long lastConversationGotten;
    Long inboxUserToRefresh;

    HouseAd lastHouseAd;

    private String infoURL;
    private String infoURLTag;

    Long runningBummerl;

    SchnopsnError lastError;
    private String lastCreditChangeReason;
    private Long lastCreditChange;
    private Long lastEloChange;
    private String lastTournamentError;
    XMPPUser myUser;
    XMPPUser lastFriendRequestUser;
    private Long mailUID;
    private XMPPUser mailCheckUser;
    private XMPPUser facebookCheckUser;
    private boolean facebookCheckUserExists;
    private String facebookCheckUserLocalid;
    UserConversationMessage autoOpenMessage;
    String matchFailReason;
    String matchMessage;

    /**
     * -1 until receivedMatchStatus sets it.
     */
    private int expectedWait = -1;
    private int tournStatus = 0;


    /**
     * Id lists only; the XMPPUser objects live in userdat and are looked up by these ids.
     */
    List<Long> onlineUsers;
    List<Long> friendlist;
    List<Long> friendids;
    List<Long> ignorelist;
    List<Long> offlineUsers;
    Long currentProfileInfoUser;

    Long currentGameTournament;
    Long currentGameStake;
    String currentGameCardback;

    TeamSeason currentSeason;

    Long dataCredits;

    Long uniqueLogonBonus;

    private Long lastCreatedTournamentId;
    private String lastCreatedTournamentCode;
    /**
     * Every user seen, by id. updateUserDat writes the entries, carrying status 3 and detailed
     * data across updates.
     */
    Map<Long, XMPPUser> userdat = new HashMap<Long, XMPPUser>();
    /**
     * Locked on itself when iterated or written, except in getTournamentById.
     */
    Map<Long, XMPPTournament> tournaments = new HashMap<Long, XMPPTournament>();

    /**
     * Incremented on each XMPPloginConfirmed.
     */
    int confirmLogonCount = 0;

    /**
     * Reset to -1 by several game handlers; otherwise only changed through setAiRemain.
     */
    private double aiRemain = -1f;
    private long aiShowtime = 0;

    public HouseAd getLastHouseAd() {
        return lastHouseAd;
    }

    public void setLastHouseAd(HouseAd lastHouseAd) {
        this.lastHouseAd = lastHouseAd;
    }

    public Map<String, LinkedList<XMPPRanking>> getRankingLists() {
        return rankingLists;
    }


    public Map<String, Long> getMyRanks() {
        return myRanks;
    }

    public void setMyRanks(Map<String, Long> myRanks) {
        this.myRanks = myRanks;
    }

    public List<XMPPCreditHistoryEntry> getMyCreditHistory() {
        return myCreditHistory;
    }

    public void setMyCreditHistory(List<XMPPCreditHistoryEntry> myCreditHistory) {
        this.myCreditHistory = myCreditHistory;
    }

    public List<XMPPChatMessage> getLastChatHistory() {
        return lastChatHistory;
    }

    public void setLastChatHistory(List<XMPPChatMessage> lastChatHistory) {
        this.lastChatHistory = lastChatHistory;
    }


    public XMPPBummerlResult getLastBummerlResult() {
        return lastBummerlResult;
    }

    public void setLastBummerlResult(XMPPBummerlResult lastBummerlResult) {
        this.lastBummerlResult = lastBummerlResult;
    }

    public XMPPUser getYourUser() {
        return yourUser;
    }

    public void setYourUser(XMPPUser yourUser) {
        this.yourUser = yourUser;
    }

    public int getYourStake() {
        return yourStake;
    }

    public void setYourStake(int yourStake) {
        this.yourStake = yourStake;
    }

    /**
     * Each int is preceded by a space, e.g. 10 and 30 give " 10 30"; a null array gives an empty
     * string.
     */
    public static String intArrayToString(int[] ia) {
        String s = "";
        if (ia != null) {
            for (int i : ia) {
                s += " " + i;
            }
        }
        return s;
    }

    /**
     * Adds the receiver under each code from getReactions, creating the list on first use and
     * skipping codes where it is already listed. Registering the same receiver twice therefore
     * still leaves one entry per code.
     */
    public void addActionReceiver(final IMessageActionReceiver receiver) {
        synchronized (actionReceivers) {
            SchnopsnLog.v("ADDING RECEIVER " + receiver.getReceiverName() + " for " + intArrayToString(receiver.getReactions()));

            for (Integer id : receiver.getReactions()) {
                List<IMessageActionReceiver> receivers = actionReceivers.get(id);
                if (receivers == null) {
                    receivers = new ArrayList<IMessageActionReceiver>();
                }
                if (!receivers.contains(receiver)) {
                    receivers.add(receiver);
                }
                actionReceivers.put(id, receivers);
            }
        }
    }

    /**
     * Removes the receiver from the codes it reports now. Lists left empty stay in the map, and
     * notifyMessage treats them like no receivers. Codes the receiver reported at registration but
     * no longer reports keep their entries.
     */
    public void removeActionReceiver(final IMessageActionReceiver receiver) {
        synchronized (actionReceivers) {

            for (Integer id : receiver.getReactions()) {
                List<IMessageActionReceiver> receivers = actionReceivers.get(id);
                if (receivers != null) {
                    receivers.remove(receiver);
                }
            }
        }
    }

    /**
     * Adds a tournament built from the rank entry only when its id is unknown; an existing
     * tournament is never overwritten.
     */
    public void addTournamentByRank(XMPPTournamentUserRank tourrank) {
        XMPPTournament missingTournament = getTournamentById(tourrank.getTournamentID());
        if (missingTournament == null) {
            missingTournament = new XMPPTournament(tourrank);
            synchronized (tournaments) {
                tournaments.put(missingTournament.getId(), missingTournament);
            }
        }
    }

    /**
     * Each registry is cleared under its own lock.
     */
    public void clearActionReceivers() {

        synchronized (actionReceivers) {
            SchnopsnLog.i("clear action receivers");
            actionReceivers.clear();
        }

        synchronized (gameActionReceivers) {
            gameActionReceivers.clear();
        }

        synchronized (tournamentActionReceivers) {
            tournamentActionReceivers.clear();
        }


    }

    /**
     * A receiver added twice is still called once per message.
     */
    public void addTournamentActionReceiver(ITournamentActionReceiver receiver) {
        synchronized (tournamentActionReceivers) {
            if (!tournamentActionReceivers.contains(receiver)) {

                tournamentActionReceivers.add(receiver);
            }
        }
    }

    /**
     * A receiver added twice is still called once per action.
     */
    public void addGameActionReceiver(IGameActionReceiver receiver) {
        synchronized (gameActionReceivers) {
            if (!gameActionReceivers.contains(receiver)) {
                gameActionReceivers.add(receiver);
            }
        }
    }

    /**
     * Under the lock it tallies registered receivers for the log line and copies the list for this
     * code, so receivers can join or leave while delivery is pending. Outside the lock each
     * receiver gets its own runnable on the application thread; an exception in one is logged and
     * does not affect the others. A code with no receivers, or an empty list, only produces a log
     * line.
     */
    public void notifyMessage(final int action) {

        List<IMessageActionReceiver> receiverCopy = null;
        synchronized (actionReceivers) {
            String debug = "";
            int n = 0;

            for (int i : actionReceivers.keySet()) {
                List<IMessageActionReceiver> slist = actionReceivers.get(i);
                if (slist != null && slist.size() > 0) {
                    debug += "-" + i + ":" + slist.size();
                    n += slist.size();
                }
            }
            // The log text starts with the total, e.g. 3-10:2-30:1 for two receivers on code 10
            // and one on 30.
            debug = "" + n + debug;

            List<IMessageActionReceiver> list = actionReceivers.get(action);
            if (list != null) {
                SchnopsnLog.v("actionReceivers receivers " + list.size() + " for messagetype " + action + " STATS " + debug);
                if (list.size() > 0) {
                    receiverCopy = new ArrayList<IMessageActionReceiver>(list);
                }
            } else {
                SchnopsnLog.v("No action receivers for messagetype " + action + " STATS " + debug);
            }
        }

        if (receiverCopy != null) {

            String debug = "";
            // Counts receivers by name for the summary log, e.g. two receivers with the same name
            // show as that name followed by 2.
            Map<String, Long> stats = new HashMap<String, Long>();
            for (final IMessageActionReceiver r : receiverCopy) {
                Long count = stats.get(r.getReceiverName());
                if (count == null) {
                    count = 0l;
                }
                count++;
                stats.put(r.getReceiverName(), count);


                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            SchnopsnLog.v("Action received: " + r.getReceiverName() + " msg " + action);
                            r.actionReceived(action);
                        } catch (Exception e) {
                            SchnopsnLog.v("Excecption at Action Receive " + action + " - " + SchnopsnUtils.stackTraceToString(e));
                        }
                    }
                });
            }

            for (String name : stats.keySet()) {
                debug += " " + name + " - " + stats.get(name);
            }

            SchnopsnLog.v("Notified: " + debug);
        }
    }

    /**
     * Copies the receivers under the lock, posts one runnable per receiver, then one more that
     * appends the action to gameActionQueue. Posted runnables run in order, so every receiver
     * handles the action before it appears in the queue. The payload is null for events without
     * data.
     */
    public void notifyGameMessage(final int action, final JSONObject payload) {
        SchnopsnLog.v("notifyGameMessage with payload " + payload);
        List<IGameActionReceiver> list;
        synchronized (gameActionReceivers) {


            SchnopsnLog.v("num receivers " + gameActionReceivers.size());
            list = new ArrayList<IGameActionReceiver>(gameActionReceivers);
        }

        for (final IGameActionReceiver r : list) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    SchnopsnLog.v("RECEIVER: notifyGameMessage with payload " + payload);
                    r.actionReceived(action, payload);
                }
            });

        }

        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                GameAction ga = new GameAction();
                ga.setActionType(action);
                ga.setPayload(payload);

                SchnopsnLog.i("add to queue " + ga.getActionType() + ", size is " + gameActionQueue.size());
                gameActionQueue.add(ga);
            }
        });


    }

    /**
     * Same copy-then-post pattern as notifyGameMessage, passing the tournament id; nothing is
     * queued.
     */
    public void notifyTournamentMessage(final int action, final long id) {

        List<ITournamentActionReceiver> list;
        synchronized (tournamentActionReceivers) {
            list = new ArrayList<ITournamentActionReceiver>(tournamentActionReceivers);
        }

        for (final ITournamentActionReceiver r : list) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    r.tournamentActionReceived(action, id);
                }
            });
        }
    }


    public XMPPUser getUserInfo(Long id) {
        return userdat.get(id);
    }

    public XMPPUser getMyUser() {
        return myUser;
    }

    public void setMyUser(XMPPUser myUser) {
        this.myUser = myUser;
    }


    public List<Long> getOnlineUsers() {
        return onlineUsers;
    }

    public List<Long> getFriendlist() {
        return friendlist;
    }

    public List<Long> getIgnorelist() {
        return ignorelist;
    }

    public List<Long> getOfflineUsers() {
        return offlineUsers;
    }

    /**
     * Returns null, not an empty list, before usersOnline has run, and skips ids missing from
     * userdat. Users with a lower credits stake come first. Equal positive stakes, or two users
     * both on the match list, sort by lowercased name in reverse. Otherwise a user on the match
     * list goes after one who isn't, and the rest also sort by reverse name. For example, anna and
     * bert with stake 0 and neither listed come out bert, anna.
     */
    public List<XMPPUser> getOnlineXMPPUsers() {
        if (onlineUsers == null) {
            return null;
        }

        List<XMPPUser> newUser = new ArrayList<XMPPUser>();
        // The lock is the onlineUsers list object itself; usersOnline replaces that list rather
        // than changing it.
        synchronized (onlineUsers) {
            for (Long id : onlineUsers) {
                XMPPUser fnewUser = userdat.get(id);
                if (fnewUser != null) {
                    newUser.add(fnewUser);
                }
            }

            Collections.sort(newUser, new Comparator<XMPPUser>() {
                @Override
                public int compare(XMPPUser user1, XMPPUser user2) {
                    if (user1.getCreditsStake() > user2.getCreditsStake()) {
                        return 1;
                    }
                    if (user2.getCreditsStake() > user1.getCreditsStake()) {
                        return -1;
                    }

                    if ((user1.getCreditsStake() == user2.getCreditsStake() && user1.getCreditsStake() > 0) || (user1.isOnMatchList() && user2.isOnMatchList())) {
                        return user2.getName().toLowerCase().compareTo(user1.getName().toLowerCase());
                    }

                    if (user1.isOnMatchList()) {
                        return 1;
                    }
                    if (user2.isOnMatchList()) {
                        return -1;
                    }
                    return user2.getName().toLowerCase().compareTo(user1.getName().toLowerCase());
                }
            });

            return newUser;
        }
    }

    /**
     * Returns an empty list before any friend list has arrived. Unknown ids are skipped, and the
     * result is ordered by XMPPUser.StatusComparator.
     */
    public List<XMPPUser> getFriendsXMPPUsers() {
        List<XMPPUser> newUser = new ArrayList<XMPPUser>();

        if (friendlist != null) {
            for (Long id : friendlist) {
                XMPPUser fnewUser = userdat.get(id);
                if (fnewUser != null) {
                    newUser.add(fnewUser);
                }
            }
        }

        Collections.sort(newUser, new XMPPUser.StatusComparator());

        return newUser;
    }

    /**
     * Like getFriendsXMPPUsers, but unsorted, keeping the order of the ignore list.
     */
    public List<XMPPUser> getIgnoreXMPPUsers() {
        List<XMPPUser> newUser = new ArrayList<XMPPUser>();
        if (ignorelist != null) {
            for (Long id : ignorelist) {
                XMPPUser fnewUser = userdat.get(id);
                if (fnewUser != null) {
                    newUser.add(fnewUser);
                }
            }
        }
        return newUser;
    }

    public String getMatchFailReason() {
        return matchFailReason;
    }


    public Map<Long, XMPPUser> getUserdat() {
        return userdat;
    }

    public void setUserdat(Map<Long, XMPPUser> userdat) {
        this.userdat = userdat;
    }

    /**
     * Copies the values under the lock. It drops mode 5 tournaments when blocktoughness is set and
     * any tournament not marked playable, then orders by XMPPTournament.sortOrder of the mode,
     * lowest first. Entries from addTournamentByRank appear only once something marks them
     * playable, such as tournamentsList.
     */
    public List<XMPPTournament> getTournaments(boolean blocktoughness) {
        List<XMPPTournament> newUser = new ArrayList<XMPPTournament>();
        synchronized (tournaments) {
            ArrayList<XMPPTournament> taos = new ArrayList<XMPPTournament>(tournaments.values());
            for (XMPPTournament t : taos) {
                if (t.getMode() == 5 && blocktoughness) {
                    continue;
                }
                if (!t.isPlayable()) {
                    continue;
                }
                newUser.add(t);
            }

            Collections.sort(newUser, new Comparator<XMPPTournament>() {
                @Override
                public int compare(final XMPPTournament t1, XMPPTournament t2) {
                    return XMPPTournament.sortOrder(t1.getMode()) - XMPPTournament.sortOrder(t2.getMode());
                }
            });
            return newUser;
        }
    }

    public XMPPTournament getTournamentById(long id) {
        return tournaments.get(id);
    }

    /**
     * Returns the first tournament with that round in HashMap iteration order, so with several
     * matches which one comes back is unspecified.
     */
    public XMPPTournament getTournamentByRound(long round) {
        synchronized (tournaments) {
            for (XMPPTournament t : tournaments.values()) {
                if (round == t.getRound()) {
                    return t;
                }
            }
        }

        return null;
    }

    public String getLastUserMessageURL() {
        return lastUserMessageURL;
    }

    public void setLastUserMessageURL(String lastUserMessageURL) {
        this.lastUserMessageURL = lastUserMessageURL;
    }

    public XMPPUser getLastFriendRequestUser() {
        return lastFriendRequestUser;
    }

    public void setLastFriendRequestUser(XMPPUser lastFriendRequestUser) {
        this.lastFriendRequestUser = lastFriendRequestUser;
    }

    public Long getLastCreatedTournamentId() {
        return lastCreatedTournamentId;
    }

    public void setLastCreatedTournamentId(Long lastCreatedTournamentId) {
        this.lastCreatedTournamentId = lastCreatedTournamentId;
    }

    public String getLastCreatedTournamentCode() {
        return lastCreatedTournamentCode;
    }

    public void setLastCreatedTournamentCode(String lastCreatedTournamentCode) {
        this.lastCreatedTournamentCode = lastCreatedTournamentCode;
    }

    public Long getLastEloChange() {
        return lastEloChange;
    }

    public void setLastEloChange(Long lastEloChange) {
        this.lastEloChange = lastEloChange;
    }

    public Long getLastTournament() {
        return lastTournament;
    }

    public void setLastTournament(Long lastTournament) {
        this.lastTournament = lastTournament;
    }

    private Long lastTournament;
    private String lastUserMessageURL;

    /**
     * Merges a fresh user object into userdat. A cached status of 3 is copied onto the new object,
     * so it survives updates. Full details, meaning userDetails with a registration date, replace
     * the old ones; anything less keeps the cached userDetails. The new object then replaces the
     * cached one, and 80 goes out when it is the user currently shown in the profile.
     */
    public void updateUserDat(XMPPUser user) {

        boolean fullinfo = (user.getUserDetails() != null);
        if (fullinfo) {
            fullinfo = (user.getUserDetails().getDateRegisteredSince() != null);
        }

        XMPPUser olduserdet = userdat.get(user.getId());

        if (olduserdet != null) {
            if (olduserdet.getStatus() == 3) {
                user.setStatus(3);
            }
        }


        user.setLastUpdate(new Date());
        if (olduserdet != null) {
            if (!fullinfo) {
                if (olduserdet.getUserDetails() != null) {
                    user.setUserDetails(olduserdet.getUserDetails());
                }
            }
        }

        userdat.put(user.getId(), user);

        if (currentProfileInfoUser != null && currentProfileInfoUser == user.getId()) {
            SchnopsnLog.v("Sending extra refresh for " + user.getId());
            notifyMessage(80);
        }

    }


    public XMPPTournament getCurrentTournament() {
        return currentTournament;
    }

    public void setCurrentTournament(XMPPTournament currentTournament) {
        this.currentTournament = currentTournament;
    }


    /**
     * Maps users to ids in list order, keeping duplicates. With updateDatabase set, each user is
     * first merged into userdat.
     */
    private List<Long> idlist(List<XMPPUser> userlist, boolean updateDatabase) {
        List<Long> iblist = new ArrayList<Long>();
        for (XMPPUser u : userlist) {
            if (updateDatabase) {
                updateUserDat(u);
            }
            iblist.add(u.getId());
        }
        return iblist;
    }

    public void clearGameActionQueue() {
        gameActionQueue.clear();
    }

    /**
     * Drops everything before the last action with code 10, then pops that entry too. For example,
     * 20, 10, 30 becomes 10, 30 after the trim and 30 after the pop. With no 10 queued, the trim
     * clears the queue and nothing is left to pop.
     */
    public void trimGameActionAndNewDeck() {
        trimGameActionQueue(false, 10);
        //remove deck itself
        if (!gameActionQueue.isEmpty()) {
            gameActionQueue.pop();
        }
    }

    /**
     * Keeps the last 10 action and everything after it, plus any older 180 entries.
     */
    public void trimGameActionQueue() {
        trimGameActionQueue(true, 10);
    }

    /**
     * Works like trimGameActionAndNewDeck but cuts at the last 190 action, which is then removed
     * as well.
     */
    public void trimGameActionQueueAndBState() {
        trimGameActionQueue(false, 190);
        //remove bummerl state itself
        if (!gameActionQueue.isEmpty()) {
            gameActionQueue.pop();
        }
    }

    /**
     * Finds the last entry whose code equals upToMessage and removes everything before it, sparing
     * 180 entries when acceptBummerl is set. With no such entry, acceptBummerl false clears the
     * queue, while true keeps only 180 and 60 entries. Example with 10 and true: 20, 10, 180, 10,
     * 30 becomes 180, 10, 30.
     */
    public void trimGameActionQueue(boolean acceptBummerl, int upToMessage) {
        SchnopsnLog.i("trim game action queue " + gameActionQueue.size());

        LinkedList<GameAction> toRemove = new LinkedList<GameAction>();
        int lastDeckIndex = -1;

        // Scans the whole queue, so the last match wins, not the first.
        for (int i = 0; i < gameActionQueue.size(); i++) {
            if (gameActionQueue.get(i).getActionType() == upToMessage) {
                lastDeckIndex = i;
            }
        }

        SchnopsnLog.i("untilIndex = " + lastDeckIndex + ", until actino = " + upToMessage);

        if (lastDeckIndex == -1) {
            if (!acceptBummerl) {
                SchnopsnLog.i("clear all");
                gameActionQueue.clear();
            } else {
                SchnopsnLog.i("clear all accept bummerl result");
                for (GameAction gar : gameActionQueue) {
                    if (gar.getActionType() != 180 && gar.getActionType() != 60) {
                        toRemove.add(gar);
                    }
                }
            }

        } else {
            for (int j = 0; j < lastDeckIndex; j++) {


                SchnopsnLog.i(" in queu =  " + gameActionQueue.get(j).getActionType());

                if (acceptBummerl) {
                    if (gameActionQueue.get(j).getActionType() != 180) {
                        toRemove.add(gameActionQueue.get(j));
                    }
                } else {
                    toRemove.add(gameActionQueue.get(j));
                }
            }
        }

        // Removal waits until the scan is done, so the indexes stay valid while entries are
        // collected.
        for (GameAction gax : toRemove) {
            SchnopsnLog.i("trim " + gax.getActionType());
            gameActionQueue.remove(gax);
        }

    }

    public Long getCurrentGameStake() {
        return currentGameStake;
    }

    public String getCurrentGameCardback() {
        return currentGameCardback;
    }

    public Long getCurrentGameTournament() {
        return currentGameTournament;
    }

    public String getMailStatus() {
        return mailStatus;
    }

    public Long getMailUID() {
        return mailUID;
    }

    public String getPasswordStatus() {
        return passwordStatus;
    }

    public Long getLastUploadedImage() {
        return lastUploadedImage;
    }

    public void setLastUploadedImage(Long lastUploadedImage) {
        this.lastUploadedImage = lastUploadedImage;
    }

    public HashMap<Long, XMPPTournamentRank> getTournamentRankHashMap() {
        return tournamentRankHashMap;
    }

    public HashMap<Long, XMPPTournamentGame> getTournamentGameHashMap() {
        return tournamentGameHashMap;
    }

    public HashMap<Long, XMPPTournamentDetail> getTournamentDetailHashMap() {
        return tournamentDetailHashMap;
    }

    public XMPPOffer getLastOffer() {
        return lastOffer;
    }

    public void setLastOffer(XMPPOffer lastOffer) {
        this.lastOffer = lastOffer;
    }

    public List<UserConversation> getConversations() {
        return conversations;
    }

    /**
     * With the game flag set, the game conversation is returned whatever the user. Otherwise the
     * first conversation whose user id matches is returned, or null when none matches or no list
     * has arrived yet.
     */
    public UserConversation getConversation(Long user, boolean gameconversation) {

        if (gameconversation) {
            return gameConversation;
        }

        if (conversations == null) {
            return null;
        }

        for (UserConversation us : conversations) {
            if (us.getUser() != null) {
                if (us.getUser().getId() == user) {
                    return us;
                }
            }
        }
        return null;
    }

    public void clearGameChat() {
        gameConversation = null;
    }

    public Long getLastConversationGotten() {
        return lastConversationGotten;
    }

    public void setLastConversationGotten(Long lastConversationGotten) {
        this.lastConversationGotten = lastConversationGotten;
    }

    public Long getInboxUserToRefresh() {
        return inboxUserToRefresh;
    }

    public void setInboxUserToRefresh(Long inboxUserToRefresh) {
        this.inboxUserToRefresh = inboxUserToRefresh;
    }

    public int getUnreadMessages() {
        return unreadMessages;
    }

    public void setUnreadMessages(int unreadMessages) {
        this.unreadMessages = unreadMessages;
    }

    /**
     * Counts friends whose status is 1, 2, 4 or 5; any other status is not counted.
     */
    public int countOnlineFriends() {
        List<XMPPUser> flist = getFriendsXMPPUsers();
        int online = 0;
        for (XMPPUser xm : flist) {
            if (xm.getStatus() == 1 || xm.getStatus() == 2 || xm.getStatus() == 5 || xm.getStatus() == 4) {
                online++;
            }
        }
        return online;
    }

    /**
     * Looks up the previous copy by the id inside the team section, then builds a new Team from
     * the whole payload. For history, chat and credit history separately, it keeps the old list
     * when the old one had entries and the new one arrived empty, copying it into a new ArrayList.
     * The new team then replaces the cache entry and is returned.
     */
    public Team parseTeam(JSONObject jsonObject) {
        Team oldTeam = null;

        JSONObject teamSection = jsonObject.getJSONObject("team");
        if (teamSection != null) {
            long ntid = teamSection.getLong("id");
            oldTeam = teams.get(ntid);
        }

        Team newTeam = new Team(jsonObject);

        if (oldTeam != null) {

            SchnopsnLog.v("Chat size is " + newTeam.getChat().size());
            SchnopsnLog.v("History size is " + newTeam.getHistory().size());
            SchnopsnLog.v("Credithistory size is " + newTeam.getCredithistory().size());


            if (oldTeam.getHistory().size() > 0 && newTeam.getHistory().size() == 0) {

                SchnopsnLog.v("Preserved a History of " + oldTeam.getHistory().size() + " for team " + oldTeam.getId());
                List<TeamHistory> hislist = new ArrayList<TeamHistory>();
                hislist.addAll(oldTeam.getHistory());
                newTeam.setHistory(hislist);
            }

            if (oldTeam.getChat().size() > 0 && newTeam.getChat().size() == 0) {

                SchnopsnLog.v("Preserved a Chat of " + oldTeam.getChat().size() + " for team " + oldTeam.getId());
                List<TeamChat> chatlist = new ArrayList<TeamChat>();
                chatlist.addAll(oldTeam.getChat());
                newTeam.setChat(chatlist);
            }

            if (oldTeam.getCredithistory().size() > 0 && newTeam.getCredithistory().size() == 0) {

                SchnopsnLog.v("Preserved a Credithistory of " + oldTeam.getCredithistory().size() + " for team " + oldTeam.getId());
                List<TeamCreditHistory> hislist = new ArrayList<TeamCreditHistory>();
                hislist.addAll(oldTeam.getCredithistory());
                newTeam.setCredithistory(hislist);
            }

        }

        teams.put(newTeam.getId(), newTeam);

        return newTeam;
    }

    public Long getLastCreditChange() {
        return lastCreditChange;
    }

    public SchnopsnError getLastError() {
        return lastError;
    }

    public void setLastError(SchnopsnError lastError) {
        this.lastError = lastError;
    }

    /**
     * Removes the conversation with that user from the list.
     */
    public void deleteConversation(long id) {
        UserConversation c = getConversation(id, false);
        conversations.remove(c);
    }

    /**
     * Adds the id and marks the user as a friend, then sends 50 as friendsList does; the user
     * object itself is not put into userdat here.
     */
    public void addToFriendsList(XMPPUser user) {
        if (friendlist == null) {
            friendlist = new ArrayList<Long>();
        }
        friendlist.add(user.getId());
        user.setFriend(1);
        notifyMessage(50);
    }


    /**
     * Before any friend list has arrived this does nothing, not even notify.
     */
    public void removeFromFriendsList(XMPPUser user) {
        if (friendlist != null) {
            friendlist.remove(user.getId());
            user.setFriend(0);
            notifyMessage(50);
        }
    }

    public boolean isFacebookCheckUserExists() {
        return facebookCheckUserExists;
    }

    public String getFacebookCheckUserLocalid() {
        return facebookCheckUserLocalid;
    }

    public XMPPUser getFacebookCheckUser() {
        return facebookCheckUser;
    }

    public XMPPUser getMailCheckUser() {
        return mailCheckUser;
    }

    public LinkedList<GameAction> getGameActionQueue() {
        return gameActionQueue;
    }

    public Long getRunningBummerl() {
        return runningBummerl;
    }

    public void setRunningBummerl(Long runningBummerl) {
        this.runningBummerl = runningBummerl;
    }

    public String getInfoURL() {
        return infoURL;
    }

    public void setInfoURL(String infoURL) {
        this.infoURL = infoURL;
    }

    public String getConsentTitle() {
        return consentTitle;
    }

    public void setConsentTitle(String consentTitle) {
        this.consentTitle = consentTitle;
    }

    public String getConsentText() {
        return consentText;
    }

    public void setConsentText(String consentText) {
        this.consentText = consentText;
    }

    public String getConsentLink() {
        return consentLink;
    }

    public void setConsentLink(String consentLink) {
        this.consentLink = consentLink;
    }

    public String getConsentLinkText() {
        return consentLinkText;
    }

    public void setConsentLinkText(String consentLinkText) {
        this.consentLinkText = consentLinkText;
    }

    public Long getCurrentProfileInfoUser() {
        return currentProfileInfoUser;
    }

    public void setCurrentProfileInfoUser(Long currentProfileInfoUser) {
        this.currentProfileInfoUser = currentProfileInfoUser;
    }

    public String getInfoURLTag() {
        return infoURLTag;
    }

    public void setInfoURLTag(String infoURLTag) {
        this.infoURLTag = infoURLTag;
    }

    public UserConversationMessage getAutoOpenMessage() {
        return autoOpenMessage;
    }

    public XMPPArchievement getLastArchievement() {
        return lastArchievement;
    }

    public void setLastArchievement(XMPPArchievement lastArchievement) {
        this.lastArchievement = lastArchievement;
    }

    public String getLastCreditChangeReason() {
        return lastCreditChangeReason;
    }

    public void setLastCreditChangeReason(String lastCreditChangeReason) {
        this.lastCreditChangeReason = lastCreditChangeReason;
    }

    public Long getUniqueLogonBonus() {
        return uniqueLogonBonus;
    }

    public void setUniqueLogonBonus(Long uniqueLogonBonus) {
        this.uniqueLogonBonus = uniqueLogonBonus;
    }

    public boolean isAfterLogonDone() {
        return afterLogonDone;
    }

    public void setAfterLogonDone(boolean afterLogonDone) {
        this.afterLogonDone = afterLogonDone;
    }

    public int getExpectedWait() {
        return expectedWait;
    }

    public void setExpectedWait(int expectedWait) {
        this.expectedWait = expectedWait;
    }

    /**
     * Merges a rank result into tournamentRankHashMap, creating the map and the entry as needed
     * and otherwise updating the existing entry in place. With myrank set and the tournament
     * known, its rank and played count are copied onto the tournament and 90 is sent. Tournament
     * receivers get 30 for this id in every case.
     */
    public void tournamentRankGotten(long id, XMPPResult myrank, List<XMPPResult> rankings, List<XMPPResult> friends) {


        if (tournamentRankHashMap == null) {
            tournamentRankHashMap = new HashMap<Long, XMPPTournamentRank>();
        }
        XMPPTournamentRank trank = tournamentRankHashMap.get(id);
        if (trank == null) {
            trank = new XMPPTournamentRank();
        }

        trank.setId(id);
        trank.setMyRank(myrank);
        trank.setResult(rankings);
        trank.setFriends(friends);
        if (friends != null) {
            SchnopsnLog.v("Friends found in tournament " + id + " - " + friends.size());
        }
        tournamentRankHashMap.put(id, trank);

        if (myrank != null) {
            XMPPTournament ntour = getTournamentById(id);
            if (ntour != null) {
                ntour.setRank(myrank.getRank());
                ntour.setPlayedBummerl(myrank.getBummerlsPlayed());
                notifyMessage(90);
            }
        }


        notifyTournamentMessage(30, id);

    }

    /**
     * Only empties the receiver registries; cached data and the game action queue stay.
     */
    public void dispose() {
        actionReceivers.clear();
        gameActionReceivers.clear();
        tournamentActionReceivers.clear();
    }

    /**
     * Optional; receivedImpersonate forwards to it only when set.
     */
    private DebugListener debugListener;

    public int getSettingsDataBonus() {
        return settingsDataBonus;
    }

    public void setSettingsDataBonus(int settingsDataBonus) {
        this.settingsDataBonus = settingsDataBonus;
    }

    public Long getDataCredits() {
        return dataCredits;
    }

    public void setDataCredits(Long dataCredits) {
        this.dataCredits = dataCredits;
    }


    public double getAiRemain() {
        return aiRemain;
    }

    public void setAiRemain(double aiRemain) {
        this.aiRemain = aiRemain;
    }

    public long getAiShowtime() {
        return aiShowtime;
    }

    public void setAiShowtime(long aiShowtime) {
        this.aiShowtime = aiShowtime;
    }

    public int getTournStatus() {
        return tournStatus;
    }

    public void setTournStatus(int tournStatus) {
        this.tournStatus = tournStatus;
    }

    public List<Long> getFriendids() {
        return friendids;
    }

    public void setFriendids(List<Long> friendids) {
        this.friendids = friendids;
    }

    public Map<String, LinkedList<XMPPRanking>> getFriendRankingLists() {
        return friendRankingLists;
    }

    public void setFriendRankingLists(Map<String, LinkedList<XMPPRanking>> friendRankingLists) {
        this.friendRankingLists = friendRankingLists;
    }

    public Map<String, XMPPRanking> getMyRankingList() {
        return myRankingList;
    }

    public void setMyRankingList(Map<String, XMPPRanking> myRankingList) {
        this.myRankingList = myRankingList;
    }

    public DebugListener getDebugListener() {
        return debugListener;
    }

    public void setDebugListener(DebugListener debugListener) {
        this.debugListener = debugListener;
    }

    public String getLastTournamentError() {
        return lastTournamentError;
    }

    public void setLastTournamentError(String lastTournamentError) {
        this.lastTournamentError = lastTournamentError;
    }

    public Team getCurrentTeam() {
        return currentTeam;
    }

    public void setCurrentTeam(Team currentTeam) {
        this.currentTeam = currentTeam;
    }

    public String getLastTeamError() {
        return lastTeamError;
    }

    public void setLastTeamError(String lastTeamError) {
        this.lastTeamError = lastTeamError;
    }

    public String getLastSeasonError() {
        return lastSeasonError;
    }

    public void setLastSeasonError(String lastSeasonError) {
        this.lastSeasonError = lastSeasonError;
    }

    public TeamSeason getCurrentSeason() {
        return currentSeason;
    }

    public void setCurrentSeason(TeamSeason currentSeason) {
        this.currentSeason = currentSeason;
    }

    public String getLogonText() {
        return logonText;
    }

    public void setLogonText(String logonText) {
        this.logonText = logonText;
    }

    public Map<Long, Team> getTeams() {
        return teams;
    }

    public void setTeams(Map<Long, Team> teams) {
        this.teams = teams;
    }

    public String getLastErrorSource() {
        return lastErrorSource;
    }

    public void setLastErrorSource(String lastErrorSource) {
        this.lastErrorSource = lastErrorSource;
    }

    public String getGameCode() {
        return gameCode;
    }

    public void setGameCode(String gameCode) {
        this.gameCode = gameCode;
    }

    public String getStatusMatchType() {
        return statusMatchType;
    }

    public void setStatusMatchType(String statusMatchType) {
        this.statusMatchType = statusMatchType;
    }

    public Map<Long, TeamGames> getTeamGames() {
        return teamGames;
    }

    public void setTeamGames(Map<Long, TeamGames> teamGames) {
        this.teamGames = teamGames;
    }


    /**
     * Resets the state tied to the logged-in user's session: lists become null and maps are
     * replaced with new empty ones. userdat, tournaments, myUser, the game action queue and the
     * registered receivers are left as they are.
     */
    public void clearUser() {

        currentProfileInfoUser = null;

        onlineUsers = null;
        friendlist = null;
        ignorelist = null;
        offlineUsers = null;
        friendids = null;

        rankingLists = new HashMap<String, LinkedList<XMPPRanking>>();
        friendRankingLists = new HashMap<String, LinkedList<XMPPRanking>>();
        myRankingList = new HashMap<String, XMPPRanking>();

        myRanks = new HashMap<String, Long>();
        myScores = new HashMap<String, Long>();

        myCreditHistory = null;
        lastChatHistory = null;
        conversations = null;
        gameConversation = null;
        lastConversationGotten = null;
        unreadMessages = 0;
        inboxUserToRefresh = null;

        yourUser = null;

        runningBummerl = null;
        currentGameStake = null;
        currentGameCardback = null;
        currentGameTournament = null;

        currentTeam = null;
        currentSeason = null;
        lastTeamError = null;
        lastSeasonError = null;

        lastFriendRequestUser = null;

        lastOffer = null;

        lastArchievement = null;

        autoOpenMessage = null;
        lastError = null;

        lastHouseAd = null;

        lastBummerlResult = null;

        mailStatus = null;
        passwordStatus = null;
        lastUploadedImage = null;

        tournamentRankHashMap = null;
        tournamentGameHashMap = null;
        tournamentDetailHashMap = null;

        currentTournament = null;

        teamGames = new HashMap<Long, TeamGames>();
        currentTeam = null;
        currentSeason = null;
        seasons = new HashMap<Long, TeamSeason>();
        teams = new HashMap<Long, Team>();

    }

    public int getConfirmLogonCount() {
        return confirmLogonCount;
    }

    public void setConfirmLogonCount(int confirmLogonCount) {
        this.confirmLogonCount = confirmLogonCount;
    }

    public TeamSeason getSeasonById(Long id) {
        return seasons.get(id);
    }

    public String getMatchMessage() {
        return matchMessage;
    }

    public void setMatchMessage(String matchMessage) {
        this.matchMessage = matchMessage;
    }

    public List<Team> getSearchingTeams() {
        return searchingTeams;
    }

    public void setSearchingTeams(List<Team> searchingTeams) {
        this.searchingTeams = searchingTeams;
    }
}
