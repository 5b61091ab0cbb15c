/*
 * Keeps the client's one channel to the game server. Outgoing requests are built as JSON, queued
 * and posted over HTTP. Replies and Pusher push events feed one inbound queue, ordered by
 * sequence, which a single parser thread dispatches to the registered receivers and handlers.
 * Startup runs as a chain: quickLogon finds the server and an account, its parsed reply sends the
 * woohoo general request, that reply calls connectServer and connectPusher, and the Success for
 * ConfirmLogon sets loggedOn and starts the poll timer. Game requests pass through retryQueue and
 * pendingQueue so a failed post is retried, while general requests use their own endpoint, thread
 * and parser. State such as lastSequence, gameGoingOn and bParseBummerlState is shared between the
 * executors, the timer and the Pusher callback.
 */
package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.badlogic.gdx.utils.async.AsyncTask;
import com.galmemex.schnopsn.communication.data.AdConsentStatus;
import com.galmemex.schnopsn.communication.data.EmojiInventory;
import com.galmemex.schnopsn.communication.data.FacebookUser;
import com.galmemex.schnopsn.communication.data.HouseAd;
import com.galmemex.schnopsn.communication.data.Team;
import com.galmemex.schnopsn.communication.data.TeamLeague;
import com.galmemex.schnopsn.communication.data.UserConversation;
import com.galmemex.schnopsn.communication.data.UserConversationMessage;
import com.galmemex.schnopsn.communication.data.XMPPArchievement;
import com.galmemex.schnopsn.communication.data.XMPPBummerlResult;
import com.galmemex.schnopsn.communication.data.XMPPChatMessage;
import com.galmemex.schnopsn.communication.data.XMPPCreditHistoryEntry;
import com.galmemex.schnopsn.communication.data.XMPPOffer;
import com.galmemex.schnopsn.communication.data.XMPPRanking;
import com.galmemex.schnopsn.communication.data.XMPPTournament;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.communication.http.HttpMessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.Globals;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.galmemex.schnopsn.utility.TranslationManager;
import com.galmemex.schnopsn.utility.data.Country;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.text.StringEscapeUtils;

/**
 * Used as a lazily created singleton through getInstance, since the constructor is private.
 * clearInstance disposes the current object, so the next getInstance builds a fresh one with empty
 * queues and reset sequences.
 */
public class MessageManager {
    /**
     * Compared with the mode field of a passwordchange reply; any other mode counts as failure.
     */
    private static final String MODE_SUCCESS = "success";

    private static MessageManager theinstance=null;

    private final String mpServerTest="http://commtest.example";

    /**
     * Inbound messages waiting to be parsed. parseMessage and MessagePacket unpacking append to
     * it, and doParseMessage takes the head after sortQueue has reordered it. Writers synchronize
     * on the list itself.
     */
    private final ArrayList<JSONObject> messageQueue =new ArrayList<JSONObject>();
    /**
     * Outgoing bodies held back while outLocked is set, which happens after a switchCard or
     * CloseDeck is sent. lockOut(false) sends them again through sendMessage in the order they
     * were held.
     */
    private final ArrayList<String> outQueue =new ArrayList<String>();

    /**
     * Receives the in-game events such as deck, cards, round winner and chat; most game message
     * types are passed on only when it is set.
     */
    private ISchnopsnConnectionHandler connhandler;
    private IAPResultReceiver iapReceiver;

    private XMPPUser myUser;
    private boolean disposed;

    /**
     * Non-forced outgoing bodies in send order. Its head is what doSendMessage posts next, and a
     * body leaves only when sendMessageSuccess removes it, so a body whose post failed stays at
     * the head for the retry timer. Identical text is added once.
     */
    private final ArrayList<String> retryQueue =new ArrayList<String>();
    /**
     * Stays false; it is reported to the server in every httpMessage payload and shown in the send
     * debug line.
     */
    private final boolean pubnubConnected=false;
    /**
     * Main receiver of parsed results. Most handlers call it without a null check, so it has to be
     * set before logon replies arrive.
     */
    IMessageReceiver recv;
    /**
     * Bodies already handed to a send executor. doSendMessage skips a retryQueue head that is in
     * here, so the same body is not posted twice at once; success and failure both remove it
     * again.
     */
    final List<String> pendingQueue =new ArrayList<String>();
    /**
     * While true, sendMessage parks non-forced bodies in outQueue. lockReason holds the responseTo
     * value (SwitchCard or CloseDeck) of the Success that releases the lock.
     */
    private boolean outLocked;
    private String lockReason;
    /**
     * Time each ranking list was last delivered, keyed by list name; sendRankingListRequest skips
     * non-direct requests for a list delivered less than 60 s ago.
     */
    Map<String, Date> rankingListUpdates = new HashMap<String, Date>();
    private Timer.Task pollTask;
    /**
     * Ids of conversation messages that were already auto-opened, so communicateAutoOpens opens
     * each id at most once for the life of this object.
     */
    List<Long> autoOpenedMessages = new ArrayList<Long>();

    /**
     * Poll timings in milliseconds. 10000 is the timer default; 1300 is the start value of the
     * fast-poll gap and also the minimum spacing sendPollMessage keeps between two polls.
     */
    private static final int DEFAULT_POLL_INTERVAL = 10000;
    private static final int FAST_POLL_INTERVAL = 1300;

    /**
     * Replaced by the pollInterval from the ConfirmLogon reply when that is at least 1000;
     * startPolling turns it into whole seconds.
     */
    private int pollInterval = DEFAULT_POLL_INTERVAL;
    /**
     * Sequence of the last message executed by doParseMessage; -1 means no order is known yet, so
     * the next message is accepted whatever its number. confirmLogon resets it, and a
     * long-standing gap resets it too.
     */
    private long lastSequence=-1;
    /**
     * The lastSequence that was current when confirmLogon started; sent with ConfirmLogon and
     * LogOff.
     */
    private long lastSequenceBeforeConfirm=-1;
    /**
     * Copied from lastSequence before each httpMessage when that is positive, and sent as
     * clientSequence so the server sees how far the client has parsed.
     */
    private long clientSequence=-1;
    /**
     * Running counter shown as the send number in SEND, RCV and failure log lines.
     */
    private int httpSendSeq=0;
    /**
     * fastPollInterval is 0 while it is our turn; fastPoll starts it at 1300 and adds 400 after
     * each check that passes. lastFastPoll is reset by each sent poll and by most incoming game
     * moves, so the gap is measured from then.
     */
    private int fastPollInterval =0;
    private long lastFastPoll=0;
    /**
     * Base URL for all requests. It starts from the schnopsn.server system property or a default,
     * and doquickLogon replaces it with the url from the configuration file or a fallback ending
     * in a slash.
     */
    private String mpServer = System.getProperty("schnopsn.server", "https://server.example");
    /**
     * Time of the first failure of the current failure streak, null while sends succeed;
     * getFailSince measures from it to decide when to report a send error.
     */
    private Date failTimestamp=null;

    /**
     * Each executor runs its own kind of work. The one-thread ones run tasks in submission order,
     * which keeps retryQueue posts and inbound parsing strictly sequential; immediateSendHandler
     * uses five threads so forced posts such as polls do not wait for each other. doDispose nulls
     * them and checkHandler recreates one on demand.
     */
    private AsyncExecutor sendHandler= new AsyncExecutor(1);
    private AsyncExecutor immediateSendHandler= new AsyncExecutor(5);
    private AsyncExecutor generalSendHandler= new AsyncExecutor(1);
    private AsyncExecutor parseHandler= new AsyncExecutor(1);
    private AsyncExecutor generalParseHandler= new AsyncExecutor(1);
    private AsyncExecutor pubnubHandler= new AsyncExecutor(1);
    private AsyncExecutor pusherHandler= new AsyncExecutor(1);

    /**
     * Retry timers scheduled by sendMessageFailed that have not run yet; capped at 2 so a long
     * failure streak does not pile up timers.
     */
    private int failRetryTasks =0;

    /**
     * Set when the client has asked for or accepted a match. An incoming non-challenge Match OK is
     * answered automatically only while this is true.
     */
    private boolean ready4game =false;
    /**
     * Set by the Success for ConfirmLogon and cleared by confirmLogon, clearUserData and a deluser
     * LogonInfo; it gates message filtering by toUID and Pusher reconnects.
     */
    private boolean loggedOn =false;
    /**
     * Opponent from the last NewDeck; a revanche Match from this user is accepted even while
     * gameGoingOn is set.
     */
    private XMPPUser challengeUser;
    /**
     * True from a NewDeck until BummerlResult, giveUp, logOff or a new logon. While set, list,
     * ranking, search, IAPResult and most Match messages are ignored, and doconnectServer does not
     * log on again.
     */
    private boolean gameGoingOn=false;
    /**
     * Time the last Pusher connect was started. checkPusherConnection waits 20 s from it before
     * starting another, and setPusherStatus clears it.
     */
    private Date pusherConnecting=null;
    /**
     * Set once recv.sendError has been raised, so the error is not raised again; the next
     * successful send calls connectionErrorResolved and clears it. It also doubles the retry delay
     * to 4 s.
     */
    private boolean connectionErrorShowing=false;

    public boolean isReady4game() {
        return ready4game;
    }

    /**
     * Every change is logged so the match flow can be followed in the client log.
     */
    private void setReady4game(boolean value) {
        if (value)
            SchnopsnLog.v("ready4game:YES");
        else
            SchnopsnLog.v("ready4game:NO");

        ready4game =value;
    }

    /**
     * Pusher client and its channel for this device's rid; null until doConnectPusher runs and
     * again after disconnectPusher.
     */
    private Pusher pusher;
    private boolean pusherConnected =false;
    Channel pusherchannel;
    /**
     * Acts on the CONNECTED and DISCONNECTED states only; other states such as CONNECTING leave
     * pusherConnected as it was. Errors are logged and do not change the flag.
     */
    private final ConnectionEventListener pusherListener = new ConnectionEventListener() {
        @Override
        public void onConnectionStateChange(ConnectionStateChange change) {
            SchnopsnLog.v("Pusher State changed to " + change.getCurrentState() + " from " + change.getPreviousState());

            if (change.getCurrentState() == ConnectionState.CONNECTED)
                setPusherStatus(true);
            if (change.getCurrentState() == ConnectionState.DISCONNECTED)
                setPusherStatus(false);

        }

        @Override
        public void onError(String message, String code, Exception e) {
            SchnopsnLog.v("There was a problem connecting to Pusher !"+message + " - "+code);
        }
    };
    /**
     * Set once the configuration file was fetched in doquickLogon, at the same moment the log
     * server is set; trySendLog waits for it.
     */
    private boolean beenOnline=false;

    public boolean isBeenOnline() {
        return beenOnline;
    }

    /**
     * Account id from the QuickLogonSuccess reply. 0 means quick logon has not completed, which
     * makes checkQuickLogonDone start one.
     */
    private Long myUserID =0l;
    /**
     * Last game state reported by the game screen through the setters below; enhanceWithMyHand and
     * enhanceDeckSequence attach it to polls, moves and state requests.
     */
    private int opponentScore;
    private int opponentBummerlScore;
    private int myBummerlScore;
    private JSONArray myHand;
    private boolean myTurn;
    private int myScore;
    /**
     * Last random, private, new, tournament or team match request. A Match CANCEL from the server
     * resends it; answering, challenging, cancelling or a NewDeck clears it.
     */
    private JSONObject lastMatchSent;
    /**
     * receiver gets general-message results and image upload results; facebookReceiver is optional
     * and is checked before each use.
     */
    private GeneralMessageReceiver receiver;
    private GeneralMessageFacebookReceiver facebookReceiver;
    /**
     * Gate for applying a Bummerlstate reply. sendBummerlState sets it, and every move sent or
     * received afterwards clears it, so a state snapshot older than a move is not applied.
     */
    private boolean bParseBummerlState=true;
    /**
     * Counts deals; incremented on each NewDeck and attached to moves, polls, fold and showHand so
     * the server can tell which deal they belong to.
     */
    private long deckSequence=0;

    public void setDeckSequence(long deckSequence) {
        this.deckSequence = deckSequence;
    }

    public void setOpponentScore(int opponentScore) {
        this.opponentScore = opponentScore;
    }

    public void setOpponentBummerlScore(int opponentBummerlScore) {
        this.opponentBummerlScore = opponentBummerlScore;
    }

    public void setMyBummerlScore(int myBummerlScore) {
        this.myBummerlScore = myBummerlScore;
    }

    public void setMyScore(int myScore) {
        this.myScore = myScore;
    }

    /**
     * Clearing pusherConnecting on each status change lets checkPusherConnection start a new
     * connect at once instead of waiting out the 20 s guard.
     */
    private void setPusherStatus(boolean pusherConnected) {
        this.pusherConnected = pusherConnected;
        pusherConnecting=null;
    }

    public void setRecv(IMessageReceiver recv) {
        this.recv = recv;
    }

    /**
     * Counts parse passes that stopped at a sequence gap. Every third pass sends a SEQUENCEPOLL,
     * and at 10 the gap is accepted by resetting lastSequence; executing a positive sequence
     * resets it to 0.
     */
    private long sequenceRetry=0;
    /**
     * Time of the last poll sent or finished; sendPollMessage skips a new poll within 1300 ms of
     * it unless a split is expected.
     */
    private Long lastPoll =new Date().getTime();

    private int pollcount=0;

    /**
     * Sent through the queued game path. A null list omits the invites key rather than sending an
     * empty array, and any exception is logged and dropped.
     */
    public void sendFirebaseInvites(List<String> invites, String type, boolean showSharedText) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("type","firebaseInvite");
            jo.put("source",type);
            jo.put("bonus",showSharedText);

            if (invites!=null) {
                JSONArray inv = new JSONArray();
                for(String s : invites)
                    inv.put(s);
                jo.put("invites",inv);
            }
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Returns null when the constructor throws, so callers such as trySendLog check the result.
     */
    public static MessageManager getInstance() {
        try {
            if (theinstance==null) {
                theinstance = new MessageManager();
            }
        } catch (Exception e) {
            return null;
        }
        return theinstance;
    }

    /**
     * Disposing before dropping the reference closes its executors and the Pusher connection; a
     * late parseMessage or doSendMessage on the old object is then refused by its disposed flag.
     */
    public static void clearInstance()
    {
        SchnopsnLog.v("Clear Message Manager Instance");
        if (theinstance!=null)
            theinstance.dispose();
        theinstance=null;
    }

    /**
     * A log is sent only once a rid exists and the configuration server answered, because that
     * answer is what sets the log server address.
     */
    public static void trySendLog()
    {
        if (getInstance()!=null && LogServerManager.getInstance()!=null && SchnopsnSettingsData.getInstance().getRid()!=null && getInstance().isBeenOnline())
            LogServerManager.getInstance().sendLog(false);
    }


    /**
     * Time the turn passed to the opponent through setMyTurn(false), null while it is our turn. A
     * wakeup or a given-up sequence gap asks for the Bummerl state only when this is more than 5 s
     * old.
     */
    private Date bummerlStateReady=null;

    private MessageManager()
    {
        SchnopsnLog.v("CREATING MESSAGE MANAGER");

        disposed=false;
    }

    /**
     * Case-insensitive match on the type field. A body that is not a JSON object makes the
     * JSONObject constructor throw.
     */
    public static boolean isPoll(String body)
    {
        JSONObject jo = new JSONObject(body);
        String type = jo.optString("type");
        if (type!=null && type.equalsIgnoreCase("poll"))
            return true;
        else
            return false;
    }

    public String getMpServer() {
        return mpServer;
    }

    /**
     * Called repeatedly while waiting for the opponent; it polls only when the time since
     * lastFastPoll exceeds a gap that grows by 400 ms per check. Example: the first call sets 1300
     * ms; a call 1400 ms later polls and raises the gap to 1700 ms whether or not sendPollMessage
     * actually sent. reconnection is passed on as the poll's pause value.
     */
    public void fastPoll(boolean reconnection)
    {
        // On our turn no fast polling is needed, and the gap starts again at 1300 ms next time.
        if (isMyTurn())
        {
            fastPollInterval =0;
        }
        else
        {
            if (fastPollInterval ==0)
            {
                fastPollInterval = FAST_POLL_INTERVAL;
                lastFastPoll =new Date().getTime();
            }

            // Elapsed ms since the last fast poll or game move; this local shadows the lastPoll
            // field.
            long lastPoll = new Date().getTime() - lastFastPoll;
            if (lastPoll > fastPollInterval)
            {
                SchnopsnLog.i("Fast Polling " + lastPoll + " fast poll interval " + fastPollInterval);
                sendPollMessage("FASTPOLL",reconnection);
                fastPollInterval +=400;
            }

        }
    }

    /**
     * Prefers the id from quick logon, then the stored server user id, and returns 0 when neither
     * is known. Message filtering and the user lists compare against this.
     */
    public Long getCommUserId() {
        if(myUserID >0)
            return myUserID;
        else {
            if (SchnopsnSettingsData.getInstance().getServerUserID()!=null)
                return SchnopsnSettingsData.getInstance().getServerUserID();
            return 0L;
        }
    }

    /**
     * Unsubscribes the channel named by the current rid before disconnecting, and drops the client
     * so doConnectPusher builds a new one next time.
     */
    public void disconnectPusher()
    {
        if (pusher!=null) {
            SchnopsnLog.v("Disconnecting Pusher");
            pusher.unsubscribe(SchnopsnSettingsData.getInstance().getRid());
            pusher.disconnect();
        }

        pusher=null;
    }

    /**
     * Drops the logged-on identity so the next quick logon and ConfirmLogon start from nothing;
     * MessageReceiver clears its copy of the user too.
     */
    public void clearUserData()
    {
        loggedOn =false;
        SchnopsnLog.v("Clearing User Data");
        MessageReceiver.getInstance().clearUser();

        // The Pusher channel is named after the rid of the old user, so the connection is closed
        // along with the identity.
        disconnectPusher();
        pusherchannel=null;
        pusher=null;
        myUser=null;
        myUserID =0l;

    }

    /**
     * With userChange the old identity goes first, so checkQuickLogonDone sees no user id and runs
     * a new quick logon. Without it an existing quick logon is reused and only ConfirmLogon is
     * sent again, and only when the callback reports success.
     */
    public void relogin(boolean userChange)
    {
        if (userChange)
        {
            SchnopsnLog.v("Relogin With User Change, set loggedOn to False");
            clearUserData();
        }

        checkQuickLogonDone(new IQuickLogonCallback() {
            @Override
            public void quickLogonResult(boolean success) {
                if (success)
                    confirmLogon();
            }
        });
    }


    /**
     * Runs doconnectServer on the pubnubHandler thread; checkHandler recreates the executor if
     * dispose had cleared it.
     */
    private void connectServer()
    {
            AsyncTask<Void> task = new AsyncTask<Void>() {
                @Override
                public Void call() {
                    doconnectServer();
                    return null;
                }
            };
        pubnubHandler=checkHandler(pubnubHandler, "pubnubHandler"+"connectPubnub");
        pubnubHandler.submit(task);


    }

    /**
     * Stamps pusherConnecting before submitting, so checkPusherConnection does not start a second
     * connect within 20 s while this one is still queued.
     */
    private void connectPusher()
    {
        pusherConnecting=new Date();
        AsyncTask<Void> task = new AsyncTask<Void>() {
            @Override
            public Void call() {
                doConnectPusher();
                return null;
            }
        };
        pusherHandler=checkHandler(pusherHandler, "pusherHandler"+"connectPusher");
        pusherHandler.submit(task);
    }

