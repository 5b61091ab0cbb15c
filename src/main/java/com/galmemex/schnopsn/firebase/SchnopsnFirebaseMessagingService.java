/*
 * Handles Firebase Cloud Messaging on Android: it stores the device token and turns incoming
 * pushes into game events or system notifications. A token from onNewToken or the asynchronous
 * getDeviceToken lands in the static devtoken field for other code to read. For each push the JSON
 * string under the "message" data key is parsed; if this app's process is in the foreground it
 * goes straight to AndroidLauncher. Otherwise a text is chosen (challenge wording for "match",
 * else the first parameter or a fixed fallback) and shown as a notification whose tap reopens
 * AndroidLauncher with the raw JSON attached.
 */
package com.galmemex.schnopsn.firebase;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.galmemex.schnopsn.AndroidLauncher;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONException;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ste.android.schnopsnfree.R;

import java.util.List;

public class SchnopsnFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Null until a token arrives; written from both the token callback and getDeviceToken,
     * whichever completes last wins.
     */
    public static String devtoken;


    @Override
    public void onNewToken(String tk) {
        setDevToken(tk);
    }

    public static void setDevToken(String devtoken) {
        SchnopsnLog.v("Device Token is " + (devtoken != null ? "set" : "null"));
        SchnopsnFirebaseMessagingService.devtoken = devtoken;
    }

    /**
     * True only when a running process named like this package (case ignored) has foreground
     * importance; a null process list counts as background.
     */
    private boolean applicationInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> services = activityManager.getRunningAppProcesses();
        boolean isActivityFound = false;

        if (services != null) {
            for (int i = 0; i < services.size(); i++) {
                SchnopsnLog.i("iuehwew " + services.get(i).importance + " " + services.get(i).processName + " ?= " + getPackageName());

                if (services.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    if (services.get(i).processName
                            .equalsIgnoreCase(getPackageName())) {
                        isActivityFound = true;
                        break;
                    }
                }
            }
        }
        return isActivityFound;
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FireBase Cloud Messaging.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        SchnopsnLog.v("PUSH From: " + remoteMessage.getFrom() + "-" + remoteMessage);

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            SchnopsnLog.v("PUSH Message data payload: " + remoteMessage.getData());

        }


        // Chooses between in-app delivery and a notification; both branches parse the same
        // "message" string, and malformed JSON drops the push with only a log line.
        boolean inForeground = applicationInForeground();
        try {
            if (inForeground) {
                final JSONObject pushData = new JSONObject(remoteMessage.getData().get("message"));
                AndroidLauncher.JSONPushMessageReceived(pushData, true);

            } else {
                JSONObject data = new JSONObject(remoteMessage.getData().get("message"));
                String pushMessage = null;

                String message = data.optString("type", null);
                // Without a "type" key pushMessage stays null and the notification has no body
                // text.
                if (message != null) {
                    if ("match".equals(message)) {
                        pushMessage = handleMatch(data);
                    } else
                        pushMessage = getPushMessageText(data);
                }

                SchnopsnLog.v("PUSH Gcm Received data:" + data);

                sendNotification(pushMessage, remoteMessage.getData().get("message"));
            }

        } catch (JSONException e) {
            SchnopsnLog.v("PUSH JSON Exception at PUSH NOTIFICATION");
        }
    }

    /**
     * Needs "nam" and "elo"; if either is missing the JSONException is caught and null is
     * returned. optLong gives 0 when "cre" is absent, so e.g. cre=50 picks the stake text with
     * name, elo and 50, while no cre picks the plain challenge text.
     */
    private String handleMatch(JSONObject data) {

        String text = null;

        try {
            String name = data.getString("nam");
            long elo = data.getLong("elo");
            Long stake = data.optLong("cre");

            if (stake > 0) {
                text = SchnopsnLog.formatResource(getString(R.string.challengeStakeText), name, elo, stake);
            } else
                text = SchnopsnLog.formatResource(getString(R.string.challengeText), name, elo);


        } catch (JSONException e) {
            e.printStackTrace();
        }

        return text;
    }

    /**
     * A missing "id" yields 0, so all such pushes share notification id 0 and replace each other.
     */
    private int getMessageIDFromType(JSONObject data) {
        int val = data.optInt("id");
        return Integer.valueOf(val);
    }

    /**
     * Takes the first entry of "params" when a type is present; any other case falls through to
     * the fixed fallback text.
     */
    private String getPushMessageText(JSONObject data) {


        String text = null;

        try {
            String type = data.optString("type", null);
            if (type != null) {
                JSONArray params = data.optJSONArray("params");

                if (params != null && params.length() > 0) {
                    text = params.getString(0);
                }
            }

        } catch (JSONException e) {
            SchnopsnLog.v("JSON Exception at Push Message:", e);
        }


        if (text == null) {
            text = "A Bummerl geht immer - Wie wäre es mit einer Partie bei Schnopsn Online?";
        }

        return text;
    }

    /**
     * Create and show a notification containing the received FCM message.
     *
     * @param message   Message payload received from FCM.
     * @param datastuff Object containing FirebaseMessagingServic Payload as extra.
     */
    private void sendNotification(String message, String datastuff) {
        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        try {
            JSONObject data = new JSONObject(datastuff);

            // Falls back to a fixed app title when the payload carries none.
            String title = data.optString("title", null);
            if (title == null) {
                title = "Schnopsn Online";
            }


            Intent intent = new Intent(this, AndroidLauncher.class);
            int id = getMessageIDFromType(data);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.putExtra("json", datastuff);
            intent.putExtra("message", message);
            intent.putExtra("notificationid", id);
            // With CLEAR_TOP and SINGLE_TOP a running AndroidLauncher on top gets the intent in
            // its existing instance instead of a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code; FLAG_IMMUTABLE is required on recent Android releases.
            int pIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;

            // The notification id is the request code, so each notification in the shade keeps
            // its own PendingIntent with its own json and message.
            PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent, pIntentFlag);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Channels exist only from Android O on; creating an existing channel again on each
            // push does not reset settings the user has changed.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String CHANNEL_ID = "schnopsn_channel";
                NotificationChannel notificationChannel =
                        new NotificationChannel(
                                CHANNEL_ID,
                                "My Notifications",
                                NotificationManager.IMPORTANCE_MAX);
                notificationChannel.setDescription("Schnopsn Online");
                // Configure the notification channel.
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
                notificationChannel.enableVibration(true);

                notificationManager.createNotificationChannel(notificationChannel);
            }

            // This channel id must match CHANNEL_ID above; older Android releases ignore it.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "schnopsn_channel");
            builder.setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(R.drawable.ic_heart)
                    .setTicker(message)
                    .setColor(0xFF000000)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentInfo("Info");
            // Notifying with an id that is already shown replaces that notification instead of
            // adding a new one.
            notificationManager.notify(id, builder.build());

        } catch (JSONException e) {
            SchnopsnLog.v("JSON Exception at Push Message:", e);
        }
    }


    /**
     * Asynchronous: devtoken is set only when the task completes, so code that reads it right
     * after this call may still see null or an earlier token.
     */
    public static void getDeviceToken(Activity ac) {

        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // On failure the stored token is left as it was and the error is only
                            // logged.
                            if (!task.isSuccessful()) {
                                SchnopsnLog.v("FCMTOKEN: Fetching FCM registration token failed" + SchnopsnUtils.stackTraceToString(task.getException()));
                                return;
                            }

                            // Get new FCM registration token
                            String token = task.getResult();


                            SchnopsnLog.v("FCMTOKEN: FCM Token fetched successful");
                            setDevToken(token);

                        }
                    });
        } catch (Exception e) {
            SchnopsnLog.v("FCMTOKEN: Error getting Firebase device token:" + SchnopsnUtils.stackTraceToString(e));
        }
    }
}
