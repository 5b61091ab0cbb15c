package com.galmemex.schnopsn.communication;

import com.badlogic.gdx.utils.async.AsyncExecutor;
import com.galmemex.schnopsn.communication.http.HttpMessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnLog;
import com.galmemex.schnopsn.utility.SchnopsnSettingsData;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Uploads the client log, the stored events and the stored ad impressions to the log server the
 * config page names. Each upload is one JSON POST to that URL, in the background:
 * {"type":"debugnew", uuid, resource, user, logsession, force, debugSequence, log},
 * {"type":"events", uuid, events} or {"type":"ads", uuid, ads}. Events and impressions that were
 * accepted are removed from storage. A reply of type Success to the log upload goes to
 * MessageManager.parseMessage, where {"responseTo":"debugnew","debugSequence":n} trims the sent
 * part of the log (it is given "sequence":-99 there to pass the sequence check).
 */
public class LogServerManager {
    private static LogServerManager instance;

    private final AsyncExecutor executor = new AsyncExecutor(1, "LogServer");
    private final AtomicBoolean logRunning = new AtomicBoolean(false);
    private volatile String logServer;

    public static synchronized LogServerManager getInstance() {
        if (instance == null) {
            instance = new LogServerManager();
        }
        return instance;
    }

    public void setLogServer(String logServer) {
        this.logServer = logServer;
    }

    /**
     * Without force, an upload still running makes this one unnecessary.
     */
    public void sendLog(boolean force) {
        if (logServer == null || (logRunning.getAndSet(true) && !force)) {
            return;
        }
        executor.submit(() -> {
            try {
                SchnopsnSettingsData sdata = SchnopsnSettingsData.getInstance();
                JSONObject jo = base("debugnew");
                jo.put("resource", sdata.getRid());
                jo.put("user", sdata.getServerUserID());
                jo.put("logsession", SchnopsnLog.logSession);
                jo.put("force", force);
                jo.put("debugSequence", SchnopsnLog.logSequence);
                jo.put("log", SchnopsnLog.toStringLog());
                String reply = post(jo);
                if (reply != null && reply.startsWith("{") && "Success".equals(new JSONObject(reply).optString("type"))) {
                    JSONObject r = new JSONObject(reply);
                    r.put("sequence", -99);
                    MessageManager.getInstance().parseMessage(r.toString());
                }
            } finally {
                logRunning.set(false);
            }
            return null;
        });
    }

    public void sendEvents() {
        if (logServer == null) {
            return;
        }
        executor.submit(() -> {
            JSONArray events = SchnopsnSettingsData.getInstance().loadEvents();
            if (events.length() > 0) {
                long last = 0;
                for (int i = 0; i < events.length(); i++) {
                    last = Math.max(last, events.getJSONObject(i).optLong("time"));
                }
                JSONObject jo = base("events");
                jo.put("events", events);
                if (post(jo) != null) {
                    SchnopsnSettingsData.getInstance().clearEvents(last);
                }
            }
            return null;
        });
    }

    public void sendAds() {
        if (logServer == null) {
            return;
        }
        executor.submit(() -> {
            JSONArray ads = SchnopsnSettingsData.getInstance().loadAds();
            if (ads.length() > 0) {
                JSONObject jo = base("ads");
                jo.put("ads", ads);
                if (post(jo) != null) {
                    SchnopsnSettingsData.getInstance().clearAds();
                }
            }
            return null;
        });
    }

    private JSONObject base(String type) {
        JSONObject jo = new JSONObject();
        jo.put("type", type);
        jo.put("uuid", SchnopsnSettingsData.getInstance().getLocalref());
        return jo;
    }

    /**
     * The reply, or null when the upload failed.
     */
    private String post(JSONObject jo) {
        String reply = HttpMessageManager.doSendHttpMessage(logServer, jo.toString());
        return "ERROR".equals(reply) ? null : reply;
    }
}