    /**
     * Reuses an existing Pusher client, subscribes to the channel named by the rid, binds the
     * schnopsn event and then connects. A subscribe failure on a client that is already connected
     * marks the status connected; any other failure marks it disconnected so a later
     * checkPusherConnection retries.
     */
    private void doConnectPusher()
    {
        try {
            if (pusher==null) {
                PusherOptions options = new PusherOptions();
                options.setCluster("eu");
                // With the schnopsn.server property set, its host replaces the eu cluster host, so
                // a local server can push too.
                if (System.getProperty("schnopsn.server") != null)
                    options.setHost(java.net.URI.create(System.getProperty("schnopsn.server")).getHost());
                pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
            }

            if (pusher.getConnection()!=null)
                SchnopsnLog.v("Pusher Connection State is "+pusher.getConnection().getState());

            try {
                // The rid comes from the QuickLogonSuccess reply; without it there is no channel
                // to subscribe to.
                if (SchnopsnSettingsData.getInstance().getRid() != null) {
                    pusherchannel = pusher.subscribe(SchnopsnSettingsData.getInstance().getRid());
                    SchnopsnLog.v("Subscribed Pusher to " + SchnopsnSettingsData.getInstance().getRid());
                } else {
                    SchnopsnLog.v("NO RID FOUND TO SUBSCRIBE!");
                }
            } catch (Exception e) {
                SchnopsnLog.e("Exception at pusher subscribe to "+SchnopsnSettingsData.getInstance().getRid()+": " + SchnopsnUtils.stackTraceToString(e));
                if (pusher!=null && pusher.getConnection()!=null &&  pusher.getConnection().getState()==ConnectionState.CONNECTED)
                    setPusherStatus(true);

            }

            try {
                // If no channel was obtained, this throws; the exception is logged and connect
                // still runs below.
                pusherchannel.bind("schnopsn", pusherSubscriptionListener);
            } catch (Exception e) {
                SchnopsnLog.e("Exception at pusher bind: " + SchnopsnUtils.stackTraceToString(e));
            }



            // ConnectionState.ALL lets pusherListener see every state change, of which it acts on
            // two.
            pusher.connect(pusherListener, ConnectionState.ALL);
        } catch (Exception e) {
            setPusherStatus(false);
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
            SchnopsnLog.iStrange("PUSHER EXCEPTION");
        }

    }

    /**
     * Pusher delivers the body as an escaped JSON string. It is unescaped, and then the first and
     * last characters, the enclosing quotes, are cut off. Example: "{\"type\":\"Chat\"}" becomes
     * {"type":"Chat"}.
     */
    private final SubscriptionEventListener pusherSubscriptionListener = new com.pusher.client.channel.SubscriptionEventListener() {
        @Override
        public void onEvent(PusherEvent event)
        {
            String body = StringEscapeUtils.unescapeJson(event.getData());

            body = body.substring(1,body.length()-1);

            SchnopsnLog.v("Pusher received:"+body);
            // From here a pushed message joins the same queue as HTTP replies, so its sequence
            // decides when it is parsed and a copy that also came by HTTP is dropped as stale.
            parseMessage(body);
        }
    };

    /**
     * Skips the logon while a game is running, because confirmLogon resets the sequence, queues
     * and game flags.
     */
    private void doconnectServer()
    {
        if (!gameGoingOn) {
            SchnopsnLog.v("doconnectServer, Server User ID is " + SchnopsnSettingsData.getInstance().getServerUserID());
            confirmLogon();
        }

    }

    /**
     * Reads a reply whose fields are one-element arrays (type, username, userid, rid and so on),
     * unlike the Error reply with a plain string type. On QuickLogonSuccess it stores name, id,
     * countdown, rid and coupon flag, reports the user, then either starts a native-id check or
     * continues with the woohoo request or a name prompt. Any exception, such as a missing field,
     * is logged and ends the parse.
     */
    private void doParseQuickLogon(String body)
    {
        try {
            JSONObject jo = new JSONObject(body);

            // Stays None when type is missing or not a plain string, after which the array form is
            // read below.
            String type = "None";
            try {
                type = jo.getString("type");
            } catch (Exception e) {
            }
            SchnopsnLog.v(type);
            if (type.equals("Error")) {
                recv.errorReceieved(jo.getString("responseTo"), jo.getInt("code"), jo.getString("message"));
            } else {
                type = jo.getJSONArray("type").getString(0);
                SchnopsnLog.v(type);
            }

            if (type.equals("QuickLogonSuccess")) {
                String username = jo.getJSONArray("username").getString(0);
                SchnopsnLog.v("Quick Logon Username is " + username);
                SchnopsnSettingsData.getInstance().setPlayername(username);
                // Setting myUserID here is what makes checkQuickLogonDone treat later calls as
                // already logged on.
                myUserID = jo.getJSONArray("userid").getLong(0);
                Long cdt = jo.getJSONArray("countDownTime").getLong(0);
                SchnopsnSettingsData.getInstance().setCountDownTime(cdt);
                String rid = jo.getJSONArray("xmpp_resourceIdentifier").getString(0);
                SchnopsnSettingsData.getInstance().setRid(rid);
                boolean couponEnabled = jo.getJSONArray("couponEnabled").getBoolean(0);
                SchnopsnSettingsData.getInstance().setCouponEnabled(couponEnabled);
                XMPPUser usr = null;
                JSONArray jaUserInfo = jo.optJSONArray("userInfo");
                if (jaUserInfo != null) {
                    usr = new XMPPUser(jaUserInfo.getJSONObject(0));
                    SchnopsnSettingsData.getInstance().setServerUserID(usr.getId());
                    // The stored client version wins over the version the server reports in
                    // userInfo.
                    long oldversion = SchnopsnSettingsData.getInstance().getVersionNumber();
                    if (usr.getVersion() != oldversion)
                        usr.setVersion(oldversion);
                }

                // Reported before the native check or woohoo request, so the user is known to recv
                // before logon continues.
                recv.quickLoggedOn(usr);

                final String nativeToken;
                final String os;
                boolean nativeLogon = false;
                // A native login is tried when the stored server user id is 0 but a platform token
                // exists; the receiver set here gets the general answer to the availability check.
                if (SchnopsnSettingsData.getInstance().getServerUserID() == 0 && SchnopsnSettingsData.getInstance().getNativeToken() != null) {
                    nativeLogon = true;

                    nativeToken = SchnopsnSettingsData.getInstance().getNativeToken();
                    os = SchnopsnSettingsData.getInstance().getNativeOS();
                    SchnopsnLog.v("CHECKING NATIVE LOGON AS WE HAVE A USER ON SYSTEM HERE with token " + nativeToken + " for os " + os);
                    // Called from receivedNativeUIDAvailableCheck. An account found for the token
                    // replaces the local identity through changeUser with mode 4; either way the
                    // receiver removes itself and the woohoo request carries startup on.
                    setNativeReceiver(new GeneralMessageNativeIDReceiver() {
                        @Override
                        public void receivedIDUser(XMPPUser usr, String localid, String id, int type) {
                            if (usr != null) {
                                SchnopsnLog.v("Received ID user for type " + type + " with id " + id + " and uuid " + localid);
                                if (os.equals("apple")) {
                                    SchnopsnLog.logScreen("AUTOLOGIN_APPLE");
                                    SchnopsnSettingsData.getInstance().setAppleuid(id);
                                }
                                if (os.equals("google")) {
                                    SchnopsnLog.logScreen("AUTOLOGIN_GOOGLE");
                                    SchnopsnSettingsData.getInstance().setGoogleuid(id);
                                }
                                SchnopsnLog.v("WE DO HAVE A USER WITH THIS NATIVE ID it is " + usr.getName());

                                MessageManager.this.changeUser(usr, localid, 4, false);

                            } else {
                                SchnopsnLog.v("NO NATIVE USER FOUND");
                            }
                            MessageManager.this.setNativeReceiver(null);
                            MessageManager.this.sendWoohooEnabledRequest();

                        }
                    });

                    // The token is stored as the platform uid before the check answers, so the
                    // next ConfirmLogon carries it.
                    if (SchnopsnSettingsData.getInstance().getNativeOS().equals("apple")) {
                        MessageManager.getInstance().sendAppleIDAvailableCheck(nativeToken);
                        SchnopsnSettingsData.getInstance().setAppleuid(nativeToken);
                    }
                    if (SchnopsnSettingsData.getInstance().getNativeOS().equals("google")) {
                        MessageManager.getInstance().sendGoogleIDAvailableCheck(nativeToken);
                        SchnopsnSettingsData.getInstance().setGoogleuid(nativeToken);
                    }
                }
                if (!nativeLogon) {
                    SchnopsnLog.v("NO FACEBOOK OR NATIVE USER - LOGIN NORMALLY");
                    // A player still named #PLAYER# is asked for a name (notification 710) when
                    // the config asks for it or a forward URI is waiting; in that branch no woohoo
                    // request is sent here.
                    if (SchnopsnSettingsData.getInstance().getPlayername().equals("#PLAYER#") && (SchnopsnSettingsData.getInstance().getBoolConfigValue("showInitialNameDialog") || SchnopsnSettingsData.getInstance().getForwardURI() != null)) {
                        MessageReceiver.getInstance().notifyMessage(710);
                        SchnopsnLog.v("Showing Name Box");
                        SchnopsnSettingsData.getInstance().setNewplayer(true);
                    } else {
                        sendWoohooEnabledRequest();
                    }
                }
            }
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Runs the callback at once when a user id exists. Otherwise it starts quickLogon and waits
     * for notification 270 (success) or 500 (failure), removing the listener after the first of
     * the two so the callback fires once.
     */
    public void checkQuickLogonDone(final IQuickLogonCallback cb)
    {
        if (myUserID==null || myUserID<=0)
        {
            quickLogon();
            MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                @Override
                public int[] getReactions() {
                    return new int[]{270, 500};
                }

                @Override
                public void actionReceived(int reactionID) {
                    boolean remove=false;
                    if (reactionID== 270) {
                        cb.quickLogonResult(true);
                        remove=true;
                    }
                    if (reactionID== 500) {
                        cb.quickLogonResult(false);
                        remove=true;
                    }
                    if (remove) {
                        MessageReceiver.getInstance().removeActionReceiver(this);
                    }
                }

                @Override
                public String getReceiverName() {
                    return "checkQuickLogonDone";
                }
            });
        }
        else {
            SchnopsnLog.v("QUICK LOGON ALREADY DONE for "+myUserID);
            cb.quickLogonResult(true);
        }
    }

    /**
     * Runs on sendHandler, the same single thread as queued game posts, so it is ordered with
     * them.
     */
    public void quickLogon()
    {
        AsyncTask<Void> task = new AsyncTask<Void>() {
            @Override
            public Void call() {
                doquickLogon();
                return null;
            }
        };

        sendHandler=checkHandler(sendHandler, "sendHandler"+"QuickLogon");
        sendHandler.submit(task);
    }

