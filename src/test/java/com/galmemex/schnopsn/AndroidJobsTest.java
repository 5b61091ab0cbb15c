/*
 * Runs the Android launcher under Robolectric from start to finish: before each test the
 * singletons are cleared and a player name is stored, then the test drives the GL view's surface
 * calls by hand so that the game's create(), logon and frames run. Every check goes through
 * waitFor, which alternates main looper tasks and game frames until a condition holds. Each test
 * then checks that something from outside reaches the game's managers or the game server, which is
 * started once for the whole class. The inputs are an opened link, a push, a Facebook dialog
 * result, an ad callback or a realtime database write.
 */
package com.galmemex.schnopsn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.galmemex.schnopsn.actors.ui.MenuScreenActor;
import com.galmemex.schnopsn.actors.ui.YesNoBox;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.firebase.RealtimeManagerAndroid;
import com.galmemex.schnopsn.firebase.SchnopsnFirebaseMessagingService;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.screens.HomeScreen;
import com.galmemex.schnopsn.screens.SystemScreen;
import com.galmemex.schnopsn.screens.TournamentScreen;
import com.galmemex.schnopsn.utility.InterstitialManager;
import com.galmemex.schnopsn.utility.InterstitialNetwork;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;
import com.galmemex.schnopsn.utility.facebook.FacebookManager;
import com.galmemex.schnopsn.utility.facebook.IFacebookActionReceiver;
import com.galmemex.schnopsn.utility.realtimedb.RealtimeManager;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.microedition.khronos.opengles.GL10;

import standin.server.Fixture;
import standin.server.GameServer;

