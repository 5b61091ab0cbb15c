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
import android.os.Bundle;
import android.os.Looper;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.firebase.RealtimeManagerAndroid;
import com.galmemex.schnopsn.firebase.SchnopsnFirebaseMessagingService;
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
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import standin.server.Fixture;
import standin.server.GameServer;

/**
 * The Android start and the Android parts under Robolectric, with the stand-in SDKs and, where the
 * server takes part, the game-server stand-in on loopback. Robolectric gives the game no GL surface,
 * so GameDelegate.create() never runs; a test does what it would start.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidJobsTest {
    private static GameServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = JobClient.startServer();
    }

    @AfterClass
    public static void stopServer() {
        JobClient.stopServer();
    }

    /** Runs what is due on the main looper and the game's render-thread runnables. */
    private static void runGame(AndroidLauncher launcher) {
        shadowOf(Looper.getMainLooper()).idle();
        Array<Runnable> runnables = launcher.getRunnables();
        Runnable[] due;
        synchronized (runnables) {
            due = runnables.toArray(Runnable.class);
            runnables.clear();
        }
        for (Runnable r : due) r.run();
    }

    private static void waitFor(AndroidLauncher launcher, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            runGame(launcher);
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void logOn(AndroidLauncher launcher, String name) throws InterruptedException {
        JobClient.quickLogon("android-" + name + System.nanoTime(), name);
        waitFor(launcher, () -> MessageManager.getInstance().isLoggedOn() && MessageReceiver.getInstance().getMyUser() != null);
    }

    private static AndroidLauncher launch() {
        return Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    }

    @Test
    public void theSetUpLauncherRunsTheGameWithItsAndroidParts() {
        AndroidLauncher launcher = launch();
        GameDelegate game = (GameDelegate) launcher.getApplicationListener();
        assertSame(launcher, Gdx.app);
        assertSame(Application.ApplicationType.Android, Gdx.app.getType());
        assertSame(launcher, game.getGameListener());
        assertTrue(game.getFacebookDelegate() instanceof AndroidFacebookManager);
        assertSame(launcher, SchnopsnLog.firebaseLogger);
    }

    private static PushNotification pushForTheGame(AndroidLauncher launcher) throws Exception {
        runGame(launcher);
        Field pending = GameDelegate.class.getDeclaredField("pushNotification");
        pending.setAccessible(true);
        return (PushNotification) pending.get(launcher.getApplicationListener());
    }

    private static void push(SchnopsnFirebaseMessagingService service, String json) {
        Bundle data = new Bundle();
        data.putString("message", json);
        service.onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aPushShowsItsNotificationAndReachesTheGame() throws Exception {
        ActivityController<AndroidLauncher> controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        SchnopsnFirebaseMessagingService service = Robolectric.buildService(SchnopsnFirebaseMessagingService.class).create().get();
        ActivityManager am = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);

        shadowOf(am).setProcesses(Collections.emptyList());
        push(service, "{\"type\":\"match\",\"id\":3,\"nam\":\"Mitzi\",\"elo\":1500,\"cre\":50}");
        Notification shown = shadowOf((NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(3);
        assertEquals("Mitzi (1500 Elo) fordert dich zu einer Partie um 50 Credits heraus!", shown.extras.getString(Notification.EXTRA_TEXT));
        controller.newIntent(shadowOf(shown.contentIntent).getSavedIntent());
        PushNotification tapped = pushForTheGame(controller.get());
        assertEquals("match", tapped.getAction());
        assertTrue(tapped.isbTappedOnNotification());

        ActivityManager.RunningAppProcessInfo app = new ActivityManager.RunningAppProcessInfo(service.getPackageName(), 1, null);
        app.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(app));
        push(service, "{\"type\":\"ti_5\"}");
        PushNotification inGame = pushForTheGame(controller.get());
        assertEquals("ti_5", inGame.getAction());
        assertFalse(inGame.isbTappedOnNotification());
    }

    /** The user answers the screen the app opened last (Facebook's login or request dialog). */
    private static void answer(AndroidLauncher launcher, Intent result) {
        ShadowActivity.IntentForResult opened = shadowOf(launcher).getNextStartedActivityForResult();
        shadowOf(launcher).receiveResult(opened.intent, Activity.RESULT_OK, result);
    }

    @Test
    public void facebookLoginFriendsAndInviteReachFacebookManagerAndTheServer() throws InterruptedException {
        AndroidLauncher launcher = launch();
        logOn(launcher, "Anna");
        FacebookManager fb = FacebookManager.getInstance();
        fb.initFacebook((GameDelegate) launcher.getApplicationListener());
        List<Integer> actions = new CopyOnWriteArrayList<>();
        fb.addActionReceiver(actions::add);

        fb.logon(false, false, false);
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
        waitFor(launcher, () -> Fixture.log(server).stream().anyMatch(l -> l.startsWith("facebookinvite") && l.contains("Cleo")));
        actions.clear();
        fb.requestInvitableFriends();
        waitFor(launcher, () -> actions.contains(IFacebookActionReceiver.INVITABLE_GOTTEN));
        assertTrue("an invited friend is not offered again for a week", fb.getInvitableFriends().isEmpty());
    }

    @Test
    public void anInterstitialAndARewardedVideoThroughEachAdsManagerReachInterstitialManager() throws InterruptedException {
        for (String mediation : new String[]{"admob", "applovin"}) {
            // the launcher picks its ads manager from the settings when it starts
            launch();
            SchnopsnSettingsData.getInstance().setFirebaseRemoteConfig(Collections.singletonMap("adMediation", mediation));
            AndroidLauncher launcher = launch();
            logOn(launcher, "Andi");
            InterstitialManager ads = InterstitialManager.getInstance();
            ads.initInterstialManager(launcher);

            launcher.prepareInterstitial(new InterstitialNetwork(InterstitialManager.INTERSTITAL_ADMOB, "Admob", 2));
            waitFor(launcher, () -> ads.anyInterstitialReady() == InterstitialManager.INTERSTITAL_ADMOB);
            launcher.showInterstitial(InterstitialManager.INTERSTITAL_ADMOB);
            waitFor(launcher, () -> ads.anyInterstitialReady() < 0 && ads.adDiffSeconds() < 5);

            ads.adCheck();
            waitFor(launcher, () -> ads.isRewardedReady(false));
            long booked = MessageReceiver.getInstance().getMyUser().getCredits() + SchnopsnSettingsData.getInstance().getCurrentReward();
            ads.showRewardedVideo(false);
            waitFor(launcher, () -> MessageReceiver.getInstance().getMyUser().getCredits() == booked);
        }
    }

    private static Map<String, Object> value(String key, Object v) {
        return Collections.singletonMap(key, v);
    }

    private static XMPPUser user(long id) {
        XMPPUser u = new XMPPUser();
        u.setId(id);
        return u;
    }

    @Test
    public void onlineUsersTournamentScoresAndEmojisGoThroughTheRealtimeDatabase() {
        AndroidLauncher launcher = launch();
        FirebaseDatabase db = FirebaseDatabase.getInstance("https://YOUR_DATABASE_NAME.firebaseio.com/");
        SchnopsnSettingsData.getInstance().setDebugEnabled(true);
        MessageReceiver receiver = MessageReceiver.getInstance();
        XMPPUser friend = user(7);
        receiver.getUserdat().put(7L, friend);
        launcher.confirmLoginDone();
        db.getReference("onlineusers/list1/7").setValue(value("name", "Mitzi"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(XMPPUser.STATUS_ONLINE, friend.getStatus());

        receiver.setMyUser(user(5));
        receiver.setYourUser(user(9));
        List<String> received = new ArrayList<>();
        RealtimeManager.getInstance().addEmojiListener(77, received::add);
        db.getReference("emoji/77/5").setValue(value("name", "smile"));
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
        assertEquals(List.of("smile"), received);
        assertEquals("heart", sent[0]);

        // no game code asks for tournament scores yet; RealtimeManagerAndroid logs what arrives
        new RealtimeManagerAndroid().getTournamentData(3L, null, null, null);
        DatabaseReference scores = db.getReference("tournaments/3");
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