    /**
     * First resolves the server: the configuration file gives the url and log server, and an empty
     * answer or any failure falls back to the schnopsn.server property or a default with a
     * trailing slash. Then it posts the QuickLogon form and hands a non-null reply to
     * parseHandler, so the result is parsed on the thread that parses all inbound messages.
     */
    private void doquickLogon()
    {
        // An existing login reports OK and skips the network.
        if (loggedOn && recv!=null) {
            recv.quickLogonOK();
            return;
        }


        SchnopsnSettingsData data = SchnopsnSettingsData.getInstance();


        String logonurl = System.getProperty("schnopsn.server", "https://config.example") + "/app/" + "multiplayerServer.html";

        try {
            String response= SchnopsnUtils.httpRequest(logonurl,null);

            // beenOnline is set only when the configuration file answered, not on the fallback
            // paths.
            if (response!=null) {
                JSONObject jo = new JSONObject(response);
                mpServer = jo.getString("url");
                String logserver = jo.getString("logserver");
                LogServerManager.getInstance().setLogServer(logserver);
                beenOnline=true;
            }
            else
                mpServer=System.getProperty("schnopsn.server", "https://server.example") + "/";

        } catch (Exception e) {
            try {
                mpServer=System.getProperty("schnopsn.server", "https://server.example") + "/";
            } catch (Exception e1) {
                SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e1));
                return;
            }
        }


        try {
            // A form post identifying the device by its local reference and fingerprint, with
            // name, version, package and phone language.
            Map<String,String> params = new HashMap<String,String>();

            params.put("method", "xmpp");
            params.put("name",data.getPlayername());
            params.put("uuid",data.getLocalref());
            params.put("version",String.valueOf(data.getVersionNumber()));
            params.put("client",data.getPackageName());
            params.put("fingerprint",data.getFingerprint());
            params.put("language", SchnopsnSettingsData.getInstance().getPhoneLanguage());

            String response= SchnopsnUtils.httpRequest(mpServer + "/QuickLogon",params);

            // A null reply is reported as XMPPError and parsing is skipped.
            if (response==null && recv!=null) {
                SchnopsnLog.v("XMPPError");
                recv.XMPPError();
                return;
            }

            AsyncTask<Void> task = new AsyncTask<Void>() {
                @Override
                public Void call() {
                    doParseQuickLogon(response);
                    return null;
                }
            };
            parseHandler=checkHandler(parseHandler, "parseHandler"+"doquickLogon");
            parseHandler.submit(task);

        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }


    /**
     * Blocking call on the caller's thread, outside the queues. Returns the parsed reply, or null
     * when the server answered ERROR or OK, the reply is not JSON, or the request threw.
     */
    public JSONObject checkDesktopCode(String code) {
        JSONObject ret=null;
        String urlstr=mpServer + "/desktopCode";
        String msg="";
        try {
            httpSendSeq++;

            final JSONObject jo = new JSONObject();
            jo.put("code", code);
            Date timestamp=new Date();
            SchnopsnSettingsData sdata=SchnopsnSettingsData.getInstance();
            jo.put("vn", "VERS#"+sdata.getVersionNumber());
            jo.put("clientTimestamp",timestamp.getTime());
            jo.put("clientTimestamp",timestamp.getTime());
            if (sdata.getFingerprint()!=null)
                jo.put("clientfinger",sdata.getFingerprint());

            msg=jo.toString();
            SchnopsnLog.v("DESKTOPCODE :" + msg);
            // The reply is read on this thread; a null reply throws and ends in the catch, which
            // also yields null.
            final String reply=HttpMessageManager.doSendHttpMessage(urlstr, msg);
            SchnopsnLog.v("DESKTOPCODE RCV "+reply);
            if (reply.equals("ERROR")) {
                SchnopsnLog.v("ERROR received from http!");
            } else {
                if (!reply.equals("OK")) {
                    try {
                        ret = new JSONObject(reply);
                    } catch (Exception e) {
                        SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                        SchnopsnLog.v("Reply is not JSON Parseable!");
                    }
                }
            }
        } catch (Exception e) {
            SchnopsnLog.v("DESKTOPCODE error" + SchnopsnUtils.stackTraceToString(e)+"\nurlstr="+urlstr+" msgbody="+msg);

        }

        return ret;
    }


    /**
     * Posts one body and routes the outcome. General messages go to /generalMessage and their
     * replies to the general parser; others go to /httpMessage, /otherHttpMessage for types in
     * defaultServerRequests, or the debug variants, and then to sendMessageSuccess or
     * sendMessageFailed. Returns the raw reply, or null when an exception ended the send.
     */
    private String httpMessage(String body, boolean general)
    {
        JSONObject jo = new JSONObject(body);

        String type = jo.optString("type");

        // password changes are not written to the log
        final boolean hideBody = "passwordchange".equals(type);

        String urlstr=mpServer + "/httpMessage";
        if (SchnopsnSettingsData.getInstance().isHttpDebug())
            urlstr=mpServer + "/httpDebugMessage";
        // For general messages the debug switch picks /generalDebugMessage instead.
        if (general) {
            urlstr=mpServer + "/generalMessage";
            if (SchnopsnSettingsData.getInstance().isHttpDebug()) {
                SchnopsnLog.v("generalDebugMessage");
                urlstr = mpServer + "/generalDebugMessage";
            }
        } else {
            // The list is set from the ConfirmLogon reply; matching against the type ignores case.
            List<String> defaults=SchnopsnSettingsData.getInstance().getDefaultServerRequests();
            for(String txt:defaults) {
                if (type!=null && type.equalsIgnoreCase(txt)) {
                    SchnopsnLog.v("Request "+type+" goes to otherMessage");
                    urlstr = mpServer + "/otherHttpMessage";
                }
            }
        }

        final String reply;
        int sendSeq=0;

        try {
            // Post-increment, so the first send of this object is numbered 0.
            sendSeq = httpSendSeq++;

            // Each post names the rid from quick logon as its resource.
            jo.put("resource", SchnopsnSettingsData.getInstance().getRid());

            if (lastSequence>0)
                clientSequence = lastSequence;

            Date timestamp=new Date();
            SchnopsnSettingsData sdata=SchnopsnSettingsData.getInstance();
            jo.put("clientSequence",this.clientSequence);
            // A fresh 20-character key per attempt ties the SEND and RCV log lines together; a
            // retried body gets a new key each time.
            String ident = SchnopsnUtils.getAlphanumericKey(20);
            jo.put("messageidentifier",ident);
            jo.put("version2", true);
            // Tells the server whether pushed delivery is currently up.
            jo.put("pusherConnected",this.pusherConnected);
            jo.put("pubnubConnected",pubnubConnected);
            jo.put("vn", "VERS#"+sdata.getVersionNumber());
            jo.put("clientTimestamp",timestamp.getTime());
            if (sdata.getFingerprint()!=null)
                jo.put("clientfinger",sdata.getFingerprint());


            long start = new Date().getTime();
            SchnopsnLog.v("SEND " + type + " - "+sendSeq + " with id " +ident + " :"+(hideBody ? "[hidden]" : jo.toString()) + " logsize"+ SchnopsnLog.logSize());

            // Sending a move makes any Bummerlstate reply still in flight stale, so it is not
            // applied.
            if (type.equals("playCard") || type.equals("CloseDeck") || type.equals("switchCard"))
                bParseBummerlState =false;

            reply = HttpMessageManager.doSendHttpMessage(urlstr, jo.toString());
                long end = new Date().getTime();
                long diff = end - start;
                SchnopsnLog.v("RCV " + sendSeq + " after " + diff + " ms with id " + ident + ":" + reply);

            boolean failed=false;

            // A reply counts as failed when it is ERROR, or when it is neither OK nor parseable as
            // JSON.
            if (reply.equals("ERROR")) {
                SchnopsnLog.v("ERROR received from http!");
                failed=true;
            } else {
                if (!reply.equals("OK")) {
                    try {
                        JSONObject test=new JSONObject(reply);
                    } catch (Exception e) {
                        SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                        SchnopsnLog.v("Reply is not JSON Parseable:"+reply);
                        failed=true;
                    }
                }
            }

            // General failures are not retried; only game-path bodies go through
            // sendMessageFailed.
            if (failed) {
                if (!general)
                    sendMessageFailed(body, sendSeq);
            }
            else {
                if (general) {
                    sendMessageSuccessGeneral(reply);
                }
                else
                    sendMessageSuccess(reply,body);
            }

        } catch (Exception e) {
            SchnopsnLog.v("SEND error" + SchnopsnUtils.stackTraceToString(e)+"\nurlstr="+urlstr+" msgbody="+(hideBody ? "[hidden]" : body));
            if (!general)
                sendMessageFailed(body, sendSeq);
            return null;
        }

        return reply;
    }

    /**
     * Starts the failure clock on the first failure, frees the body from pendingQueue so a retry
     * can pick it up again, and schedules up to two retry timers that call doSendMessage(null) to
     * repost retryQueue's head. Once failures last longer than 10 s during a game or 16 s
     * otherwise, recv.sendError is raised once until a send succeeds.
     */
    private void sendMessageFailed(String body, int sendSeq)
    {
        SchnopsnLog.v("SENDMESSAGEFAILED for "+sendSeq+ " body "+body+" since:"+getFailSince() + "RETRY QUEUE size:" + retryQueue.size());
        if (failTimestamp ==null)
            failTimestamp =new Date();
        if (body!=null) {
            synchronized (pendingQueue) {
                pendingQueue.remove(body);
            }
        }

        // Milliseconds, compared with getFailSince.
        final int maxTimeout;

        if (this.gameGoingOn)
            maxTimeout= 10000;
        else
            maxTimeout= 16000;

        final float failSince =getFailSince();

        SchnopsnLog.v("FAIL SEND, fail Retry Tasks: "+ failRetryTasks);

        if (failRetryTasks < 2) {
            failRetryTasks++;
            // libGDX Timer delays are in seconds: 2 s normally, 4 s while the error dialog is
            // showing.
            int interval=2;
            if (connectionErrorShowing)
                interval=4;
            SchnopsnLog.v("Scheduling with fail since "+failSince+" and delay "+interval);
            Timer.schedule(new Timer.Task() {
                @Override
                public void run() {
                    // Each run frees one slot. If retrySend reset the count meanwhile, the value
                    // drops below 0, is clamped, and this timer does not resend, since retrySend
                    // already did.
                    failRetryTasks--;
                    SchnopsnLog.v("FAIL RETRY TASK RUNNING WITH FAIL SINCE "+failSince+" fail retry tasks is "+ failRetryTasks);
                    if (failRetryTasks<0) {
                        failRetryTasks =0;
                        SchnopsnLog.v("NOT Resending Message!");
                    } else {
                        SchnopsnLog.v("Resending Message ...");
                        doSendMessage(null);
                    }

                }
            }, interval);
        }

        // Example: first failure at 0 s during a game; a failure reported at 10.5 s exceeds 10000
        // ms and raises the error once.
        if (getFailSince() >maxTimeout) {
            if (connectionErrorShowing) {
                SchnopsnLog.v("Connection Error Dialog already Showing!");
            } else {
                SchnopsnLog.v("SEND ERROR since " + getFailSince() + " Reporting!");

                if (recv != null) {
                    connectionErrorShowing=true;
                    recv.sendError();
                }
            }
        }

    }

    /**
     * Moves parsing off the general send thread onto generalParseHandler, so general replies are
     * parsed in arrival order without holding up further general sends.
     */
    private void sendMessageSuccessGeneral(final String reply)
    {
        SchnopsnLog.v("Success with general Message: "+reply);

        final AsyncTask<Void> task = new AsyncTask<Void>() {
            @Override
            public Void call() {
                doParseGeneral(reply);
                return null;
            }
        };

        generalParseHandler=checkHandler(generalParseHandler, "generalParseHandler"+"sendMessageSuccessGeneral");
        generalParseHandler.submit(task);
    }

    /**
     * Dispatches a general reply by its type string. A reply that is not JSON or lacks an expected
     * field is logged and dropped, and a null reply is only logged.
     */
    private void doParseGeneral(String reply)
    {
        if (reply!=null) {
            try {
                JSONObject jo = new JSONObject(reply);

				// type stays None when missing, which ends in the unknown-type log below.
				String type = "None";
				try {
					type = jo.getString("type");
				} catch (Exception e) {
				}
				SchnopsnLog.v("Parsing general:"+type);
				if (type.equals("error")) {
					SchnopsnLog.v("Error in http response: " + jo);
					receiver.receivedError(jo.toString());
				}

                if (type.equals("passwordchange"))
                    receivedPasswordChange(jo);

                if (type.equals("impersonate")) {
                    receiver.receivedImpersonate(jo);
                }

                if (type.equals("userchange"))
                    receivedUserChange(jo);

                if (type.equals("facebookuidavailablecheck"))
                    receivedFacebookUIDAvailableCheck(jo);

                if (type.equals("facebookfriends") && facebookReceiver != null)
                    facebookReceiver.receivedFacebookFriendList(jo.getJSONArray("friends"));

                if (type.equals("appleuidavailablecheck"))
                    receivedNativeUIDAvailableCheck(jo, 1);

                if (type.equals("googleuidavailablecheck"))
                    receivedNativeUIDAvailableCheck(jo, 2);

                // This reply continues startup: it stores ad and remote settings from the server,
                // keeps the local reward bounds and open-ad interval when the server omits them,
                // saves preferences, and then starts logon through connectServer and the Pusher
                // connection.
                if (type.equals("woohooenabledrequest")) {

                    SchnopsnLog.logScreen("WOOHOO",jo);
                    boolean success = jo.getBoolean("success");
                    String uuid = jo.getString("uuid");
                    // The httpDebug flag chosen here decides which endpoints httpMessage uses from
                    // now on.
                    boolean httpDebug = jo.optBoolean("httpDebug", false);

                    boolean appstartads = jo.optBoolean("appstartads", false);
                    boolean rewardedInt = jo.optBoolean("rewardedInt", false);

                    String singularTeamLink=jo.optString("singularTeamLink",null);


                    SchnopsnSettingsData.getInstance().setInviteTeamLink(singularTeamLink);


                    SchnopsnSettingsData.getInstance().setAppstartads(appstartads);
                    SchnopsnSettingsData.getInstance().setRewardedInt(rewardedInt);

                    JSONArray remoteConfig = jo.optJSONArray("remoteConfig");

                    if (remoteConfig!=null) {
                        SchnopsnSettingsData.getInstance().setRemoteSettings(remoteConfig.toString());

                    }

                    int currentRewardMin= jo.optInt("adRewardMin",SchnopsnSettingsData.getInstance().getCurrentRewardMin());
                    int currentRewardMax= jo.optInt("adRewardMax",SchnopsnSettingsData.getInstance().getCurrentRewardMax());
                    long appOpenAdIntervalSeconds= jo.optLong("appOpenAdIntervalSeconds",SchnopsnSettingsData.getInstance().getAppOpenAdIntervalSeconds());


                    SchnopsnSettingsData.getInstance().setCurrentRewardMax(currentRewardMax);
                    SchnopsnSettingsData.getInstance().setCurrentRewardMin(currentRewardMin);
                    SchnopsnSettingsData.getInstance().setAppOpenAdIntervalSeconds(appOpenAdIntervalSeconds);


                    SchnopsnSettingsData.getInstance().setHttpDebug(httpDebug);

                    SchnopsnLog.v("receivedWoohooEnabledRequest: success=" + success + " uuid=" + uuid+" openadint:"+appOpenAdIntervalSeconds);

                    Long adDelay = jo.optLong("AD_DELAY_SEC");

                    // ADFREE is applied only when present; otherwise the current ad setting stays.
                    if (jo.has("ADFREE")) {
                        boolean adFree = jo.getBoolean("ADFREE");
                        SchnopsnSettingsData.getInstance().setAdEnabled(!adFree);
                        SchnopsnLog.v("AD FREE FROM SERVER, setting adEnabled to " + SchnopsnSettingsData.getInstance().isAdEnabled());
                    }

                    SchnopsnSettingsData.getInstance().setAdDelaySeconds(adDelay);


                    SchnopsnSettingsData.getInstance().savePreferences();

                    // Logon runs on pubnubHandler and the Pusher connect on pusherHandler, so the
                    // two proceed in parallel.
                    connectServer();
                    connectPusher();
                }

                if (type.equals("pushecho")) {
                    SchnopsnLog.v("gcm pushecho received response  success=" + jo.getBoolean("success"));
                }

                if (type.equals("pushchallenge")) {
                    SchnopsnLog.v("gcm pushchallenge received response  success=" + jo.getBoolean("success"));
                }



                // Answers to the tournament detail, games and ranks queries go to the general
                // receiver.
                if (type.equals("rank")) {
                    getReceiver().receivedTournamentRank(jo);
                }


                // Keep this list in step with the handlers above, or a handled type is also logged
                // as unknown.
                if (!(type.equals("rank")) && !(type.equals("woohooenabledrequest")) && !(type.equals("appleuidavailablecheck")) && !(type.equals("googleuidavailablecheck")) && !(type.equals("passwordchange")) && !(type.equals("userchange")) && !(type.equals("facebookuidavailablecheck")) && !(type.equals("facebookfriends")) && !(type.equals("pushecho")) && !(type.equals("pushchallenge")) && !(type.equals("impersonate")) && !(type.equals("error"))) {
                    SchnopsnLog.v("GeneralMessageManager: unknown type=" + type);
                }
            } catch (Exception e) {
                SchnopsnLog.e("receiving general message error: "+ SchnopsnUtils.stackTraceToString(e));
                SchnopsnLog.v("Response was:"+reply);
            }
        } else {
            SchnopsnLog.v("NULL Response at general message!");
        }
    }

    /**
     * type 1 reads appleuid and type 2 googleuid. A user and uuid are passed on only for a success
     * reply with userInfo; otherwise the receiver gets a null user. nativeReceiver has to be set,
     * as doParseQuickLogon does before sending the check.
     */
    private void receivedNativeUIDAvailableCheck(JSONObject jo, int type)
    {
        // success is a string field compared with the word success, not a boolean.
        boolean success=jo.getString("success").equals("success");

        SchnopsnLog.v("nativeIDCheck: "+jo);

        String localid=null;
        String id=null;
        XMPPUser usr=null;

        if (type==1)
            id=jo.getString("appleuid");

        if (type==2)
            id=jo.getString("googleuid");

        if (success) {
            if (jo.has("userInfo"))
            {
                localid=null;
                if (jo.has("uuid"))
                    localid=jo.getString("uuid");

                usr=new XMPPUser(jo.getJSONObject("userInfo"));
            }
        }
        nativeReceiver.receivedIDUser(usr,localid,id,type);
    }

    /**
     * success means mode equals success; nothing is reported when no receiver is set.
     */
    private void receivedPasswordChange(JSONObject jo) throws JSONException {
        String localid=jo.getString("uuid");
        String mode = jo.getString("mode");
        SchnopsnLog.v("receivedPasswordChange: localid:" + localid + " mode: "+mode);
        boolean success=mode.equals(MODE_SUCCESS);
        if (receiver!=null)
            receiver.receivedPasswordChange(localid,success);
    }

    /**
     * Goes through the general path, whose logging replaces the body of a passwordchange with
     * [hidden].
     */
    public void sendPasswordChange(String localid, String oldpass, String newpass)
    {
        try {
            final JSONObject jo = new JSONObject();

            jo.put("type", "passwordchange");
            jo.put("uuid",localid);
            jo.put("oldpassword",oldpass);
            jo.put("newpassword",newpass);
            SchnopsnLog.v("sendPasswordChange");
            sendMessageGeneral(jo.toString());
        }  catch (OutOfMemoryError e) {
            SchnopsnLog.v("out of Memory at log");
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }



	/**
	 * A good reply ends the failure streak and closes a shown error, frees the body from
	 * pendingQueue and retryQueue, and posts the next queued body, which keeps retryQueue moving
	 * one post at a time. A reply longer than 5 characters, so not a bare OK, is fed into the
	 * inbound queue.
	 */
	private void sendMessageSuccess(String reply, String body) 
	{
        failTimestamp = null;
        if (this.connectionErrorShowing)
        {
            SchnopsnLog.v("Connection Error is over! Removing Error Box");
            recv.connectionErrorResolved();
            connectionErrorShowing=false;
        }

        if (body!=null) {
            synchronized (pendingQueue) {
                pendingQueue.remove(body);
            }
        }

        // The outer size check avoids taking the lock when nothing is queued.
        if (retryQueue.size()>0) {

            if (body!=null) {
                synchronized (retryQueue) {
                    retryQueue.remove(body);
                }
            }
            if (retryQueue.size()>0) {
                SchnopsnLog.v("Messages still in queue:" + retryQueue.size() + " Sending first one");
                doSendMessage(null);
            }
        }
		
        if (reply!=null && reply.length()>5) {
            parseMessage(reply);
        }
	}

    /**
     * Manual retry: resets the streak, the retry timers and the error flag, then reposts
     * retryQueue's head.
     */
    public void retrySend()
    {
        SchnopsnLog.v("Retrying send");
        connectionErrorShowing=false;
        failTimestamp =null;
        failRetryTasks=0;
        doSendMessage(null);
    }

    /**
     * Called by doParseMessage after it has read the head, so the list holds at least that
     * message.
     */
    private void removeFirstQueue()
    {
    	synchronized (messageQueue) {
            messageQueue.remove(0);
		}
    }
    
    private void addQueue(JSONObject jo)
    {
        synchronized (messageQueue) {
            messageQueue.add(jo);
        }
    }

    /**
     * -1 when the message has no sequence; sortQueue puts those in the unsequenced group.
     */
    private long getMsgSequence(JSONObject jo)
    {
        long sequence=-1;
        try {
            sequence = jo.getLong("sequence");
        } catch (Exception e) {
            SchnopsnLog.v("Sequence could not be found!");
        }
        return sequence;
    }

    /**
     * Entry point for every inbound message: a non-null body is queued and a parse pass is
     * scheduled whenever the queue is not empty. A null body only schedules a pass over what is
     * already queued. A body that is not JSON is logged and dropped.
     */
    public void parseMessage(String body)
    {
        try {

            if (body != null) {
                // A disposed object stops accepting messages, so late replies to it do not reach
                // receivers.
                if (disposed) {
                    SchnopsnLog.v("NOT PARSING; THIS INSTANCE of MessageManager is disposed!");
                    return;
                }
                addQueue(new JSONObject(body));
                SchnopsnLog.v("Added to message queue: " + " last sequence: " + lastSequence + " queue size " + messageQueue.size() + " - " + body);
            }
            if (messageQueue.size() > 0) {
                AsyncTask<Void> task = new AsyncTask<Void>() {
                    @Override
                    public Void call() {
                        doParseMessage();
                        return null;
                    }
                };
                // All passes run on the one parseHandler thread, so two passes never run at the
                // same time.
                parseHandler=checkHandler(parseHandler, "parseHandler"+"parseMessage");

                parseHandler.submit(task);
            } else
                SchnopsnLog.v("No messages in queue to parse");
        } catch (Exception e) {
            SchnopsnLog.v("INGNORING, Cannot parse " + body + " because of " + SchnopsnUtils.stackTraceToString(e));
        }

    }

    /**
     * Orders the queue by sequence, then rebuilds it as all unsequenced messages (sequence below
     * 0) followed by the sequenced run. The run restarts, dropping what came before, when a
     * sequence jumps by more than 50 over the previous one or a message carries src
     * SEQUENCE_START_CONFIRM. Example: sequences 3, 4, 90 leave only 90, since 90 − 4 = 86 > 50.
     */
    private void sortQueue() {
        synchronized (messageQueue) {
            try {
                Collections.sort(messageQueue, new Comparator<JSONObject>() {
                    @Override
                    public int compare(JSONObject emp1, JSONObject emp2) {
                        int a1 = (int) getMsgSequence(emp1);
                        int a2 = (int) getMsgSequence(emp2);
                        return a1 - a2;
                    }
                });

                //split minus and sequenced
                List<JSONObject> minusArray = new ArrayList<JSONObject>();
                List<JSONObject> sequenceArray = new ArrayList<JSONObject>();

                long lastEntry = -1;

                for (JSONObject cand : messageQueue) {
                    long newsequence = getMsgSequence(cand);
                    if (newsequence < 0) {
                        minusArray.add(cand);
                    } else {
                        long diff=1;
                        // With no earlier entry the difference counts as 1, so the first sequenced
                        // message never resets the run.
                        if (lastEntry>0) {
                            diff = newsequence- lastEntry;
                        }

                        if (diff>50 ) {
                            SchnopsnLog.v("RESETTING: Diff greater than 50 "+lastEntry+" vs "+newsequence);
                            sequenceArray = new ArrayList<JSONObject>();
                        } else {
                            if (cand.has("src") && cand.getString("src").equals("SEQUENCE_START_CONFIRM")) {
                                SchnopsnLog.v("RESETTING: because of " + "SEQUENCE_START_CONFIRM");
                                sequenceArray = new ArrayList<JSONObject>();
                            }
                        }

                        sequenceArray.add(cand);

                        lastEntry = newsequence;
                    }
                }

                // The unsequenced messages come first, so they are parsed ahead of any ordered
                // one.
                messageQueue.clear();
                messageQueue.addAll(minusArray);
                messageQueue.addAll(sequenceArray);

                SchnopsnLog.v("MQ minuscnt:" + minusArray.size() + " seqcnt:" + sequenceArray.size());

            } catch (IllegalArgumentException e) {
                SchnopsnLog.e("Error sort in XMPPManager", e);
            }
        }
    }
    /**
     * Same as the list below with the offline-search flag false.
     */
    private ArrayList<XMPPUser> transformJSONToXMPPUser(JSONArray usrs)
    {
        return (transformJSONToXMPPUser( usrs,false));
    }

    /**
     * Builds users with the given status. Entries that are not objects or fail to parse are
     * skipped, as are bots and the current user.
     */
    private ArrayList<XMPPUser> transformJSONToXMPPUser(JSONArray usrs, int status)
    {
        ArrayList<XMPPUser> picked = new ArrayList<XMPPUser>();
        try {
            for (int i=0; i<usrs.length(); i++)
            {
                try {
                    JSONObject jo = usrs.optJSONObject(i);
                    if (jo!=null) {
                        XMPPUser usr = new XMPPUser(jo);
                        usr.setStatus(status);
                        if (usr.isHuman() && usr.getId()!=getCommUserId().longValue()) {
                            picked.add(usr);
                        }

                    }

                } catch (Exception e) {
                    SchnopsnLog.v("JSON Parse Error for user");
                }
            }
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
            e.printStackTrace();
        }



        return picked;
    }

    /**
     * Marks each user with the offline-search flag; bots, the current user and unparseable entries
     * are skipped.
     */
    private ArrayList<XMPPUser> transformJSONToXMPPUser(JSONArray usrs, boolean setOfflineInfo)
    {
        ArrayList<XMPPUser> picked = new ArrayList<XMPPUser>();
        try {
            for (int i=0; i<usrs.length(); i++)
            {
                try {
                    JSONObject jo = usrs.optJSONObject(i);
                    if (jo!=null) {
                        XMPPUser usr = new XMPPUser(jo);
                        usr.setOfflineSearch(setOfflineInfo);
                        if (usr.isHuman() && usr.getId()!=getCommUserId().longValue())
                            picked.add(usr);

                    }

                } catch (Exception e) {
                    SchnopsnLog.v("JSON Parse Error for user in transformJSONToXMPPUser");
                }
            }
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
            e.printStackTrace();
        }



        return picked;
    }

    /**
     * Handles each conversation's autoOpens list as it goes, so an auto-open can fire while the
     * list is still being built. A failing entry is logged and skipped.
     */
    private List<UserConversation> transformJSONToConversation(JSONArray jarr)
    {
        List<UserConversation> picked = new ArrayList<UserConversation>();
        try {
            for (int i=0; i<jarr.length(); i++)
            {
                try {
                    JSONObject jo = jarr.optJSONObject(i);

                    JSONArray autoOpens = jo.optJSONArray("autoOpens");
                    if (autoOpens!=null)
                        communicateAutoOpens(autoOpens);

                    picked.add(new UserConversation(jo));

                } catch (Exception e) {
                    SchnopsnLog.v("JSON Parse Error for user in transformJSONToConversation "+ SchnopsnUtils.stackTraceToString(e));
                }
            }
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
            e.printStackTrace();
        }

        return picked;
    }

    /**
     * Null entries and entries that fail to parse are skipped.
     */
    private List<UserConversationMessage> transformJSONToConversationMessages(JSONArray jarr)
    {
        List<UserConversationMessage> picked = new ArrayList<UserConversationMessage>();
        try {
            for (int i=0; i<jarr.length(); i++)
            {
                try {
                    JSONObject jo = jarr.optJSONObject(i);

                    if (jo!=null) {
                        picked.add(new UserConversationMessage(jo));
                    }



                } catch (Exception e) {
                    SchnopsnLog.v("JSON Parse Error for user in transformJSONToConversation "+ SchnopsnUtils.stackTraceToString(e));
                }
            }
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
            e.printStackTrace();
        }

        return picked;
    }

    /**
     * Non-object entries are skipped.
     */
    private ArrayList<XMPPTournament> transformJSONToXMPPTournament(JSONArray tourns)
    {
        ArrayList<XMPPTournament> picked = new ArrayList<XMPPTournament>();
        for (int i=0; i<tourns.length(); i++)
        {
            JSONObject jo = tourns.optJSONObject(i);
            if (jo!=null) {
                XMPPTournament tourn = new XMPPTournament(jo);
                picked.add(tourn);
            }
        }
        return picked;
    }

    /**
     * Both lists pass the user filter, so bots and the current user are removed; a missing array
     * gives an empty list.
     */
    private void communicateJSONFriendListAndIgnoreListAvailable(JSONArray friendsArray, JSONArray ignoreArray)
    {
        ArrayList<XMPPUser> list = new ArrayList<XMPPUser>();
        ArrayList<XMPPUser> ignorelist= new ArrayList<XMPPUser>();

        if (friendsArray!=null) {
            ArrayList<XMPPUser> temp = transformJSONToXMPPUser(friendsArray);
            list.addAll(temp);
        }

        if (ignoreArray!=null) {
            ArrayList<XMPPUser> temp = transformJSONToXMPPUser(ignoreArray);
            ignorelist.addAll(temp);
        }

        recv.friendsList(list,ignorelist);
    }


    /**
     * bonus is handed to each ranking; an entry that fails is logged and skipped.
     */
    private ArrayList<XMPPRanking> transformJSONToXMPPRanking(JSONArray rankArray,boolean bonus)
    {
        ArrayList<XMPPRanking> list = new ArrayList<XMPPRanking>();

        for (int i=0; i<rankArray.length(); i++) {
            JSONObject jo = null;
            try {
                jo = rankArray.getJSONObject(i);
                if (jo!=null) {
                    XMPPRanking temp = new XMPPRanking(jo,bonus);
                    list.add(temp);
                }
            } catch (JSONException e) {
                SchnopsnLog.v("JSON Parse Error in transformJSONToXMPPRanking");
            }

        }


        return list;
    }

    private void communicateJSONTournamentListAvailable(JSONArray tournArray)
    {
        ArrayList<XMPPTournament> list = new ArrayList<XMPPTournament>();

        if (tournArray!=null) {
            ArrayList<XMPPTournament> temp = transformJSONToXMPPTournament(tournArray);
            list.addAll(temp);
        }

        recv.tournamentsList(list);
    }

    private ArrayList<XMPPCreditHistoryEntry> transformJSONToXMPPCreditHistoryEntry(JSONArray histArray)
    {
        ArrayList<XMPPCreditHistoryEntry> list = new ArrayList<XMPPCreditHistoryEntry>();

        for (int i=0; i<histArray.length(); i++) {
            JSONObject jo;
            try {
                jo = histArray.getJSONObject(i);
                if (jo!=null) {
                    XMPPCreditHistoryEntry temp = new XMPPCreditHistoryEntry(jo);
                    list.add(temp);
                }
            } catch (JSONException e) {
                SchnopsnLog.v("JSON Parse Error in transformJSONToXMPPCreditHistoryEntry");
            }

        }
        return list;
    }

    private ArrayList<XMPPChatMessage> transformJSONToXMPPChatHistoryEntry(JSONArray histArray)
    {
        ArrayList<XMPPChatMessage> list = new ArrayList<>();

        for (int i=0; i<histArray.length(); i++) {
            JSONObject jo;
            try {
                jo = histArray.getJSONObject(i);
                if (jo!=null) {
                    XMPPChatMessage temp = new XMPPChatMessage(jo);
                    list.add(temp);
                }
            } catch (JSONException e) {
                SchnopsnLog.v("JSON Parse Error in transformJSONToXMPPChatHistoryEntry");
            }

        }
        return list;
    }

    /**
     * Records the delivery time under listName, which sendRankingListRequest uses to throttle
     * repeat requests, then hands both lists, the own rank and the own score to recv.
     */
    public void communicateJSONRankingList(JSONArray rankArray, JSONArray friendRanks, String listName,long myrank, long myscore,boolean bonus)
    {
        ArrayList<XMPPRanking> list = new ArrayList<XMPPRanking>();
        if (rankArray!=null) {
            ArrayList<XMPPRanking> temp = transformJSONToXMPPRanking(rankArray,bonus);
            list.addAll(temp);
        }

        ArrayList<XMPPRanking> friendlist = new ArrayList<XMPPRanking>();
        if (friendRanks!=null) {
            ArrayList<XMPPRanking> temp = transformJSONToXMPPRanking(friendRanks,bonus);
            friendlist.addAll(temp);
        }

        SchnopsnLog.v("Friend Ranking size for "+listName+" is "+friendlist.size());

        this.rankingListUpdates.put(listName,new Date());

        recv.rankingList(list,listName,myrank,myscore,friendlist);
    }

    private void communicateJSONCreditHistoryList(JSONArray credArray)
    {
        ArrayList<XMPPCreditHistoryEntry> list = new ArrayList<XMPPCreditHistoryEntry>();
        if (credArray!=null) {
            ArrayList<XMPPCreditHistoryEntry> temp = transformJSONToXMPPCreditHistoryEntry(credArray);
            list.addAll(temp);
        }
        recv.creditHistoryList(list);
    }

    private void communicateJSONChatHistoryList(JSONArray credArray)
    {
        ArrayList<XMPPChatMessage> list = new ArrayList<>();
        if (credArray!=null) {
            ArrayList<XMPPChatMessage> temp = transformJSONToXMPPChatHistoryEntry(credArray);
            list.addAll(temp);
        }
        recv.chatHistoryList(list);
    }

    private void communicateJSONOfflineUsers(JSONArray usrArray)
    {
        ArrayList<XMPPUser> list = new ArrayList<XMPPUser>();

        if (usrArray!=null) {
            ArrayList<XMPPUser> temp = transformJSONToXMPPUser(usrArray,true);
            list.addAll(temp);
        }

        recv.usersOffline(list);
    }

    /**
     * The unread count is passed through unchanged.
     */
    private void communicateConversations(JSONArray convArray, int unreadMessages)
    {
        ArrayList<UserConversation> list = new ArrayList<UserConversation>();

        List<UserConversation> temp = transformJSONToConversation(convArray);
        list.addAll(temp);

        recv.conversationList(list,unreadMessages);
    }

    /**
     * Opens the first message whose id has not been auto-opened yet and records that id, so each
     * message opens at most once; later candidates in the same list wait for a later delivery.
     */
    private void communicateAutoOpens(JSONArray autoArray)
    {
        ArrayList<UserConversationMessage> list = new ArrayList<UserConversationMessage>();

        List<UserConversationMessage> temp = transformJSONToConversationMessages(autoArray);
        list.addAll(temp);

        if (list.size()>0) {
            SchnopsnLog.v("Auto Open Size is " + list.size());
            UserConversationMessage candidate = null;
            for (UserConversationMessage cand : list) {
                if (autoOpenedMessages.contains(cand.getId())) {
                    SchnopsnLog.v("Auto Open already done for " + list.get(0).getId());
                } else {
                    if (candidate == null)
                        candidate = cand;
                }
            }

            if (candidate!=null) {
                autoOpenedMessages.add(candidate.getId());
                recv.autoOpen(candidate);
            }
        }


    }

    /**
     * The messages of one conversation, reported with the other user's id.
     */
    private void communicateConversationMessages(JSONArray msgArray, Long user)
    {
        ArrayList<UserConversationMessage> list = new ArrayList<UserConversationMessage>();
        List<UserConversationMessage> temp = transformJSONToConversationMessages(msgArray);
        list.addAll(temp);
        recv.singleConversationList(user,list);
    }


    /**
     * Tags users by source with a status: 4 from open matches, 1 from available users, 5 from
     * credit matches. They are reported in that order, credit matches last.
     */
    private void communicateJSONListAvailable(JSONArray opponentArray,JSONArray proklamaArray, JSONArray creditArray)
    {
        ArrayList<XMPPUser> list = new ArrayList<XMPPUser>();

        ArrayList<XMPPUser> all = new ArrayList<XMPPUser>();
        if (opponentArray!=null) {
            ArrayList<XMPPUser> temp = transformJSONToXMPPUser(opponentArray,4);
            all.addAll(temp);
        }

        if (proklamaArray!=null) {
            ArrayList<XMPPUser> temp = transformJSONToXMPPUser(proklamaArray,1);
            all.addAll(temp);
        }

        ArrayList<XMPPUser> creditusers = new ArrayList<XMPPUser>();
        if (creditArray !=null) {
            ArrayList<XMPPUser> temp = transformJSONToXMPPUser(creditArray,5);
            creditusers.addAll(temp);
        }


        list.addAll(all);
        list.addAll(creditusers);
        recv.usersOnline(list);
    }


    /**
     * Drops every unsent and in-flight body; called when a fresh login or an applied Bummerl state
     * makes them obsolete.
     */
    private void clearOutQueues()
    {
        SchnopsnLog.i("Clearing Out Message Queues retryQueue and pendigQueue");
        synchronized (retryQueue)
        {
            retryQueue.clear();
        }
        synchronized (pendingQueue)
        {
            pendingQueue.clear();
        }


    }

    /**
     * Dispatches one message by type to recv, connhandler or local state. Most checks are separate
     * ifs, so they are tested one after another for each message. Returns false only after a
     * NewDeck started a game, which tells doParseMessage to stop and leave the rest of the queue.
     * A missing required field throws to doParseMessage.
     */
    private boolean parseTheMessage(JSONObject jo, long sequence) throws Exception {

        String type = jo.getString("type");

        if (type.equals("rank")) {
            SchnopsnLog.i("halt");
        }
        SchnopsnSettingsData sdata=SchnopsnSettingsData.getInstance();

        SchnopsnLog.i("Parsing " + type + " with sequence " + sequence + " loggedOn is " + loggedOn + " Game Going on " + gameGoingOn);

        // Consent requests are passed on with empty strings for missing fields.
        if (type.equals("consent"))
        {
            recv.consentRequest(jo.optString("title"),jo.optString("text"),jo.optString("link"),jo.optString("linkText"));
        }

        // Success replies are told apart by responseTo, the type of the request they answer.
        if (type.equals("Success")) {
            String responseto = jo.getString("responseTo");
            if (responseto.equals("debugnew")) {
                long debugSeq=jo.optLong("debugSequence");
                SchnopsnLog.clearLog(debugSeq);
            }

            // A poll answer carries the remaining time until the AI takes over and a display time,
            // both kept in MessageReceiver.
            if (responseto.equals("Poll"))
            {
                long aiRemain = jo.optLong("aiRemain");
                long aiShowtime = jo.optLong("showtime");
                SchnopsnLog.v("Remaining until AI Takeover: "+aiRemain+"  showtime "+aiShowtime);
                MessageReceiver.getInstance().setAiRemain(aiRemain);
                MessageReceiver.getInstance().setAiShowtime(aiShowtime);
            }

            if (responseto.equals("deleteuser"))
                recv.userDeleted();

            // Completes logon: marks Pusher as not connected so checkPusherConnection reconnects
            // it, clears outgoing queues left from the previous session, stores the user and many
            // server settings, confirms the login to recv, shows at most one popup, and starts the
            // poll timer.
            if (responseto.equals("ConfirmLogon")) {
                this.setPusherStatus(false);
                gameGoingOn=false;

                SchnopsnLog.v("ConfirmLogon, set loggedOn to True");

                loggedOn = true;

                checkPusherConnection();

                clearOutQueues();

                JSONObject jmyUser = jo.getJSONObject("myUser");
                myUser = new XMPPUser(jmyUser);

                // #PLAYER# marks a player without a chosen name; the server's name replaces it.
                if (sdata.getPlayername().equals("#PLAYER#"))
                {
                    sdata.setPlayername(myUser.getName());
                    SchnopsnLog.v("Name set to "+myUser.getName());
                }

                SchnopsnLog.v("Image URL is " + myUser.getProfile_url());

                boolean rateme = jo.optBoolean("rateme");

                // Example: 2500 is kept; a missing value or 500 falls back to 10000.
                int pollinterval = jo.optInt("pollInterval");
                if (pollinterval>=1000)
                    this.pollInterval =pollinterval;
                else
                    this.pollInterval=DEFAULT_POLL_INTERVAL;

                boolean debugEnabled = jo.optBoolean("debugEnabled");
                boolean clLogEnabled = jo.optBoolean("crashlyticsLogEnabled");
                boolean clLogComplete = jo.optBoolean("crashlyticsFullClientLog");
                boolean logToPreferences = jo.optBoolean("logToPreferences");

                sdata.setLogToPreferences(logToPreferences);
                sdata.setHideRewarded(jo.optBoolean("hideRewardedAds"));

                JSONArray archievementList = jo.getJSONArray("archievementList");
                JSONArray friendids = jo.getJSONArray("friendids");
                ArrayList<Long> myFriendIDs = new ArrayList<Long>();

                for (int i = 0; i < friendids.length(); i++)
                {
                    long id = friendids.getLong(i);
                    myFriendIDs.add(id);

                }
                MessageReceiver.getInstance().setFriendids(myFriendIDs);


                // Each achievement is passed to archievementFromJSON; the returned objects are not
                // kept here.
                for (int i = 0; i < archievementList.length(); i++) {
                    XMPPArchievement.archievementFromJSON(archievementList.getJSONObject(i));
                }


                String desktopCode=jo.optString("desktopCode");
                if (desktopCode!=null && desktopCode.length()>0) {
                    SchnopsnLog.v("DesktopCode from ConfirmLogn:"+desktopCode);
                    SchnopsnSettingsData.getInstance().setDesktopCode(desktopCode);
                }

                String ipCountry=jo.optString("ipCountry");
                String reportEvent=jo.optString("reportEvent");
                if (reportEvent!=null)
                    SchnopsnLog.logScreen(reportEvent);

                if (ipCountry!=null ){
                    SchnopsnLog.v("IP COUNTRY IS "+ipCountry);
                    // A country is filled in only when the stored one is unknown and the IP gives
                    // a known one, so a chosen country is kept.
                    if (Country.isUnknownCountry(sdata.getCountry()) && !Country.isUnknownCountry(ipCountry))
                    {
                        sdata.setCountry(Country.getCountryCodeFromCode(ipCountry));
                    }
                }


                if (jo.has("defaultServerRequests")) {
                    List<String> defaultReq = SchnopsnUtils.getStringArray(jo, "defaultServerRequests");
                    SchnopsnSettingsData.getInstance().setDefaultServerRequests(defaultReq);
                }

                int settingsDataBonus = jo.optInt("settingsDataBonus");
                MessageReceiver.getInstance().setSettingsDataBonus(settingsDataBonus);

                sdata.setEnableShare(jo.optBoolean("enShare"));

                // The emoji inventory is replaced only when the reply carries one.
                if (jo.has("emojiInventory")) {
                    JSONArray jaInventory = jo.getJSONArray("emojiInventory");

                    List<EmojiInventory> inv = new ArrayList<>();
                    for (int i = 0; i < jaInventory.length(); i++) {
                        inv.add(new EmojiInventory(jaInventory.getJSONObject(i)));
                    }

                    sdata.setEmojis(inv);
                }

                sdata.setEnableBranchShareCred(jo.optBoolean("branchShareCred"));

                sdata.setDebugEnabled(debugEnabled);
                sdata.setCrashlyticsLogEnabled(clLogEnabled);
                sdata.setCrashlyticsFullClientLog(clLogComplete);

                long hi24cred=jo.optLong("hi24cred");
                long hi24elo=jo.optLong("hi24elo");
                long hicred=jo.optLong("hicred");
                long hielo=jo.optLong("hielo");
                long hilevel=jo.optLong("hilevel");
                long hitourn=jo.optLong("hitourn");
                long hiworld=jo.optLong("hiworld");
                String hiserver=jo.optString("hiserver");

                sdata.setHi24cred(hi24cred);
                sdata.setHi24elo(hi24elo);
                sdata.setHicred(hicred);
                sdata.setHielo(hielo);
                sdata.setHilevel(hilevel);
                sdata.setHitourn(hitourn);
                sdata.setHiworld(hiworld);
                sdata.setHiscoreServer(hiserver);

                JSONArray credits = jo.optJSONArray("credits");

                if (credits!=null) {
                    List<Long> myCredits = new ArrayList<Long>(credits.length());
                    for (int i = 0; i < credits.length(); i++)
                        myCredits.add(credits.getLong(i));
                }


                if (jo.optBoolean("fbSearch"))
                    recv.triggerFBSearch();

                if (jo.optBoolean("askTrack"))
                    recv.triggerAskTrack();

                boolean lockFeedback=jo.optBoolean("lockFeedback");
                boolean hidePublicPosts=jo.optBoolean("hidePublicPosts",false);

                sdata.setHidePublicPosts(hidePublicPosts);
                sdata.setFeedbackLock(lockFeedback);

                boolean senemail=jo.optBoolean("mailEnabled");
                boolean showTeams = jo.optBoolean("showTeams",false);
                SchnopsnSettingsData.getInstance().setShowTeams(showTeams);

                boolean devMode=jo.optBoolean("devMode",false);
                SchnopsnSettingsData.getInstance().setDevMode(devMode);

                // Stored as 1 for enabled and 2 for disabled; confirmLogon sends mailEnabled only
                // when the value is not 0.
                if (senemail)
                    sdata.setSendMailEnabled(1);
                else
                    sdata.setSendMailEnabled(2);


                // Preferences are saved before recv hears of the login, so settings are stored
                // even if a receiver call throws.
                sdata.savePreferences();

                String infourl=null;
                String infoTag=null;

                try {
                    infourl=jo.optString("infourl");
                } catch (Exception e) {
                }
                try {
                    infoTag=jo.optString("infourlTag");
                } catch (Exception e) {
                }

                SchnopsnLog.v("INFOURL is "+infourl+ " TAG IS "+infoTag);
                // Passed even when empty, so recv can clear an earlier info url.
                recv.infoUrlReceived(infourl,infoTag);

                boolean userInviteEnabled=jo.optBoolean("userInviteEnabled");
                boolean facebookUserInviteEnabled=jo.optBoolean("facebookUserInviteEnabled");
                boolean hasAccount=jo.optBoolean("hasAccount");
                String logonText=jo.optString("logonText");

                if (logonText!=null && logonText.length()>0)
                    recv.triggerLogonText(logonText);

                sdata.setHasAccount(hasAccount);
                sdata.setUserInviteEnabled(userInviteEnabled);
                sdata.setFacebookUserInviteEnabled(facebookUserInviteEnabled);
                // The confirmed id is stored, which getCommUserId and the native-login check read
                // later.
                sdata.setServerUserID(myUser.getId());

                long uniqueBonus=jo.optLong("uniqueBonus",0);
                long gameBonus=jo.optLong("dataCreditsBonus",0);

                recv.XMPPloginConfirmed(myUser,uniqueBonus,gameBonus);

                FluidDataManager.getInstance().appForwardingReceived();

                // The opponents list of the reply goes out as open-match users with status 4.
                JSONArray users = jo.getJSONArray("availableOpponents");

                communicateJSONListAvailable(users,null,null);

                JSONObject archievement = jo.optJSONObject("archievement");
                boolean showFBLikeDialog=jo.optBoolean("showFacebookLikeDialog");
                boolean askForName=jo.optBoolean("askForName");

                boolean showDataCreditsDialog=jo.optBoolean("showDataCreditsDialog");
                sdata.setPremiumDaysRemaining(jo.optLong("premiumDaysRemaining",-1));

                sdata.setShowPremiumPromo(jo.optBoolean("showPremiumPromo",false));
                sdata.setPremiumPromoImage(jo.optString("premiumPromoImage"));

                InterstitialManager.getInstance().setLastIdleAdEvent(new Date());
                // A unique or game bonus takes the popup slot, so the chain below runs only when
                // both are 0. It then reports exactly one of achievement, offer, Facebook box,
                // data-credits box, rate-me, house ad, name request or nothing special, in that
                // order.
                if (uniqueBonus==0 && gameBonus==0)
                {
                    //only show ONE popup
                    if (archievement != null) {
                        XMPPArchievement achiev = XMPPArchievement.archievementFromJSON(archievement);
                        recv.archievementReceived(achiev);
                    } else {
                        JSONObject offer = jo.optJSONObject("offer");
                        JSONObject houseAd = jo.optJSONObject("houseAd");

                        if (offer != null) {
                            XMPPOffer xmppOffer = new XMPPOffer(offer);
                            recv.specialOfferReceived(xmppOffer);
                        } else if (showFBLikeDialog && sdata.isCouponEnabled()) {
                            //show FB DATA Box directly
                            recv.facebookDialogReceived();
                        } else {
                            if (settingsDataBonus>0 && showDataCreditsDialog && sdata.isCouponEnabled()) {
                                recv.dataCreditsDialogReceived();
                            } else {
                                if (rateme) {
                                    recv.ratemeReceived();
                                } else {
                                    if (houseAd!=null) {
                                        recv.houseAdReceived( new HouseAd(houseAd));
                                    } else {
                                        if (askForName)
                                            recv.nameAskReceived();
                                        else
                                            recv.confirmNothingSpecial();
                                    }
                                }
                            }
                        }
                    }
                }
                // startPolling cancels an earlier timer first, so a repeated logon does not double
                // the polling.
                startPolling();
            }

            if (responseto.equals("MatchCancel"))
                recv.receivedMatchCancel();

            if (responseto.equals("delmessage")) {
                    SchnopsnLog.v("received delmessage");
                    recv.usermessageDeleted(true);
            }

            if (responseto.equals("readmessage")) {
                String msgurl=jo.optString("messageURL");
                SchnopsnLog.v("received readmessage (URL):" + msgurl);
                recv.usermessageUrl(msgurl);
            }

            if (responseto.equals("usermessage")) {
                SchnopsnLog.v("received usermessage");
                recv.usermessageSent(true);
            }

            // accept and decline report the answer with the friend's user, remove reports the
            // removal; request is only logged.
            if (responseto.equals("friendrequest")) {

                String action = jo.optString("action", null);
                long status = jo.optLong("status", -1);
                JSONObject fromj = jo.optJSONObject("friend");


                XMPPUser user = null;
                if (fromj!=null) {
                    user = new XMPPUser(fromj);
                }

                if (action!=null) {
                    if (action.equals("request"))
                        SchnopsnLog.v("response friendrequest: request status=" + status);
                    else if (action.equals("accept"))
                        recv.responseFriendInvitationMessage(true, user);
                    else if (action.equals("decline"))
                        recv.responseFriendInvitationMessage(false, user);
                    else if (action.equals("remove"))
                    {
                        SchnopsnLog.v("response friendrequest: remove status=" + status);
                        recv.responseFriendRemove(user);
                    }
                    else
                        SchnopsnLog.v("friendrequest action unknown");
                }
            }

            if (responseto.equals("Pause")) {
                connhandler.pauseReceivedSuccess(jo);
            }

            if (responseto.equals("createtournament"))
            {

                String code = jo.optString("code");
                long tournID = jo.optLong("tournamentid");

                SchnopsnLog.v("createtournament: code:" + code + " id:" + tournID);
                recv.createdTournament(tournID,code);
            }

            // A Success for the request that set the out lock releases the held outgoing messages;
            // with no lock reason set this never matches.
            if (responseto.equals(lockReason))
            {
                if (outLocked)
                {
                    lockOut(false);
                }
            }
        }
        else if (type.equals("EloChange")) {
            long delta = jo.getLong("change");
            long newElo = jo.getLong("newElo");

            SchnopsnLog.i("Elo changed debug0 " + jo);

            // The elo change is reported against the stored user, not a user from this message.
            if (recv!=null)
                recv.eloChange(this.myUser,newElo,delta);
        } else if (type.equals("desktopcode")) {
            // An empty code leaves the stored desktop code unchanged.
            String code = jo.optString("code");
            if (code!=null && code.length()>0) {
                SchnopsnLog.v("DesktopCode from ExplicitMessage:"+code);
                SchnopsnSettingsData.getInstance().setDesktopCode(code);
            }

        }  else if (type.equals("team")) {
            recv.team(jo);
        }  else if (type.equals("teamlist")) {
            recv.teamlist(jo);
        }  else if (type.equals("season")) {
            recv.season(jo);
        }  else if (type.equals("seasongames")) {
            recv.seasonGames(jo);
        }  else if (type.equals("housead")) {
            // A house ad without url is ignored.
            if (jo.has("url"))
                recv.houseAdUrlReceived(jo.optString("url",null));
        }
        else if (type.equals("teamMesssage") || type.equals("teamMessage")) {
            // Both spellings of the type go to the team chat.
            recv.teamChat(jo);
        }
        else if (type.equals("CreditChange") && (!gameGoingOn || jo.has("emoji"))) {

            // Outside a game every credit change applies; during a game only ones carrying an
            // emoji do. The reply replaces the stored user.
            JSONObject jmyUser = jo.getJSONObject("myUser");
            myUser = new XMPPUser(jmyUser);

            String reason=jo.optString("reason");
            long creditDelta=jo.optLong("credits");
            long tournament=jo.optLong("tournament");
            EmojiInventory inv = null;
            if (jo.has("emoji"))
                inv = new EmojiInventory(jo.getJSONObject("emoji"));
            // A tournament id above 0 means a join; recv hears of the join and is then sent to
            // that tournament.
            boolean joinedTournament=tournament>0;
            if (recv!=null) {
                recv.creditChange(myUser, creditDelta, reason,inv);
            }

            if (tournament>0) {
               recv.joinedTournamentWithId(tournament);
            }

            if (joinedTournament)
                recv.gotoTournament(tournament);

        } else if (type.equals("IAPResult") && !gameGoingOn) {
            // Ignored during a game, like the other non-game replies above.
            String transactionID = jo.optString("transaction");
            String productID = jo.optString("productid");
            int result = jo.optInt("status");
            if (iapReceiver!=null) {
                iapReceiver.iapResultReceived(result,transactionID, productID);
            }


        }
        else if (type.equals("Bummerlstate")) {
            // Applied only when no move was sent or received since sendBummerlState. Applying it
            // clears the outgoing queues first, since the server's state replaces anything unsent.
            if (connhandler!=null) {
                if (bParseBummerlState) {
                    SchnopsnLog.v("PARSING AND APPLYING BUMMERL STATE!");

                    SchnopsnLog.v("NEW per 11.01.22: deleting out queues");
                    clearOutQueues();

                    connhandler.bummerlStateReceived(jo);
                }
                else
                    SchnopsnLog.v("NOT PARSING BUMMERL STATE - there was a message in between!");
            }
        }

        else if (type.equals("BummerlResult")) {
            // Ends the game before showing the result, so lists and match messages are handled
            // again afterwards. skipNextAd resets the interstitial timestamp.
            XMPPBummerlResult res = new XMPPBummerlResult(jo);

            if (jo.optBoolean("skipNextAd")) {
                SchnopsnLog.v("Skipping next ad!!");
                InterstitialManager.getInstance().resetTimestamp();
            }

            this.gameGoingOn = false;
            recv.showBummerlResult(res);
        }

        else if (type.equals("log")) {
            // A wakeup also re-requests the Bummerl state when the turn passed more than 5 s ago;
            // every log message ends in a log upload.
            if (this.connhandler!=null && jo.optBoolean("wakeup",false)) {
                SchnopsnLog.v("WAKEUP RECEIVED!!! bummerlStateReady:"+bummerlStateReady);
                if (bummerlStateReady!=null && SchnopsnUtils.secondsDiff(this.bummerlStateReady)>5) {
                    SchnopsnLog.v("OK, Bummerl State Ready > 5");
                    sendBummerlState("WAKEUP");
                }
                connhandler.wakeUp();
            }
            LogServerManager.getInstance().sendLog(false);
        } else if (type.equals("MessagePacket")) {
            // Unpacked messages join the queue; the running doParseMessage loop picks them up
            // after its next sort.
            JSONArray messages = jo.getJSONArray("messages");
            for (int i=0; i<messages.length(); i++)
            {
                JSONObject job = messages.getJSONObject(i);
                SchnopsnLog.i("added to queue from Packet:"+job.toString());
                addQueue(job);
            }

        }

		// msg stays empty when the message field is missing; the two tournament codes are also
		// reported as a join error.
		if (type.equals("Error")) {
			String msg="";
			try {
				msg = jo.getString("message");
			} catch (Exception e) {
			}
			recv.errorReceieved(jo.getString("responseTo"), jo.getInt("code"), msg);

			if (msg.equals("NOTFOUNDTOURNAMENT"))
				recv.joinTournamentError(msg);

			if (msg.equals("TOURNFULL"))
				recv.joinTournamentError(msg);
		}

        // With requestAgain set, the list in this message is not used and a new list request is
        // sent instead.
        if (type.equals("AvailableMatches") && !gameGoingOn) {
            if (!jo.getBoolean("requestAgain")) {
                JSONArray opponents = jo.getJSONArray("availableMatches");
                JSONArray proklamation = jo.getJSONArray("availableUsers");
                JSONArray creditmatches = jo.getJSONArray("creditMatches");

                communicateJSONListAvailable(opponents, proklamation, creditmatches);
            }
            else {
                sendMatchRequestList();
            }

        }

        // Offline search results carry the offline-search flag.
        if (type.equals("SearchResult") && !gameGoingOn) {
            JSONArray offlineusers = jo.getJSONArray("result");

            communicateJSONOfflineUsers(offlineusers);
        }
        
        // Server-pushed rankings come without a friend list and with the bonus flag off.
        if (type.equals("ranking") && !gameGoingOn) {
            String listname=jo.getString("list");
            JSONArray ranklist = jo.getJSONArray("ranks");
            long myrank= jo.optLong("myRank",0);
            long myscore = jo.optLong("myScore", 0);


            this.communicateJSONRankingList(ranklist,null,listname,myrank,myscore,false);
        }

        if (type.equals("credithist") && !gameGoingOn) {
            JSONArray ranklist = jo.getJSONArray("history");
            this.communicateJSONCreditHistoryList(ranklist);
        }

        // Unlike credit history, chat history is passed on during a game too.
        if (type.equals("chathistory")) {
            JSONArray ranklist = jo.getJSONArray("history");
            this.communicateJSONChatHistoryList(ranklist);
        }


		// Converts the wait to seconds plus 2 for display, or -1 when no match was created.
		// Example: waitMillis 7500 with matchCreated gives 7500/1000 + 2 = 9; without matchCreated
		// it is -1. The MSG match type carries a text message instead.
		if (type.equals("MatchStatus")) {
            long expectedWait = jo.optLong("waitMillis",0);
            boolean waitingForOpponent = jo.optBoolean("matchCreated");
            int tournamentStatus = jo.optInt("tournamentStatus");

            String gameCode = jo.optString("gameCode");
            String matchtype = jo.optString("matchtype");

            if (matchtype.equals("MSG")) {
                String msg = jo.optString("message");
                SchnopsnLog.v("About to display message "+msg);
                recv.receivedMatchMessage(msg);
            } else {
                if (!waitingForOpponent)
                    expectedWait = -1;
                else {
                    if (expectedWait > 0) {
                        expectedWait = (expectedWait / 1000) + 2;
                    }
                }
                recv.receivedMatchStatus((int) expectedWait, tournamentStatus, gameCode, matchtype);
            }
        }


        // Server-driven match setup. A revanche from the last opponent is accepted even during a
        // game by clearing gameGoingOn. OK answers an automatic match when ready4game is set or
        // passes a challenge to recv; FAIL reports and clears readiness; CANCEL resends
        // lastMatchSent when there is one, otherwise reports the cancellation.
        if (type.equals("Match")) {

            boolean revanche=false;
            if (jo.has("revanche"))
                revanche= jo.getBoolean("revanche");
            long otherUser=jo.getLong("opponent");

            if (this.challengeUser!=null && revanche && otherUser==challengeUser.getId())
            {
                this.gameGoingOn=false;
            }

            if (!this.gameGoingOn) {
                String mode = jo.getString("mode");
                if ("OK".equals(mode)) { //server asks us
                    lastMatchSent=null;
                    boolean challenge = jo.getBoolean("challenge");
                    JSONObject jopponent = jo.getJSONObject("opponentInfo");
                    XMPPUser opponentUser = new XMPPUser(jopponent);
                    if (!challenge) {
                        // The automatic match is confirmed with sendMatchOK, and -1 closes the
                        // waiting display.
                        if (ready4game) {
                            sendMatchOK(otherUser);
                            recv.receivedMatchStatus(-1, 0, null, null);
                        } else {
                            SchnopsnLog.v("CANT ANSWER MATCH OK: NOT READY FOR GAME?");
                        }
                    }
                    else {
                        long credits = 0;
                        if (jo.has("credits"))
                            credits = jo.getLong("credits");
                        recv.userChallenged(opponentUser, revanche,credits);
                    }
                } else if ("FAIL".equals(mode)) {
                    String failreason = jo.getString("failReason");
                    recv.matchingFailed(failreason);
                    this.setReady4game(false);
                    lastMatchSent=null;
                } else if ("CANCEL".equals(mode)) {
                    if (this.lastMatchSent!=null) {
                        SchnopsnLog.v("MATCH CANCEL RECEIVED - resend last Match Sent is "+lastMatchSent);
                        sendMessage(this.lastMatchSent.toString());
                    }
                    else
                        recv.matchingCancelled();
                }
            }
            else {
                SchnopsnLog.v("IGNORING MATCH - game going on?");
            }

        }


        boolean continueParsing=true;
        // Starts a deal. A NewDeck outside a game starts the game screen with the stake and stops
        // parsing, so the rest of the queue waits until the game has started. In every case it
        // marks the game running, advances deckSequence, drops queued retries from before the
        // deal, releases the out lock and passes the deck to connhandler.
        if (type.equals("NewDeck")) {
            bParseBummerlState=false;
            lastMatchSent=null;
            if (recv != null && !gameGoingOn) {

                SchnopsnLog.i("NewDeckMsg, starting Game");

                JSONObject otherUser = jo.getJSONObject("opponent");
                challengeUser = new XMPPUser(otherUser);
                // Example: creditStake 50 is used; with creditStake 0 and an opponent stake of 20
                // the game starts at 20.
                long credits_bonus = jo.optLong("creditStake", 0);
                long credits = 0;

                if (credits_bonus>0)
                    credits=credits_bonus;
                else {
                    if (challengeUser.getCreditsStake() > 0)
                        credits = challengeUser.getCreditsStake();
                }

                String cardback = null;
                if (jo.has("cardback")) {
                    cardback = jo.getString("cardback");
                    SchnopsnLog.d("cardback: url=" + cardback);
                }

                long tournamentID=jo.optLong("tournament",0);

                recv.startGame(cardback,credits,tournamentID);
                // the rest of the queue is parsed later, after the game has started
                continueParsing=false;
            }

            // Set after startGame, so a second NewDeck during the game skips the start and only
            // updates the deal.
            gameGoingOn=true;

            SchnopsnLog.i("NewDeckMsg, sending Deck Game");

            deckSequence++;

            synchronized (retryQueue)
            {
                //clear all the old queued messages
                retryQueue.clear();
            }
            if (outLocked) {
                lockOut(false);
            }
            if (connhandler!=null)
                connhandler.deckReceived(jo);
        }

        // Each incoming move blocks a pending Bummerl state, and all but EndOfBummerl reset the
        // fast-poll clock so the next fast poll waits its full gap.
        if (type.equals("PlayCard") && connhandler!=null) {
            bParseBummerlState=false;
            lastFastPoll=new Date().getTime();
            connhandler.cardReceived(jo);
        }

        if (type.equals("RoundWinner") && connhandler!=null) {
            bParseBummerlState=false;
            SchnopsnLog.i("RounMsg");
            lastFastPoll=new Date().getTime();
            connhandler.wonReceived(jo);
        }

        if (type.equals("DealCard") && connhandler!=null) {
            bParseBummerlState=false;
            SchnopsnLog.i("DealMsg");
            lastFastPoll=new Date().getTime();
            connhandler.dealReceived(jo);
        }

        if (type.equals("EndOfGame") && connhandler!=null) {
            bParseBummerlState=false;
            SchnopsnLog.i("EndOfGameMsg");
            lastFastPoll=new Date().getTime();
            connhandler.gameWonReceived(jo);
        }

        if (type.equals("EndOfBummerl") && connhandler!=null) {
            bParseBummerlState=false;
            SchnopsnLog.i("EndOfBummerlMsg");
            if (connhandler!=null)
                connhandler.bummerlReceived(jo);
        }


        if (type.equals("CloseDeck") && connhandler!=null) {
            bParseBummerlState=false;
            SchnopsnLog.i("CloseDeckMsg");
            lastFastPoll=new Date().getTime();

            connhandler.zudrehReceived();
        }

        if (type.equals("SwitchCard") && connhandler!=null) {
            bParseBummerlState=false;
            SchnopsnLog.i("switchCardMsg");
            lastFastPoll=new Date().getTime();
            connhandler.tauschReceived(jo);
        }

        if (type.equals("Chat") && connhandler!=null) {
            connhandler.chatReceived(jo);
        }

        if (type.equals("Pause") && connhandler!=null) {
            SchnopsnLog.i("PauseMsg");
            connhandler.pauseReceived(jo);
        }

        if (type.equals("AITakeover") && connhandler!=null) {
            SchnopsnLog.i("AITakeover");
            connhandler.aiTakeover(jo);
        }

        // Any mode other than off leaves chat enabled; an unknown one is logged.
        if (type.equalsIgnoreCase("chatmode")) {
            String mode = jo.optString("mode","on");
            boolean enable=true;
            if (mode.equalsIgnoreCase("on"))
                enable=true;
            else if (!mode.equalsIgnoreCase("off")) {
                SchnopsnLog.v("Received unknown chatmode="+mode);
            } else {
                enable=false;
            }
            connhandler.opponentChatDuringBummerlReceived(enable);
        }

        if (type.equals("Addfriend")) {
            SchnopsnLog.i("Addfriend action="+jo.getString("action"));
            connhandler.friendrequestReceived(jo);
        }

        // Both arrays are required; a missing one throws to doParseMessage.
        if (type.equals("FriendList")) {
            communicateJSONFriendListAndIgnoreListAvailable(jo.getJSONArray("friendlist"),jo.getJSONArray("ignorelist"));
        }

        if (type.equals("conversations")) {
            communicateConversations(jo.getJSONArray("conversations"),jo.optInt("unreadMessages"));
        }

        if (type.equals("conversationmessages")) {
            communicateConversationMessages(jo.getJSONArray("messages"),jo.getLong("user"));
        }

        // seasonBox wins over teamBox; only when neither is set is the inbox of inboxUser
        // refreshed.
        if (type.equals("checkInbox")) {
            boolean teamBox=jo.optBoolean("teamBox",false);
            boolean seasonBox=jo.optBoolean("seasonBox",false);

            if (seasonBox) {
                SchnopsnLog.v("Refreshing Season Status");
                getInstance().sendSeasonInfo(false);
            } else {
                if (teamBox) {
                    SchnopsnLog.v("Refreshing Team Status");
                    getInstance().sendTeamStatus();
                } else {
                    Long inboxuser = jo.optLong("inboxUser");
                    recv.refreshInbox(inboxuser);
                }
            }
        }

        // Built with the extended constructor flag.
        if (type.equals("userdetails")) {
            XMPPUser usr = new XMPPUser(jo,true);
            SchnopsnLog.v("userdetails: "+jo);

            //refresh user if it is me
            if (myUser!=null && myUser.getId()== usr.getId())
                myUser=usr;

            recv.refreshUserDetails(usr);

        }

        if (type.equals("TournamentList")) {
            communicateJSONTournamentListAvailable(jo.getJSONArray("tournList"));
        }

        if (type.equals("doublestake")) {
            connhandler.doubleStakeReceived(jo);
        }

        // An out lock without a reason is released after each message, so outLocked does not stay
        // set once lockReason was cleared.
        if (this.lockReason==null)
        {
            if (outLocked)
            {
                lockOut(false);
            }
        }


        // Answers to Logon actions: deluser logs out locally, checkmail reports the mail status,
        // sendmail confirms the reset mail, password reports the check with the local id, and
        // facebook reports whether an account exists.
        if (type.equals("LogonInfo")) {
            String reason = jo.getString("responseTo");
            if (reason.equals("deluser")) {
                SchnopsnLog.v("Deluser, set loggedOn to False");

                loggedOn=false;
            }
            if (reason.equals("checkmail")) {
                String mail = jo.optString("email");
                XMPPUser existingUser=null;
                if (jo.has("existingUser"))
                    existingUser=new XMPPUser(jo.getJSONObject("existingUser"));
                // An empty mail in the reply means the check failed; otherwise hasAccount decides
                // between OK and no account.
                if (mail==null || mail.equals("")) {
                    recv.mailChecked("STATUS_MAIL_FAILED",0,existingUser);
                }
                else
                {
                    boolean hasAccount = jo.getBoolean("hasAccount");
                    long uid = jo.getLong("uid");
                    if (hasAccount)
                        recv.mailChecked("STATUS_MAIL_OK", uid,existingUser);
                    else
                        recv.mailChecked("STATUS_MAIL_NO_ACCOUNT", uid,existingUser);
                }
            }
            if (reason.equals("sendmail")) {
                recv.passwordChecked("STATUS_PASS_MAILSENT",null);
            }
            if (reason.equals("password")) {
                SchnopsnLog.i("iuwehiuhw");
                boolean res = jo.getBoolean("success");
                if (!res) {
                    recv.passwordChecked("STATUS_PASS_WRONG",null);
                }
                else {
                    String id=jo.getString("localid");
                    recv.passwordChecked("STATUS_PASS_OK",id);
                }
            }
            if (reason.equals("facebook")) {
                SchnopsnLog.d("received facebook action from logon");
                String localid=jo.optString("localid");
                boolean exUser=false;
                XMPPUser myExistingUser=null;
                if (jo.has("existingUser")) {
                    exUser = true;
                    myExistingUser = new XMPPUser(jo.getJSONObject("existingUser"));
                }

                recv.facebookChecked(exUser,localid,myExistingUser);
            }
        }
        return continueParsing;
    }

    /**
     * Runs on parseHandler and loops over the queue head, re-sorting each time. A message for
     * another user, or with a sequence at or below lastSequence, is dropped. Otherwise it executes
     * when it is the next sequence, no order exists yet, or its sequence is -99; a gap ends the
     * pass until the next parseMessage, polling on every third pass and giving up after 10. An
     * exception ends the pass and uploads the log.
     */
    private void doParseMessage() {
        final long start = new Date().getTime();
        SchnopsnLog.v("doParseMessage tstamp " + start + " queue size " + messageQueue.size());
        JSONObject job = null;
        boolean shouldRetry = false;
        boolean parseSuccess = true;

        do
        {

            try {
                if (shouldRetry || messageQueue.size()<=0 || !parseSuccess)
                    break;

                JSONObject jo;
                boolean ignore = false;
                boolean execute = true;
                // Re-sorted on every turn of the loop because MessagePacket unpacking and pushes
                // can add messages meanwhile.
                sortQueue();

                jo = messageQueue.get(0);
                job = jo;

                long sequence = getMsgSequence(jo);

                Long to = jo.optLong("toUID",-99);

                SchnopsnLog.v("Sequence: " + sequence+" Last Sequence:"+lastSequence+" message queue size:"+messageQueue.size());

                // -99 is the default when toUID is missing, so unaddressed messages pass; before
                // logon nothing is filtered.
                if (loggedOn && to.longValue()!=getCommUserId().longValue() && to!=-99) {
                    SchnopsnLog.i("IGNORING MESSAGE, myUser is "+getCommUserId()+" to is "+to+" - "+jo);
                    ignore=true;
                    removeFirstQueue();
                }

                // Duplicates and old messages, such as a push that also arrived in an HTTP reply,
                // are dropped here.
                if (this.lastSequence > 0 && sequence <= this.lastSequence && !ignore && sequence!=-99) {
                    SchnopsnLog.i("Sequence: " + sequence + " is smalller or equal than last Sequence " + this.lastSequence+", ignoring");
                    ignore = true;
                    removeFirstQueue();
                }

                if (!ignore) {
                    // Example: with lastSequence 41, sequence 42 runs and 44 waits.
                    if (this.lastSequence <= 0 || (sequence == this.lastSequence + 1) || sequence==-99) {
                        execute=true;
                    } else {
                        execute=false;
                    }

                    if (!execute) {

                        SchnopsnLog.i("Sequence "+sequence+" NOT OK, last Sequence: " + this.lastSequence+" Sequence retry:"+sequenceRetry);
                        // At the 10th waiting pass the gap is given up: lastSequence becomes -1 so
                        // the next turn of the loop accepts the head, and a running game
                        // re-requests its state if the turn passed more than 5 s ago.
                        if (sequenceRetry==10) {
                            SchnopsnLog.v("");
                            this.lastSequence = -1;
                            SchnopsnLog.i("Retried enough: believe whats there from now on and lastSequence set to -1");
                            if (this.gameGoingOn) {
                                SchnopsnLog.i("Game Going on - checking Bummerl State");
                                if (this.bummerlStateReady!=null && SchnopsnUtils.secondsDiff(bummerlStateReady)>5)
                                    sendBummerlState("SEQUENCEREQTRY");
                            }
                        } else {

                            // Passes 0, 3, 6 and 9 each send a SEQUENCEPOLL, subject to the 1300
                            // ms poll spacing.
                            if (sequenceRetry%3 == 0) {
                                SchnopsnLog.v("Sequence polling ...");
                                sendPollMessage("SEQUENCEPOLL"+sequenceRetry);
                            }
                            sequenceRetry++;
                            shouldRetry=true;
                        }
                    }

                    if (execute) {
                        // Removed before parsing, so a message that throws is not parsed again.
                        removeFirstQueue();
                        // Only positive sequences move lastSequence, so unsequenced messages do
                        // not disturb the order.
                        if (sequence>0) {
                            sequenceRetry = 0;
                            SchnopsnLog.v("setting lastSequence to " + this.lastSequence + " message queue size is " + messageQueue.size() + " ts "+start);
                            this.lastSequence=sequence;
                        }
                        parseSuccess = parseTheMessage(jo, sequence);
                        if (!parseSuccess)
                            SchnopsnLog.v("Stopping to parse, continue later!");
                    }
                }
            } catch (Exception e) {
                SchnopsnLog.v("XMPP_MESSAGE_PARSE_ERROR");
                SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                String msg = job!=null ? job.toString() : "empty";

                SchnopsnLog.iStrange("XMPP_MESSAGE_PARSE_ERROR "+SchnopsnUtils.stackTraceToString(e) +" for MESSAGE "+msg);

                LogServerManager.getInstance().sendLog(true);

                break;
            }

        }
        while (true);

        SchnopsnLog.v("doParseMessage tstamp " + start + " finished,  queue size " + messageQueue.size());
    }


    /**
     * Unlocking moves the held bodies out under the outQueue monitor, then sends them after
     * leaving it, so sending does not run while outQueue is held.
     */
    private void lockOut(boolean lock)
    {
        if (!lock)
        {
            List<String> tmpQueue = new ArrayList<String>();
            synchronized (outQueue) {
                outLocked=false;
                SchnopsnLog.i("Response to "+lockReason+" received, unlocking out with size "+outQueue.size());
                lockReason=null;
                List<String> copy = new ArrayList<String>(outQueue);
                for (String next : copy)
                {
                    SchnopsnLog.v("FROMOUTQUEUE "+next);
                    outQueue.remove(next);
                    tmpQueue.add(next);
                }
            }

            if (tmpQueue.size()>0) {
                SchnopsnLog.v("Sending "+tmpQueue+" Messages!");
                for (String msg : tmpQueue)
                    this.sendMessage(msg);
            }
        }
        else {
            synchronized (outQueue) {
                outLocked=true;
            }
        }
    }

    /**
     * A sent switchCard or CloseDeck locks the out path until the server's Success for it arrives,
     * so later non-forced messages wait in outQueue. The match is on the exact text
     * "type":"switchCard", with no space after the colon, as JSONObject.toString writes it.
     */
    private void checkLockOut(String body)
    {
        if (body!=null) {
            if (body.contains("\"type\":\"switchCard\""))
            {
                lockReason="SwitchCard";
                lockOut(true);
            }
            if (body.contains("\"type\":\"CloseDeck\""))
            {
                lockReason="CloseDeck";
                lockOut(true);
            }

        }
    }

    /**
     * Reconnects Pusher when logged on but not connected, unless a connect began less than 20 s
     * ago.
     */
    public void checkPusherConnection()
    {
        if (!pusherConnected && loggedOn)
        {
            if (SchnopsnUtils.secondsDiff(pusherConnecting) < 20) {
                SchnopsnLog.v("PUSHER ALREADY CONNECTING since "+pusherConnecting);
            } else {
                SchnopsnLog.v("NO PUSHER CONNECTION AT HTTP MESSAGE FOUND - RECONNECT PUSHER");
                connectPusher();
            }
        }
    }


    /**
     * Forced bodies go straight to the five-thread executor without queueing. All others join
     * retryQueue, and only its head is posted, on the single send thread, unless it is already
     * pending. With body null this only reposts the head. A disposed object sends nothing.
     */
    private void doSendMessage(String body)
    {
        if (disposed) {
            SchnopsnLog.v("NOT SENDING; THIS INSTANCE of MessageManager is disposed!");
            return;
        }

        checkLockOut(body);

        boolean force = isForceMessage(body);

        String debug = "doSendMessage qu:" + retryQueue.size() + " force:" + force +" outQ:"+ outQueue.size()+" PubNubConnect:"+pubnubConnected+"PusherConnect:"+pusherConnected+"loggedOn: "+loggedOn;

        if (loggedOn)
            checkPusherConnection();

        if (!force) {
            synchronized (retryQueue) {
                if (body != null) {
                    if (!retryQueue.contains(body)) {
                        retryQueue.add(body);
                    }
                    debug += " QUEUEADDED: " + body;
                }

                // Example: queue [A] with A pending, then body B arrives: B is appended, the head
                // A is still pending, so nothing is posted; B goes out when the success for A
                // calls doSendMessage again.
                if (retryQueue.size() > 0) {
                    body = retryQueue.get(0);
                    if (!pendingQueue.contains(body)) {
                        synchronized (pendingQueue) {
                            pendingQueue.add(body);
                        }
                        debug += " QUEUEFOUND:" + body;
                    } else {
                        debug += " ALREADYPENDING:" + body;
                        body = null;
                    }
                } else
                    body = null;
            }
        }
        SchnopsnLog.v(debug);

        if (body != null) {
            // Polls are counted and timed, and lastPoll is stamped both before and after the post,
            // so a slow poll still holds back a new one for 1300 ms after it returns.
            class SendRunnable implements AsyncTask<SendRunnable> {
                private final String text;
                private final Date creationtime;

                public SendRunnable(String text) {
                    this.text = text;
                    this.creationtime =new Date();
                }

                @Override
                public SendRunnable call() {

                    boolean poll = isPoll(text);
                    long start = new Date().getTime();

                    long count=0;
                    if (poll) {
                        long wait= new Date().getTime()-creationtime.getTime();
                        count=++pollcount;
                        SchnopsnLog.v("POLL# "+count + " Calling Poll after "+wait+" ms");
                        lastPoll=new Date().getTime();
                    }

                    httpMessage(text,false);

                    if (poll)
                    {
                        long end = new Date().getTime();
                        long diff = end - start;
                        SchnopsnLog.v("FINISHPOLL# "+count+"  after "+diff);
                        lastPoll=new Date().getTime();
                    }
                    return this;
                }
            }
            if (!force) {
                sendHandler=checkHandler(sendHandler, "sendHandler"+"doSendMessage");
                sendHandler.submit(new SendRunnable(body));
            }
            else {
                immediateSendHandler=checkHandler(immediateSendHandler, "immediateSendHandler" + "doSendMessage");
                immediateSendHandler.submit(new SendRunnable(body));
            }
        }
    }

    /**
     * The normal way out. While the out lock is set, non-forced bodies are parked in outQueue;
     * forced ones, and every body when unlocked, go to doSendMessage.
     */
    private void sendMessage(String body)
    {
        boolean force = isForceMessage(body);
        boolean sendDirect = true;

        synchronized (outQueue) {
            if (!force && outLocked) {
                SchnopsnLog.v("Queuing in outQueue "+body);
                outQueue.add(body);
                sendDirect = false;
            }
        }
        if (sendDirect) {
            doSendMessage(body);
        }


    }

    /**
     * General requests skip all queues and retries: each is posted on the single general thread,
     * and a failure is only logged.
     */
    private void sendMessageGeneral(final String body)
    {
        if (body!=null) {
            class SendRunnable implements AsyncTask<SendRunnable> {
                private final String text;

                public SendRunnable(String text) {
                    this.text = text;
                }

                @Override
                public SendRunnable call() {
                    httpMessage(text,true);
                    return this;
                }
            }

            generalSendHandler=checkHandler(generalSendHandler,"generalSendHandler" + "sendMessageGeneral");
            generalSendHandler.submit(new SendRunnable(body));
        }
    }

    /**
     * Forced types bypass the out lock, the retry queue and its order. A failed forced post is not
     * reposted, since the retry timer reposts retryQueue's head only. The match is on literal
     * text, so the type must be written exactly as below.
     */
    public boolean isForceMessage(String body)
    {
        boolean force=false;
        if (body!=null) {

            if (body.contains("\"type\":\"Poll\"")) {
                force=true;
            }

            if (body.contains("\"type\":\"listfriends\"")) {
                force=true;
            }

            if (body.contains("\"type\":\"Bummerlstate\"")) {
                force=true;
            }

            if (body.contains("\"type\":\"leaveapp\"")) {
                force=true;
            }

            if (body.contains("\"type\":\"userdetails\"")) {
                force=true;
            }

            if (body.contains("\"type\":\"debug\"")) {
                force=true;
            }

            if (body.contains("\"type\":\"debugnew\"")) {
                force=true;
            }
        }

        return force;
    }

    /**
     * Milliseconds since the first failure of the streak, 0 when none is recorded.
     */
    private long getFailSince()
    {
        if (this.failTimestamp ==null)
        {
            return 0;
        }
        long since = new Date().getTime()-failTimestamp.getTime();
        return since;
    }

    public boolean isLoggedOn() {
        return loggedOn;
    }

    /**
     * Its reply is handled in doParseGeneral, which saves the ad and remote settings and then
     * calls connectServer and connectPusher. Push tokens are added only when known.
     */
    public void sendWoohooEnabledRequest() {
        try {
            SchnopsnSettingsData sdata=SchnopsnSettingsData.getInstance();

            final JSONObject jo = new JSONObject();
            jo.put("type", "woohooenabledrequest");
            jo.put("uuid",sdata.getLocalref());

            if (sdata.getGcmDeviceToken()!=null)
                jo.put("androidPushToken",sdata.getGcmDeviceToken());
            if (sdata.getIosPushID()!=null)
                jo.put("iosPushId",sdata.getIosPushID());

            jo.put("version",sdata.getVersionNumber());
            jo.put("package",sdata.getPackageName());
            jo.put("language", SchnopsnSettingsData.getInstance().getPhoneLanguage());
            SchnopsnLog.v("sendWoohooEnabledRequest");
            sendMessageGeneral(jo.toString());
        }  catch (OutOfMemoryError e) {
            SchnopsnLog.v("out of Memory at log");
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Clears held outgoing messages and the out lock, plus all unparsed inbound messages;
     * retryQueue and pendingQueue are left to clearOutQueues.
     */
    public void clearQueues()
    {
        synchronized (outQueue)
        {
            outLocked=false;
            lockReason=null;
            outQueue.clear();
        }
        synchronized (messageQueue)
        {
            messageQueue.clear();
        }
    }

    /**
     * Starts a fresh session: uploads or deletes the profile image when flagged, resets game,
     * readiness and login flags, clears queues, and resets sequence order so the server's first
     * reply is accepted whatever its number. The request carries the full client profile and
     * settings; its Success is handled in parseTheMessage.
     */
    public void confirmLogon() {

        uploadNewImageIfNeeded();

        try {
            gameGoingOn=false;

            setReady4game(false);

            SchnopsnLog.v("ConfirmLogon, set loggedOn to False");

            loggedOn = false;
            clearQueues();

            failTimestamp =null;

            // The old sequence is kept before the reset and sent along with the request.
            lastSequenceBeforeConfirm=lastSequence;
            SchnopsnLog.v("last sequence set to -1");
            lastSequence=-1;
            clientSequence=-1;

            SchnopsnSettingsData sdata=SchnopsnSettingsData.getInstance();
            final JSONObject jo = new JSONObject();
            jo.put("type", "ConfirmLogon");
            boolean usePusher=true;
            jo.put("pusher",usePusher);
            jo.put("name",sdata.getPlayername());
            jo.put("uuid",sdata.getLocalref());

            jo.put("client",sdata.getPackageName());
            jo.put("version",sdata.getVersionNumber());
            jo.put("lastSequenceBeforeConfirm",lastSequenceBeforeConfirm);
            jo.put("birthdate", sdata.getBirthday());
            jo.put("gender", sdata.getGender());
            // The new-player flag is sent once and then cleared.
            jo.put("newplayer", sdata.isNewplayer());
            sdata.setNewplayer(false);
            jo.put("country", sdata.getCountry());

            if (SchnopsnUtils.isFilled(sdata.getState()))
                jo.put("state", sdata.getState());

            if (SchnopsnUtils.isFilled(sdata.getEmail()))
                jo.put("email", sdata.getEmail());

            jo.put("chatEnabled", sdata.isChatenabled());

            jo.put("doubleStakeEnabled", sdata.isDoubleStakeEnabled());

            jo.put("emojiEnabled", sdata.isEmojiEnabled());

            if (sdata.getAppleuid()!=null)
                jo.put("appleuid",sdata.getAppleuid());

            if (sdata.getGoogleuid()!=null)
                jo.put("googleuid",sdata.getGoogleuid());

            if (sdata.getFacebookImageURL()!=null)
                jo.put("facebookImageURL",sdata.getFacebookImageURL());

            if (sdata.getGoogleImageURL()!=null)
                jo.put("googleImageURL",sdata.getGoogleImageURL());

            jo.put("challengeEnabled", sdata.isChallengeenabled());
            jo.put("showImage",sdata.isShowImage());

            boolean consent = sdata.consentUserMatches();
            if (!consent)
                SchnopsnLog.v("No consent");

            jo.put("consentGiven",consent);

            AdConsentStatus acs = sdata.getConsentStatus();
            if (acs!=null) {
                JSONObject jocs = new JSONObject(acs);
                SchnopsnLog.v("Consent status is given string " + acs.getConsentString());
                jo.put("consentStatus", jocs);
            } else
            {
                SchnopsnLog.v("No Consent status found");
            }

            JSONObject joRemote = SchnopsnSettingsData.getInstance().remoteConfigAsJSON();
            jo.put("firebaseRemoteConfig", joRemote);
            SchnopsnLog.v("Remote config is " + joRemote.toString());

            if (SchnopsnSettingsData.getInstance().getEmojis()!=null) {
                JSONArray ja = new JSONArray();
                for (EmojiInventory em: SchnopsnSettingsData.getInstance().getEmojis())
                {
                    // Entries with a negative inventory are left out of the list.
                    if (em.getInventory()<0 )
                        continue;
                    ja.put(em.toJSON());
                }
                jo.put("inventoryList", ja);
            }

            if (SchnopsnUtils.isFilled(sdata.getFbuserid()))
                jo.put("facebookUserId", sdata.getFbuserid());
            if (SchnopsnUtils.isFilled(sdata.getFbAuthtoken()))
                jo.put("facebookAuthToken", sdata.getFbAuthtoken());
            if (SchnopsnUtils.isFilled(sdata.getGcmDeviceToken())) {
                jo.put("androidPushId", sdata.getGcmDeviceToken());
                SchnopsnLog.v("androidPushId is " + sdata.getGcmDeviceToken());
            }

            if (SchnopsnUtils.isFilled(sdata.getFirebaseInviteID()))
                jo.put("firebaseInviteID", sdata.getFirebaseInviteID());

            if (SchnopsnUtils.isFilled(sdata.getIosPushID()))
                jo.put("iosPushId", sdata.getIosPushID());

            jo.put("osVersion", sdata.getOsVersion());

            jo.put("language", TranslationManager.getLanguage());
            if (SchnopsnSettingsData.getInstance().getCurrency()!=null)
                jo.put("currency",SchnopsnSettingsData.getInstance().getCurrency());

            jo.put("appTrackingStatus",  SchnopsnSettingsData.getInstance().getAppTrackingStatus());

            jo.put("phoneLanguage", SchnopsnSettingsData.getInstance().getPhoneLanguage());

            jo.put("fullSettings",sdata.getFullSettings());

            jo.put("androidPushPermission",sdata.isAndroidPushPermission());


            // 0 leaves the key out; 1 sends true and 2 sends false.
            if (sdata.getSendMailEnabled()!=0)
                jo.put("mailEnabled",sdata.getSendMailEnabled()!=2);

            jo.put("showReplays",sdata.isShowReplays());

            jo.put("lastStake",sdata.getLastStake());

            // ConfirmLogon is not a forced type, so it goes through retryQueue and is retried on
            // failure.
            sendMessage(jo.toString());

        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendPollMessage(String reason, Boolean pause) {
        sendPollMessage(false,reason, pause);
    }
    public void sendPollMessage(String reason) {
        sendPollMessage(false,reason, null);
    }

    /**
     * Skips a poll within 1300 ms of the last one unless expectSplit is set. Example: a poll 900
     * ms after the last is skipped; one 1500 ms after is sent and resets both lastPoll and
     * lastFastPoll. Polls are forced, so they bypass the out lock and the retry queue.
     */
    public void sendPollMessage(boolean expectSplit, String reason, Boolean pause) {
        try {
            long lastpoll = new Date().getTime()-lastPoll;
            SchnopsnLog.v("LAST POLL AGO IS "+lastpoll);
            if (lastpoll>FAST_POLL_INTERVAL || expectSplit) {
                lastFastPoll = new Date().getTime();
                final JSONObject jo = new JSONObject();
                jo.put("type", "Poll");
                jo.put("expectSplit", expectSplit);
                jo.put("reason", reason);
                jo.put("lastSequence", lastSequence);
                enhanceWithMyHand(jo);
                if (pause != null) {
                    jo.put("pause", pause);
                }
                lastPoll = new Date().getTime();
                sendMessage(jo.toString());
            } else {
                SchnopsnLog.v("Too close, not polling!");
            }
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * The game snapshot is added only once a hand was set; before that the poll goes without it.
     */
    public void enhanceWithMyHand(JSONObject jo) {
        if (this.myHand!=null) {
            jo.put("myhand", this.myHand);
            jo.put("myTurn", this.myTurn);
            jo.put("myBummerlScore", this.myBummerlScore);
            jo.put("deckSequence",this.deckSequence);
            jo.put("opponentBummerlScore", this.opponentBummerlScore);
            jo.put("opponentScore", this.opponentScore);
            jo.put("myScore", this.myScore);
        }
    }
    public void sendMatchRequestList() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "match");
            jo.put("mode","list");

            sendMessage(jo.toString());

        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Integer division turns the interval into whole seconds for the libGDX timer: 10000 ms gives
     * a 10 s delay and repeat, 1500 ms gives 1 s.
     */
    public void startPolling()
    {
        stopPolling();
        SchnopsnLog.v("Starting Poll");
        pollTask = Timer.instance().scheduleTask(new Timer.Task() {
            @Override
            public void run() {
                sendPollMessage("TIMER");
            }
        }, pollInterval /1000, pollInterval /1000);
        SchnopsnLog.v("Poll scheduled:"+pollTask.isScheduled());
    }

    public void stopPolling()
    {
        if (pollTask!=null) {
            SchnopsnLog.v("Stopping Poll");
            pollTask.cancel();
        }
    }

    /**
     * The challenged user is stored in MessageReceiver before sending; readiness is set so the
     * reply can be answered.
     */
    public void sendMatchChallenge(XMPPUser user, boolean revanche, long credits_stake)
    {
        try {
            final JSONObject jo = new JSONObject();

            MessageReceiver.getInstance().setYourUser(user);

            jo.put("type", "match");
            jo.put("mode", "challenge");
            jo.put("opponent", user.getId());
            jo.put("revanche",revanche);
            jo.put("stake", credits_stake);

            lastMatchSent=null;

            SchnopsnLog.v("sendMatchChallenge"+jo);
            sendMessage(jo.toString());
            setReady4game(true);

        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Automatic acceptance without stake or push flag.
     */
    public void sendMatchOK(long opponent) {
        sendMatchOK(opponent, true, true, null,false);
        setReady4game(true);
    }

    /**
     * NOK clears readiness; the stake may be null.
     */
    public void sendMatchOK(long opponent, boolean OK, boolean auto, Long credits_stake, boolean gcm) {
        try {
            final JSONObject jo = new JSONObject();

            jo.put("type", "Match");

            if (OK)
                jo.put("mode", "OK");
            else
                jo.put("mode", "NOK");
            jo.put("opponent", opponent);
            jo.put("auto", auto);
            jo.put("push", gcm);
            jo.put("credits", credits_stake);

            lastMatchSent=null;


            setReady4game(OK);

            sendMessage(jo.toString());
        } catch (Exception e) {
        }
    }

    public ISchnopsnConnectionHandler getConnhandler() {
        return connhandler;
    }

    public void setConnhandler(ISchnopsnConnectionHandler connhandler) {
        this.connhandler = connhandler;
    }


    /**
     * Stamps deckSequence and, once a hand is known, the rest of the game snapshot; returns the
     * JSON text even if adding a field fails.
     */
    private String enhanceDeckSequence(JSONObject jo)
    {
        try {

            jo.put("deckSequence",deckSequence);

            if (this.myHand!=null) {
                jo.put("myhand", this.myHand);
                jo.put("myTurn", this.myTurn);
                jo.put("myBummerlScore", this.myBummerlScore);
                jo.put("deckSequence",this.deckSequence);
                jo.put("opponentBummerlScore", this.opponentBummerlScore);
                jo.put("opponentScore", this.opponentScore);
                jo.put("myScore", this.myScore);
            }
        } catch (Exception e) {
            return jo.toString();
        }
        return jo.toString();
    }

    /**
     * Arms bParseBummerlState so the reply is applied unless a move comes first. Bummerlstate is a
     * forced type, so it is posted at once; stamping lastPoll keeps a timer poll from following
     * within 1300 ms.
     */
    public void sendBummerlState(String reason)
    {
        JSONObject jo = new JSONObject();
        jo.put("type", "Bummerlstate");
        jo.put("reason", reason);

        bParseBummerlState=true;
        sendMessage(enhanceDeckSequence(jo));
        lastPoll=new Date().getTime();
    }


    /**
     * Clears bParseBummerlState so a state reply still in flight is not applied over this move;
     * bonusClaimed is sent only when set.
     */
    public void sendCard(String cardname, boolean puschen)
    {
        MessageReceiver.getInstance().setAiRemain(-1.0);

        bParseBummerlState=false;
        JSONObject jo = new JSONObject();
        jo.put("type", "playCard");
        jo.put("cardPlayed", cardname);
        if (puschen)
            jo.put("bonusClaimed",true);
        sendMessage(enhanceDeckSequence(jo));
    }

    /**
     * Sending CloseDeck locks the out path until its Success arrives, as checkLockOut shows.
     */
    public void sendZudrehen()
    {
        bParseBummerlState=false;
        MessageReceiver.getInstance().setAiRemain(-1.0);
        JSONObject jo = new JSONObject();
        jo.put("type", "CloseDeck");
        sendMessage(enhanceDeckSequence(jo));
    }

    /**
     * Sending switchCard locks the out path until the Success for SwitchCard arrives.
     */
    public void sendTausch()
    {
        MessageReceiver.getInstance().setAiRemain(-1.0);
        bParseBummerlState=false;
        JSONObject jo = new JSONObject();
        jo.put("type", "switchCard");
        sendMessage(enhanceDeckSequence(jo));
    }

    /**
     * Kept in lastMatchSent so a server CANCEL can resend it.
     */
    public void sendMatchRandom() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "match");
            jo.put("mode", "random");

            setReady4game(true);
            lastMatchSent=jo;

            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendMatchPrivate(String code) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "match");
            jo.put("mode", "private");
            jo.put("gameCode", code);

            setReady4game(true);
            lastMatchSent=jo;
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendMatchCreate(long min_elo, long max_elo, long credits_stake, boolean joinPrivate) {
        try {
            final JSONObject jo = new JSONObject();

            jo.put("type", "match");
            jo.put("mode", "new");
            jo.put("eloMin", min_elo);
            jo.put("eloMax", max_elo);
            jo.put("credits", credits_stake);
            jo.put("privateGame",joinPrivate);

            lastMatchSent=jo;
            setReady4game(true);

            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * lastMatchSent is cleared first, so a CANCEL that follows is reported instead of resent.
     */
    public void sendMatchCancel() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "match");
            jo.put("mode", "cancel");
            lastMatchSent=null;

            sendMessage(jo.toString());
            setReady4game(false);
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * The poll timer is stopped first, so no poll follows the LogOff.
     */
    public void logOff() {
        try {
            stopPolling();
            this.gameGoingOn=false;

            final JSONObject jo = new JSONObject();
            jo.put("type", "LogOff");
            jo.put("lastSequenceBeforeConfirm",lastSequenceBeforeConfirm);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * gameGoingOn is cleared at once, so match and list messages are handled again without waiting
     * for a result.
     */
    public void giveUp() {
        try {
            this.gameGoingOn=false;

            final JSONObject jo = new JSONObject();
            jo.put("type", "giveUp");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendChat(String message, Long opponent, Long bummerl) {
        try {
            MessageReceiver.getInstance().setAiRemain(-1.0);

            final JSONObject jo = new JSONObject();
            jo.put("type", "Chat");
            jo.put("message", message);
            if (bummerl!=null) {
                jo.put("bummerl", bummerl);
            }
            if (opponent!=null)
                jo.put("to", opponent);

            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendPause(boolean start, boolean phoneCall) {
        MessageReceiver.getInstance().setAiRemain(-1.0);
        final String action = start ? "start" : "end";
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Pause");
            jo.put("action", action);
            jo.put("phonecall", phoneCall);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendOfflineWon(int level, int mypoints, int otherpoints) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "offlineWon");
            jo.put("level",level);
            jo.put("mypoints",mypoints);
            jo.put("otherpoints",otherpoints);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Extras are copied as top-level keys and replace any field above with the same name.
     */
    public void sendPurchase(String productid, String receipt, String transaction, Map<String,String> extras) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Purchase");
            jo.put("product",productid);
            if (receipt!=null)
                jo.put("token",receipt);

            if (transaction!=null)
                jo.put("transaction", transaction);

            if (extras!=null) {
                for (String key : extras.keySet()) {
                    jo.put(key,extras.get(key));
                }
            }
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendCheckMail(String mail) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Logon");
            jo.put("action","checkmail");
            jo.put("mail",mail);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendCheckPassword(String hash, long uid, String mail) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Logon");
            jo.put("action","password");
            jo.put("mail",mail);
            jo.put("uid",uid);
            jo.put("hash",hash);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendResetPassword(String mail, long uid) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Logon");
            jo.put("action","sendmail");
            jo.put("mail",mail);
            jo.put("uid",uid);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTournamentCouponCode(String coupon) {
        sendCouponCodeGeneral(coupon,true);
    }

    public void sendCouponCode(String coupon) {
        sendCouponCodeGeneral(coupon,false);
    }

    private void sendCouponCodeGeneral(String coupon, boolean tournament) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Coupon");
            jo.put("coupon",coupon);
            jo.put("tournament",tournament);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTournamentJoin(long id, long price) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "jointournament");
            jo.put("tid",id);
            jo.put("price",price);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTournamentPlay(XMPPTournament tourn) {
        try {
            MessageReceiver.getInstance().setCurrentTournament(tourn);

            long round = tourn.getRound();
            final JSONObject jo = new JSONObject();
            jo.put("type", "match");
            jo.put("mode", "tournament");
            jo.put("round", round);

            lastMatchSent=jo;

            sendMessage(jo.toString());
            setReady4game(true);
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * The team tournament id is stored in the settings before the request goes out.
     */
    public void sendTeamPlay(Team team, TeamLeague tourn) {
        try {

            final JSONObject jo = new JSONObject();
            jo.put("type", "match");
            jo.put("mode", "team");
            jo.put("team", team.getId());
            jo.put("league", tourn.getId());
            jo.put("tournament",tourn.getTournamentID());
            SchnopsnSettingsData.getInstance().setTeamTournament(tourn.getTournamentID());

            lastMatchSent=jo;

            sendMessage(jo.toString());
            setReady4game(true);
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendRedeemLevel(Long level, String type) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "redeemlevel");
            jo.put("level", level);
            jo.put("leveltype", type);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendHouseAd(HouseAd houseAd, String type)
    {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "housead");
            jo.put("adtype",houseAd.getType());
            jo.put("funnelcode",houseAd.getFunnelcode());
            jo.put("creative",houseAd.getCreative());
            jo.put("action",type);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendFriendRequest(long friendToAdd) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Addfriend");
            jo.put("action","ask");
            jo.put("user",friendToAdd);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendFriendAnswer(long fromID, boolean friendsConfirmed) {
        try {
            final String response = friendsConfirmed ?
                    "confirm" : "decline";
            final JSONObject jo = new JSONObject();
            jo.put("type", "Addfriend");
            jo.put("action",response);
            jo.put("user",fromID);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendUnfriendRequest(long friendToUnfriend) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "unfriend");
            jo.put("user",friendToUnfriend);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendIgnoreRequest(long friendToIgnore) {
        sendIgnoreGeneral(friendToIgnore,false);
    }
    public void sendRemoveIgnore(long friendToRemove) {

        sendIgnoreGeneral(friendToRemove,true);
    }

    private void sendIgnoreGeneral(long toignore, boolean remove) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "ignorelist");
            jo.put("user",toignore);
            jo.put("remove",remove);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendFriendsListRequest(long id, long ownerID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "listfriends");
            jo.put("user",id);
            jo.put("debug", ownerID);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendFriendsInvite(List<String> mails) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "invite");

            if (mails!=null) {
                String sjson = mails.toString();
				JSONArray temp = new JSONArray(sjson);
                jo.put("mails",temp);
            }
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendRequestInbox() {
        try {
            SchnopsnLog.v("Requesting inbox!");
            final JSONObject jo = new JSONObject();
            jo.put("type", "inbox");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendRequestInboxFor(Long forUser) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "inbox");
            jo.put("forUser",forUser);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendMessageToUser(long user, String msg, String messageToken) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "usermessage");
            jo.put("to",user);
            jo.put("text",msg);
            jo.put("token",messageToken);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendConversationDelete(long user) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "delmessage");
            jo.put("deluser",user);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendFriendInvitationResponse(long userid,long invitationid,boolean accept) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "friendrequest");
            jo.put("friendrequest",invitationid);
            jo.put("friend",userid);
            jo.put("action",accept ? "accept" : "decline");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendFriendInvitationRequest(long userid) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "friendrequest");
            jo.put("action","request");
            jo.put("friend",userid);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }
    public void sendFriendRemoveRequest(long userid) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "friendrequest");
            jo.put("action","remove");
            jo.put("friend",userid);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Replaces the local reference and clears the cached image before handing the switch to the
     * settings.
     */
    public void changeUser(XMPPUser usr, String localid, int mode, boolean send) {

        SchnopsnSettingsData.getInstance().setLocalref(localid);
        SchnopsnSettingsData.getInstance().setMyImageCached(null);
        SchnopsnSettingsData.getInstance().changeUser(usr,mode,send);
    }


    public void sendImpersonate(String id) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "impersonate");
            jo.put("id",id);
            SchnopsnLog.v("sendImpersonate");
            sendMessageGeneral(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Switches only when the reply carries both a uuid and userInfo, using mode 2 with send set,
     * then tells the Facebook receiver.
     */
    private void receivedUserChange(JSONObject jo) throws JSONException {
        String success=jo.getString("success");
        String uuid;
        XMPPUser usr=null;

        if (success.equals("success")) {
            SchnopsnLog.v("userchange: "+jo);
            if (jo.has("uuid"))
                uuid=jo.getString("uuid");
            else
                uuid=null;

            JSONArray userInfoArray=jo.optJSONArray("userInfo");
            if (userInfoArray!=null)
                usr=new XMPPUser(userInfoArray.getJSONObject(0));

            if (usr!=null && uuid!=null)
            {
                changeUser(usr,uuid, 2,true);
                if (facebookReceiver!=null)
                    facebookReceiver.receivedFacebookUserChange(usr);
            }
            else {
                SchnopsnLog.v("receivedUserChange: usr is null");
            }
        }
        else {
            SchnopsnLog.v("receivedUserChange: success="+success);
        }
    }

    public void sendUserDetailsRequest(long id, boolean full) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "userdetails");
            jo.put("userid",id);
            jo.put("extendedData",full);
            // The force field is part of the body; what makes userdetails bypass the queue is its
            // type matching isForceMessage.
            jo.put("force",true);
            jo.put("v2",true);
            SchnopsnLog.v("sendUserDetailsRequest "+jo);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendRedeemMessage(long id, boolean accepted) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "redeemMessage");
            jo.put("id",id);
            jo.put("accept",accepted);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendAppleIDAvailableCheck(String appleID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "appleuidavailablecheck");
            jo.put("appleuid",appleID);

            sendMessageGeneral(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendGoogleIDAvailableCheck(String googleID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "googleuidavailablecheck");
            jo.put("googleuid",googleID);

            sendMessageGeneral(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Set by doParseQuickLogon for a native login and cleared by that receiver itself once the
     * availability check is answered.
     */
    public GeneralMessageNativeIDReceiver nativeReceiver;


    /**
     * leaveapp is a forced type, so it is posted at once even while the out lock holds other
     * messages.
     */
    public void sendLeaveAppWithPhoneCall(boolean leave, boolean incomingPhoneCall, boolean training) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "leaveapp");

            String status;
            if (leave)
                status = "leave";
            else
                status = "enter";
            jo.put("action", status);
            jo.put("phonecall", incomingPhoneCall);
            jo.put("training",training);

            this.enhanceWithMyHand(jo);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTournamentListRequest(long self) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "listtournament");
            jo.put("userid",self);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * The hand is sent only when it holds cards.
     */
    public void sendFold() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "fold");
            jo.put("deckSequence",deckSequence);
            if (myHand!=null && myHand.length()>0)
                jo.put("myhand",myHand);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendShowHand() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "showHand");
            jo.put("deckSequence",deckSequence);
            if (myHand!=null && myHand.length()>0)
                jo.put("myhand",myHand);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }


    public void sendCreateTournament(String name, long participants, long matches, long playmatches, long endtimestamp, String description, boolean allowFriends) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "createtournament");
            jo.put("name",name);
            jo.put("description",description);
            jo.put("matches",matches);
            jo.put("participants",participants);
            jo.put("matchperuser",playmatches);
            jo.put("endtimestamp",endtimestamp);
            jo.put("allowFriends",allowFriends);
            SchnopsnLog.v("sendCreateTournament "+jo);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }


    public void sendTournamentInvite(long tournamentID, ArrayList<Long> users) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "invitetournament");
            jo.put("tournament",tournamentID);

            if (users!=null) {
                JSONArray arr = new JSONArray();
                for (Long user: users)
                    arr.put(user.longValue());

                jo.put("users",arr);
            }

            SchnopsnLog.v("sendTournamentInvite "+jo);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendBummerlResultRequest(long bummerl) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "BummerlResult");
            jo.put("bummerl",bummerl);

            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }


    public void sendChatEnableDuringBummerl(boolean enable) {
        try {
            String sched;
            if (enable)
                sched="on";
            else
                sched="off";

            final JSONObject jo = new JSONObject();
            jo.put("type", "Chatmode");
            jo.put("mode",sched);

            sendMessage(jo.toString());
            SchnopsnLog.v("sendChatEnableDuringBummer_Chatmode "+jo);
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }


    public void sendRateUser(long uid, String comment, long score) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "rateuser");
            jo.put("uid",uid);
            jo.put("comment",comment);
            jo.put("stars",score);

            sendMessage(jo.toString());
            SchnopsnLog.v("sendRateUser "+jo);
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendReportUser(long uid, String comment, boolean chat, boolean name, boolean image) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "reportuser");
            jo.put("user",uid);
            jo.put("comment",comment);
            jo.put("chat",chat);
            jo.put("name",name);
            jo.put("image",image);

            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendDoubleStakeRequest(long oldStake) {

        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "doublestake");
            jo.put("action","request");
            jo.put("currentStake",oldStake);

            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendDoubleStakeResponseAccept(long oldstake,long newStake) {

        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "doublestake");
            jo.put("action","accept");
            jo.put("currentStake",oldstake);
            jo.put("newStake",newStake);

            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendDoubleStakeResponseDecline() {

        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "doublestake");
            jo.put("action","decline");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }



    public void sendDeleteUser() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "deleteuser");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendOfflineUserSearch(String term, String source) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "Search");
            jo.put("term",term);
            jo.put("source",source);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Returns true when the request was skipped because the list arrived less than 60 s ago and
     * direct is false; otherwise asks FluidDataManager for the list and returns false.
     */
    public boolean sendRankingListRequest(String listname, long level, boolean direct) {

        final Date lastUpdate = rankingListUpdates.get(listname);
        boolean donotUpdate=false;
        if (lastUpdate!=null) {
            if (SchnopsnUtils.secondsDiff(lastUpdate) < 60 && !direct) {
                SchnopsnLog.v("Last Update of " + listname + " is less than a minute ago");
                donotUpdate=true;
            }
        }

        if (!donotUpdate) {
            try {
                FluidDataManager.getInstance().getRanking(listname, level);
                donotUpdate = false;

            } catch (Exception e) {
                SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
            }
        }
        return donotUpdate;
    }

    /**
     * General path: the rank reply goes to the general receiver's tournament rank handler.
     */
    public void tournametQueryTournamentDetails(Long tournamentID)
    {
        final JSONObject jo = new JSONObject();
        jo.put("type", "rank");
        jo.put("rankingtype", "tournamentdetail");
        jo.put("tournament", tournamentID);
        jo.put("resource", SchnopsnSettingsData.getInstance().getLocalref());
        sendMessageGeneral(jo.toString());
    }

    public void sendDeleteProfilePicture() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "delimage");
            jo.put("localid",SchnopsnSettingsData.getInstance().getLocalref());

            SchnopsnLog.v("sendDeleteProfilePicture"+jo);
            sendMessageGeneral(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void tournametQueryTournamentGames(Long tournament) {
        final JSONObject jo = new JSONObject();
        jo.put("type", "rank");
        jo.put("rankingtype", "tournamentgames");
        jo.put("tournament", tournament);
        jo.put("user", getCommUserId());
        sendMessageGeneral(jo.toString());
    }

    public void tournametQueryTournamentRanks(Long tournament, Long start, Long end) {
        final JSONObject jo = new JSONObject();
        jo.put("type", "rank");
        jo.put("rankingtype", "tournamentranks");
        jo.put("tournament", tournament);
        jo.put("user", getCommUserId());
        jo.put("start", start);
        jo.put("end", end);
        sendMessageGeneral(jo.toString());
    }


    public void sendCreditHistoryRequest() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "credithist");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendSeasonInfo(boolean shortInfo) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "season");
            jo.put("action","seasonData");
            jo.put("short",shortInfo);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendSeasonInfo(Long seasonID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "season");
            jo.put("action","seasonData");
            jo.put("short",false);
            jo.put("season",seasonID);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendSeasonJoin(Long team, Long seasonID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "season");
            jo.put("action","joinSeason");
            jo.put("season",seasonID);
            jo.put("team",team);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamSeasonGames(Long team, Long seasonID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "seasongames");
            jo.put("action","teamGames");
            jo.put("season",seasonID);
            jo.put("team",team);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamCreate(String name) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","createTeam");
            jo.put("name",name);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamApply(String message, String teamcode, String invitebycode) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","applyTeam");
            jo.put("message",message);
            jo.put("code",teamcode);
            if (invitebycode!=null)
                jo.put("invitedby",invitebycode);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamConfirm(Long applicant, boolean accept) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            if (accept)
                jo.put("status","accept");
            else
                jo.put("status","decline");
            jo.put("action","confirmApplication");
            jo.put("user",applicant);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamHistory() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","teamHistory");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamRemove(Long user) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","removemember");
            jo.put("user",user);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamAdmin(Long user,boolean promote) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","changeadmin");
            jo.put("user",user);
            jo.put("adminStatus",promote);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendSearchingTeamList() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "teamlist");
            jo.put("action","searching");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamChat(String chatmessage) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","chat");
            jo.put("message",chatmessage);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamElevate(Long chatID, int points) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","elevate");
            jo.put("chatid",chatID);
            jo.put("status",points);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamAddFunds(Long amount,String comment) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","addfunds");
            jo.put("comment",comment);
            jo.put("amount",amount);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamSettingsAdmin(boolean sendTeamStatusPushes, boolean allowInviteFriends, boolean lookingForMembers, String info) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","teamsettings");
            jo.put("sendTeamStatusPushes",sendTeamStatusPushes);
            jo.put("allowInviteFriends",allowInviteFriends);
            jo.put("searchingForMembers",lookingForMembers);
            jo.put("teamInfo",info);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }


    public void sendTeamSettingsUser(boolean sendTeamStatusPushes) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","teamsettings");
            jo.put("sendTeamStatusPushes",sendTeamStatusPushes);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamChange(String name) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","changeTeam");
            jo.put("name",name);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamStatus() {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","checkTeamStatus");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamStatus(Long teamID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("team",teamID);
            jo.put("action","checkTeamStatus");
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendTeamFreeze(Long user, boolean freeze) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","teamFreeze");
            jo.put("freeze",freeze);
            jo.put("user",user);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendLeaveTeam(Long teamID) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "team");
            jo.put("action","leaveTeam");
            jo.put("team",teamID);
            sendMessage(jo.toString());
            // The current team is cleared right after queueing, without waiting for the reply.
            MessageReceiver.getInstance().setCurrentTeam(null);
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendDisconnectAccount(String provider) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "disconnect");
            jo.put("platform",provider);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendRateApp(long rating, boolean gotostore) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "rateapp");
            jo.put("result",rating);
            jo.put("toStore",gotostore);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public void sendEmojiPurchase(String emj, int delta, int inventoryAfter, int credits) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "emojiPurchase");
            jo.put("emoji",emj);
            jo.put("delta",delta);
            jo.put("total",inventoryAfter);
            jo.put("credits",credits);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    public GeneralMessageReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(GeneralMessageReceiver receiver) {
        this.receiver = receiver;
    }

    public void setMyHand(JSONArray myHand) {
        this.myHand = myHand;
    }

    public boolean isMyTurn() {
        return myTurn;
    }

    /**
     * Passing the turn starts the bummerlStateReady clock used by wakeup and sequence recovery;
     * taking it clears the clock.
     */
    public void setMyTurn(boolean myTurn) {
        if (myTurn)
            bummerlStateReady =null;
        else
            bummerlStateReady =new Date();


        this.myTurn = myTurn;
    }

    public void setNativeReceiver(GeneralMessageNativeIDReceiver nativeReceiver) {
        this.nativeReceiver = nativeReceiver;
    }

    public void setFacebookReceiver(GeneralMessageFacebookReceiver facebookReceiver) {
        this.facebookReceiver = facebookReceiver;
    }

    /**
     * Asks whether an account is connected to the Facebook id; the general reply
     * facebookuidavailablecheck {success, facebookuid, uuid, connected, userInfo} goes to the
     * Facebook receiver.
     */
    public void sendFacebookUIDAvailableCheck(String facebookID, String token) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "facebookuidavailablecheck");
            jo.put("facebookuid", facebookID);
            jo.put("token", token);
            sendMessageGeneral(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * An account exists when success is "success" and a user comes along.
     */
    private void receivedFacebookUIDAvailableCheck(JSONObject jo) {
        JSONObject info = jo.optJSONObject("userInfo");
        XMPPUser usr = info != null ? new XMPPUser(info) : null;
        boolean available = "success".equals(jo.optString("success")) && usr != null;
        if (facebookReceiver != null)
            facebookReceiver.receivedFacebookUIDAvailableCheck(available, jo.optString("facebookuid"), usr != null ? usr.getName() : null, jo.optBoolean("connected"), jo.optString("uuid", null), usr);
    }

    /**
     * Switches to the account connected to the Facebook id; answered by a general userchange.
     */
    public void sendUserChangeFacebook(String facebookID, String token) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "userchange");
            jo.put("facebookuid", facebookID);
            jo.put("token", token);
            sendMessageGeneral(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Sends the Facebook friends' ids; the general reply facebookfriends {friends:[{fbid, uid}]}
     * names those who play, with their account ids.
     */
    public void sendFacebookFriends(String facebookID, List<FacebookUser> friends, boolean force) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "facebookfriends");
            jo.put("facebookuid", facebookID);
            JSONArray ids = new JSONArray();
            for (FacebookUser friend : friends)
                ids.put(friend.getId());
            jo.put("friends", ids);
            jo.put("force", force);
            sendMessageGeneral(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * Unlike the other Facebook calls this goes through the queued game path.
     */
    public void sendFacebookInviteInfo(String requestID, List<String> invitedNames) {
        try {
            final JSONObject jo = new JSONObject();
            jo.put("type", "facebookinvite");
            jo.put("request", requestID);
            JSONArray names = new JSONArray();
            for (String name : invitedNames)
                names.put(name);
            jo.put("invited", names);
            sendMessage(jo.toString());
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }

    /**
     * A friend request to the account of each Facebook friend that has one.
     */
    public void sendFacebookFriendRequests(List<FacebookUser> friends, FacebookUser me) {
        for (FacebookUser friend : friends) {
            if (friend.getUid() != null) {
                final JSONObject jo = new JSONObject();
                jo.put("type", "friendrequest");
                jo.put("action", "request");
                jo.put("friend", friend.getUid());
                jo.put("facebookuid", me.getId());
                sendMessage(jo.toString());
            }
        }
    }

    /**
     * Status 1 uploads the stored image and waits for notification 350, which resets the status to
     * 0, or 340; status 2 deletes the server image and resets the status.
     */
    public void uploadNewImageIfNeeded()
    {

        if (SchnopsnSettingsData.getImageStatus()==1) {
            SchnopsnLog.v("Uploading New Image");
                uploadImage(SchnopsnSettingsData.getMyImage(), SchnopsnSettingsData.getInstance().getLocalref());

                MessageReceiver.getInstance().addActionReceiver(new IMessageActionReceiver() {
                    @Override
                    public int[] getReactions() {
                        return new int[]{350, 340};
                    }

                    @Override
                    public void actionReceived(int reactionID) {
                        if (reactionID== 340 || reactionID== 350) {
                            if (reactionID==350)
                                SchnopsnSettingsData.setImageStatus(0);
                        }
                        // The listener removes itself on its first notification, either of the
                        // two.
                        MessageReceiver.getInstance().removeActionReceiver(this);
                    }

                    @Override
                    public String getReceiverName() {
                        return "uploadNewImageIfNeeded";
                    }
                });
        }
        else {
            if (SchnopsnSettingsData.getImageStatus()==2)
            {
                sendDeleteProfilePicture();
                SchnopsnSettingsData.setImageStatus(0);
            }
        }
    }

    /**
     * Each upload runs on a new thread, outside the executors.
     */
    public void uploadImage(byte[] image, String localid, Map<String, String> parameters) {
        class HttpRunnable implements Runnable {
            private final String uuid;
            private final byte[] image;

            public HttpRunnable(String localid, byte[] image) {
                this.uuid = localid;
                this.image = image;
            }

            @Override
            public void run() {
                SchnopsnLog.v("Sending"+uuid);
                doUploadImage(image, uuid,parameters);
            }
        }

        new Thread(new HttpRunnable(localid,image)).start();
    }

    public void uploadImage(byte[] image, String localid) {
        uploadImage(image,localid,null);
    }

    public void uploadImageTournament(byte[] image, String localid, Long tid)
    {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("tid",String.valueOf(tid));
        uploadImage(image,localid,parameters);
    }


    /**
     * Team images are uploaded with the local id 0.
     */
    public void uploadImageTeam(byte[] image, Long tid)
    {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("team",String.valueOf(tid));
        uploadImage(image,"0",parameters);
    }

    public void uploadImageTeamBack(byte[] image, String localid, Long tid)
    {
        Map<String,String> parameters = new HashMap<>();
        parameters.put("teamback",String.valueOf(tid));
        uploadImage(image,localid,parameters);
    }

    /**
     * Posts one multipart part named uploadedfile with the JPEG bytes; extra parameters are
     * appended to the query string as given. A JSON reply with an id reports that id, ERROR or an
     * unparseable reply reports 0, and OK reports nothing.
     */
    private void doUploadImage(byte[] imagebuf, String uuid, Map<String, String> parameters) {
        String urlstr = mpServer + "/uploadProfile?uuid=" + uuid;

        if (parameters != null) {
            for (String key : parameters.keySet()) {
                urlstr += "&" + key + "=" + parameters.get(key);
            }
        }
        HttpURLConnection connection = null;
        DataOutputStream outputStream = null;
        try {
            // Firebase's instrumentation needs Android classes, so it is used on Android only.
            connection = (HttpURLConnection) (Globals.isAndroid() ? FirebasePerfUrlConnection.instrument((new URL(urlstr)).openConnection()) : (new URL(urlstr)).openConnection());

            // Multipart boundary; each part starts with two dashes before it, and the body ends
            // with two dashes after it.
            String boundaryString = "*****";

            connection.setDoInput(true); // Allow Inputs
            connection.setDoOutput(true); // Allow Outputs
            connection.setUseCaches(false); // Don't use a Cached Copy
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "multipart/form-data;" + "boundary=" + boundaryString);

            outputStream = new DataOutputStream(connection.getOutputStream());

            outputStream.writeBytes("--" + boundaryString + "\r\n");
            outputStream.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + "profile.jpg" + "\"\r\n");

            outputStream.writeBytes("Content-Type: image/jpeg");
            outputStream.writeBytes("\r\n");
            outputStream.writeBytes("\r\n");
            outputStream.write(imagebuf, 0, imagebuf.length);

            outputStream.writeBytes("\r\n");
            outputStream.writeBytes("--" + boundaryString + "--" + "\r\n");
            // Reading the response code completes the request before the reply body is read.
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            SchnopsnLog.v("UPLOAD RESPONSE FROM SERVER:" + responseCode + " - " + responseMessage);
            outputStream.flush();
            outputStream.close();

            String response = HttpMessageManager.stringFromStream(connection.getInputStream(), 4096);
            SchnopsnLog.v("Received:" + response);
            boolean failed = false;
            if (response.equals("ERROR")) {
                SchnopsnLog.v("ERROR received from http uploadimage!");
                failed = true;
            } else {
                if (!response.equals("OK")) {
                    try {
                        JSONObject jo = new JSONObject(response);
                        long imageID = jo.getLong("id");
                        this.receiver.uploadedImageSuccessful(imageID);

                    } catch (Exception e) {
                        SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                        SchnopsnLog.v("Reply is not JSON Parseable!");
                        failed = true;
                    }
                }
            }
            if (failed)
                this.receiver.uploadedImageSuccessful(0L);


        } catch (Exception e) {
            SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Exception e) {
                    SchnopsnLog.v(SchnopsnUtils.stackTraceToString(e));
                }
            }
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * Replaces an executor that doDispose set to null with a new one-thread executor, so a call
     * after dispose still runs; the disposed flag is what stops sends and parses.
     */
    public AsyncExecutor checkHandler(AsyncExecutor handler,String initMethod) {
        if (handler == null) {
            SchnopsnLog.v("Handler is NULL: "+initMethod+" disposed:"+disposed);
            handler=new AsyncExecutor(1);
        }

        return handler;
    }


    /**
     * The task is called directly on the caller's thread, so disposal has finished when this
     * returns.
     */
    public void dispose() {
        SchnopsnLog.v("MessageManager dispose");

        AsyncTask<Void> task=new AsyncTask<Void>() {
                @Override
                public Void call() {
                    doDispose();
                    return null;
                }
            };
        try {
            task.call();
        } catch (Exception e) {
            SchnopsnLog.e(SchnopsnUtils.stackTraceToString(e));
        }
    }
    /**
     * Disconnects Pusher, disposes and nulls every executor, cancels polling, then sets disposed,
     * after which parseMessage and doSendMessage refuse work.
     */
    public void doDispose() {
        SchnopsnLog.v("MessageManager doDispose");

        this.disconnectPusher();

        if (this.sendHandler != null) {
            this.sendHandler.dispose();
            this.sendHandler = null;
        }
        if (this.generalSendHandler != null) {
            this.generalSendHandler.dispose();
            this.generalSendHandler = null;
        }
        if (this.parseHandler != null) {
            this.parseHandler.dispose();
            this.parseHandler = null;
        }
        if (this.generalParseHandler != null) {
            this.generalParseHandler.dispose();
            this.generalParseHandler = null;
        }
        if (this.immediateSendHandler != null) {
            this.immediateSendHandler.dispose();
            this.immediateSendHandler = null;
        }
        if (this.pubnubHandler != null) {
            this.pubnubHandler.dispose();
            this.pubnubHandler = null;
        }

        if (this.pusherHandler != null) {
            this.pusherHandler.dispose();
            this.pusherHandler = null;
        }

        stopPolling();

        if (this.pollTask != null)
            this.pollTask = null;

        disposed=true;
        SchnopsnLog.v("MessageManager doDisposeDone");
    }

    public void setIapReceiver(IAPResultReceiver iapReceiver) {
        this.iapReceiver = iapReceiver;
    }
}