/**
 * The Android start and the Android parts under Robolectric, with the stand-in SDKs and the
 * game-server stand-in on loopback. The test makes the surface calls of a device's GL view (with a
 * GL that does nothing), so the game's own create(), logon and frames run.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidJobsTest {
    /**
     * Every call on this proxy returns null; it is only handed to the surface callbacks
     * onSurfaceChanged and onDrawFrame, which take a GL10 argument.
     */
    private static final GL10 SURFACE = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> null);
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One server serves all tests in the class and is stopped once after the last one, so its
        // state (teams, logs) carries over between tests.
        server = JobClient.startServer();
    }

    @AfterClass
    public static void stopServer() {
        JobClient.stopServer();
    }

    /**
     * A new start of the app (the program keeps its state in singletons) by a player who has named
     * himself (a nameless one is sent to the Login screen first).
     */
    @Before
    public void newProcess() throws Exception {
        // The order matters: the stored settings are forgotten before the name is written, else
        // the name would be wiped with them.
        MessageManager.clearInstance();
        MessageReceiver.clearInstance();
        JobClient.forgetSettings();
        storedSetting("playername", "Anna");
    }

    private static void storedSetting(String key, String value) {
        // commit() writes at once, so the name is there when the launcher reads its preferences
        // during setup().
        RuntimeEnvironment.getApplication().getSharedPreferences(SchnopsnSettingsData.SCHNOPSN_PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }

    /** The GL view gets its surface: the game is created and waits for its logon and home screen. */
    private static AndroidLauncher start(ActivityController<AndroidLauncher> controller) throws Exception {
        AndroidLauncher launcher = controller.setup().get();
        // The no-op GL is installed after setup() and before the surface call, so it is the GL in
        // place while the game is created.
        Gdx.gl = Gdx.gl20 = HeadlessGdx.noOpGl();
        ((AndroidGraphics) launcher.getGraphics()).onSurfaceChanged(SURFACE, 1920, 1080);
        // All three parts must hold: the home screen, a finished logon, and the menu's
        // bottomElement, which later tests reach through the menu.
        waitFor(launcher, () -> game(launcher).getScreen() instanceof HomeScreen && MessageReceiver.getInstance().isAfterLogonDone()
                && HeadlessGdx.field(menu(launcher), "bottomElement") != null);
        return launcher;
    }

    private static AndroidLauncher start() throws Exception {
        return start(Robolectric.buildActivity(AndroidLauncher.class));
    }

    /** Runs what is due on the main looper and the game's frames until the condition holds. */
    private static void waitFor(AndroidLauncher launcher, Callable<Boolean> condition) throws Exception {
        // The loop is capped at 400 rounds with a 25 ms sleep each, so it gives up after at least
        // 10 s; the assert after it turns a timeout into a test failure.
        for (int i = 0; i < 400 && !condition.call(); i++) {
            // Android callbacks (new intents, activity results, database events) run first, so
            // anything they post to the game is handled in the frame that follows.
            shadowOf(Looper.getMainLooper()).idle();
            ((AndroidGraphics) launcher.getGraphics()).onDrawFrame(SURFACE);
            Thread.sleep(25);
        }
        assertTrue(condition.call());
    }

    private static GameDelegate game(AndroidLauncher launcher) {
        // This cast and the SystemScreen cast in menu() only work while the current screen is one
        // the game delegate set; any other screen fails with ClassCastException.
        return (GameDelegate) launcher.getApplicationListener();
    }

    private static MenuScreenActor menu(AndroidLauncher launcher) {
        return ((SystemScreen) game(launcher).getScreen()).getMenuScreenActor();
    }

    private static ActivityController<AndroidLauncher> opened(String link) {
        // The query carries the link kind and its ids; the launcher receives it as a VIEW intent
        // at creation.
        return Robolectric.buildActivity(AndroidLauncher.class, new Intent(Intent.ACTION_VIEW, Uri.parse("https://cardgame.example/invite?" + link)));
    }

    @Test
    public void theLauncherCreatesTheGameWhichLogsOnAndTakesATeamLink() throws Exception {
        // A second client founds a team, and its code goes into the link; the test passes once the
        // team lists one application, which the launcher sends after its logon.
        JobClient.Peer founder = new JobClient.Peer("Resi");
        founder.send(new JSONObject().put("type", "team").put("action", "createTeam").put("name", "Wiener Asse"));
        AndroidLauncher launcher = start(opened("kind=TEAMS&invitedby=" + founder.id + "&teamcode=" + founder.team().getString("code")));
        assertSame(launcher, Gdx.app);
        assertSame(Application.ApplicationType.Android, Gdx.app.getType());
        assertSame(launcher, game(launcher).getGameListener());
        assertTrue(game(launcher).getFacebookDelegate() instanceof AndroidFacebookManager);
        assertSame(launcher, SchnopsnLog.firebaseLogger);
        waitFor(launcher, () -> founder.team().getJSONArray("applications").length() == 1);
    }

    @Test
    public void anOpenedInviteLinkThrowsNothing() throws Exception {
        // Standard error is captured because an exception in a posted runnable is printed there,
        // not thrown; the finally block restores it even when waitFor fails.
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setErr(new PrintStream(printed, true));
        try {
            AndroidLauncher launcher = start(opened("kind=INVITE&invitedby=7&userid=7"));
            long handedOn = System.currentTimeMillis();
            // The wait needs both the forward URI to be consumed and 500 ms to pass, so that the
            // frames after the hand-over have also run before stderr is checked.
            waitFor(launcher, () -> SchnopsnSettingsData.getInstance().getForwardURI() == null && System.currentTimeMillis() - handedOn > 500);
        } finally {
            System.setErr(err);
        }
        // the frame loop prints what a runnable throws
        assertFalse(printed.toString(), printed.toString().contains("onDrawFrame"));
    }

    private static void push(SchnopsnFirebaseMessagingService service, String json) {
        // The service reads the push JSON from the bundle's "message" key.
        Bundle data = new Bundle();
        data.putString("message", json);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aPushShowsItsNotificationAndReachesTheGame() throws Exception {
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class);
        AndroidLauncher launcher = start(controller);
        SchnopsnFirebaseMessagingService service = Robolectric.buildService(SchnopsnFirebaseMessagingService.class).create().get();
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);

        // With no running processes the app does not count as in the foreground, so each push
        // becomes a notification whose id is the push's "id" (3 and 4 below).
        shadowOf(am).setProcesses(Collections.emptyList());
        push(service, "{\"type\":\"match\",\"id\":3,\"nam\":\"Mitzi\",\"elo\":1500,\"cre\":50}");
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Mitzi (1500 Elo) fordert dich zu einer Partie um 50 Credits heraus!", shadowOf(notifications).getNotification(3).extras.getString(Notification.EXTRA_TEXT));
        push(service, "{\"type\":\"tc\",\"id\":4,\"params\":[\"Dein Turnier beginnt\"]}");
        Notification tournament = shadowOf(notifications).getNotification(4);
        assertEquals("Dein Turnier beginnt", tournament.extras.getString(Notification.EXTRA_TEXT));
        // A tap on the notification is simulated by delivering its saved intent to the running
        // activity, which should open the tournament screen.
        controller.newIntent(shadowOf(tournament.contentIntent).getSavedIntent());
        waitFor(launcher, () -> game(launcher).getScreen() instanceof TournamentScreen && !MessageReceiver.getInstance().getTournaments(false).isEmpty());

        // The same package is now reported at foreground importance, so the next push goes to the
        // game and is shown as a yes/no box instead of a notification.
        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(service.getPackageName(), 1, null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(app));
        push(service, "{\"type\":\"ti_" + MessageReceiver.getInstance().getTournaments(false).get(0).getId() + "\"}");
        // The box is fetched before any frame handles the push; the wait then checks that it
        // became visible with the tournament push's tag.
        YesNoBox play = HeadlessGdx.field(menu(launcher), "yesNoBox");
        waitFor(launcher, () -> play.isVisible() && "Menu.tournamentGamePush".equals(play.getTag()));
    }

    /** The user answers the screen the app opened last (Facebook's login or request dialog). */
    private static void answer(AndroidLauncher launcher, Intent result) {
        // This takes the last activity the launcher started for a result (the login or request
        // dialog) and answers it with RESULT_OK and the given extras.
        ShadowActivity.IntentForResult opened = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(opened.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void facebookLoginFriendsAndInviteReachFacebookManagerAndTheServer() throws Exception {
        AndroidLauncher launcher = start();
        FacebookManager fb = FacebookManager.getInstance();
        List<Integer> actions = new CopyOnWriteArrayList<>();
        fb.addActionReceiver(actions::add);

        fb.logon(false, false, false);
        // The friend marked installed should come back in getSchnopsnFriends, and the other friend
        // in getInvitableFriends.
        answer(launcher, new Intent().putExtra("account", "{\"id\":\"1001\",\"name\":\"Anna\",\"friends\":["
                + "{\"id\":\"1002\",\"name\":\"Bert\",\"installed\":true},{\"id\":\"1003\",\"name\":\"Cleo\",\"installed\":false}]}"));
        waitFor(launcher, () -> actions.contains(IFacebookActionReceiver.USER_GOTTEN));
        assertEquals("Anna", fb.getMyFacebookUser().getName());

        fb.requestFriends(true, true);
        waitFor(launcher, () -> actions.contains(IFacebookActionReceiver.FILTERED_FRIENDS_GOTTEN));
        assertEquals("Bert", fb.getSchnopsnFriends().get(0).getName());

        fb.requestInvitableFriends();
        waitFor(launcher, () -> actions.contains(IFacebookActionReceiver.INVITABLE_GOTTEN));
        assertEquals("Cleo", fb.getInvitableFriends().get(0).getName());
        fb.sendInvites(fb.getInvitableFriends());
        answer(launcher, new Intent());
        // The server logs a line starting with "facebookinvite" that holds the invited name, which
        // proves the invite got past the dialog to the server.
        waitFor(launcher, () -> Fixture.log(server).stream().anyMatch(l -> l.startsWith("facebookinvite") && l.contains("Cleo")));
        // The list is cleared so the next wait needs a new INVITABLE_GOTTEN, not the one already
        // recorded above.
        actions.clear();
        fb.requestInvitableFriends();
        waitFor(launcher, () -> actions.contains(IFacebookActionReceiver.INVITABLE_GOTTEN));
        assertTrue("an invited friend is not offered again for a week", fb.getInvitableFriends().isEmpty());
    }

    @Test
    public void anInterstitialAndARewardedVideoThroughEachAdsManagerReachInterstitialManager() throws Exception {
        for (String mediation : new String[]{"admob", "applovin"}) {
            // the launcher picks its ads manager from the remote config stored at an earlier start
            newProcess();
            // The launcher reads the adMediation key of this stored remote config at start, so
            // each pass gets a different ads manager.
            storedSetting("firebaseRemoteConfigString", new JSONObject().put("adMediation", mediation).toString());
            AndroidLauncher launcher = start();
            InterstitialManager ads = InterstitialManager.getInstance();

            launcher.prepareInterstitial(new InterstitialNetwork(InterstitialManager.INTERSTITAL_ADMOB, "Admob", 2));
            waitFor(launcher, () -> ads.anyInterstitialReady() == InterstitialManager.INTERSTITAL_ADMOB);
            launcher.showInterstitial(InterstitialManager.INTERSTITAL_ADMOB);
            // After the show, no interstitial is ready (a negative result) and the last ad is
            // under 5 seconds old.
            waitFor(launcher, () -> ads.anyInterstitialReady() < 0 && ads.adDiffSeconds() < 5);

            ads.adCheck();
            waitFor(launcher, () -> ads.isRewardedReady(false));
            // The expected credits are fixed before the video is shown, for example 1000 plus a
            // reward of 50 gives 1050; the wait needs an exact match, so a missing or doubled
            // reward fails.
            long booked = MessageReceiver.getInstance().getMyUser().getCredits() + SchnopsnSettingsData.getInstance().getCurrentReward();
            ads.showRewardedVideo(false);
            waitFor(launcher, () -> MessageReceiver.getInstance().getMyUser().getCredits() == booked);
        }
    }

    private static Map<String, Object> value(String key, Object v) {
        // A single-entry map is written as a child node holding that key and value.
        return Collections.singletonMap(key, v);
    }

    private static XMPPUser user(long id) {
        XMPPUser u = new XMPPUser();
        u.setId(id);
        return u;
    }

    @Test
    public void onlineUsersTournamentScoresAndEmojisGoThroughTheRealtimeDatabase() throws Exception {
        start();
        FirebaseDatabase db = FirebaseDatabase.getInstance("https://YOUR_DATABASE_NAME.firebaseio.com/");
        SchnopsnSettingsData.getInstance().setDebugEnabled(true);
        MessageReceiver receiver = MessageReceiver.getInstance();
        XMPPUser friend = user(7);
        // User 7 is a known user before the write, so userListGotten finds id 7 in the online list
        // and marks it online.
        receiver.getUserdat().put(7L, friend);
        db.getReference("onlineusers/list1/7").setValue(value("name", "Mitzi"));
        // Idling the main looper delivers the database listener callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(XMPPUser.STATUS_ONLINE, friend.getStatus());

        // a game against user 9
        receiver.setYourUser(user(9));
        long me = receiver.getMyUser().getId();
        List<String> received = new ArrayList<>();
        RealtimeManager.getInstance().addEmojiListener(77, received::add);
        db.getReference("emoji/77/" + me).setValue(value("name", "smile"));
        RealtimeManager.getInstance().sendEmoji("heart");
        Object[] sent = new Object[1];
        db.getReference("emoji/77/9").addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                sent[0] = ((Map<?, ?>) snapshot.getValue()).get("name");
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Only "smile" arrives because "heart" went to user 9's node, which this listener does not
        // watch.
        assertEquals(List.of("smile"), received);
        assertEquals("heart", sent[0]);

        // no game code asks for tournament scores yet; RealtimeManagerAndroid logs what arrives
        new RealtimeManagerAndroid().getTournamentData(3L, null, null, null);
        DatabaseReference scores = db.getReference("tournaments/3");
        // Children 42 and 43 are added, then 43 changes from 5 to 20; the log must show child 42
        // added, child 43 added with score 5, child 43 changed to score 20, and child 43 moved.
        scores.child("42").setValue(value("score", 10));
        scores.child("43").setValue(value("score", 5));
        shadowOf(Looper.getMainLooper()).idle();
        scores.child("43").setValue(value("score", 20));
        shadowOf(Looper.getMainLooper()).idle();
        String log = SchnopsnLog.toStringLog();
        assertTrue(log.contains("Realtime onChildAdded:42") && log.contains("Realtime added json:{\"score\":5}"));
        assertTrue(log.contains("Realtime changed json:{\"score\":20}") && log.contains("Realtime onChildMoved:43"));
    }
}
