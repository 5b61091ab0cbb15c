/*
 * Collects leveled log lines in a bounded in-memory buffer of at most 360 entries, mirrors each
 * line to the Firebase logger when Crashlytics logging is enabled, and records analytics events in
 * a persisted JSON list. Each public level method funnels into log(), which truncates the message,
 * tags it with the session key, stores it through addLog() when debug is enabled and then forwards
 * it. addLog() assigns sequence numbers under the buffer lock and triggers log uploads, preference
 * snapshots and periodic server markers. Settings come from SchnopsnSettingsData when an instance
 * exists; otherwise defaults are used.
 */
package com.galmemex.schnopsn.utility;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.galmemex.schnopsn.communication.LogServerManager;
import com.galmemex.schnopsn.communication.MessageManager;
import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Pattern;

public class SchnopsnLog {

    public static final String LOG_PREFERENCES = "SchnopsnLogPreferences";
    private static final String TAG = "Schnopsn";
    private static final int DEBUG = 1;
    private static final int ERROR = 2;
    private static final int INFO = 3;
    private static final int VERBOSE = 4;
    private static final int WARN = 5;
    /**
     * Oldest-first log buffer; every read or write of it also holds its monitor, so iteration,
     * size checks and trimming happen as one step.
     */
    private final static ConcurrentLinkedQueue<SchnopsnLogEntry> logList = new ConcurrentLinkedQueue<>();
    private static final ConcurrentHashMap<String, Long> memobj = new ConcurrentHashMap<>();
    /**
     * Capacity of logList; once it is reached, each new entry drops the oldest, so storing entry
     * 361 evicts sequence 0.
     */
    private static final int maxLogs = 360;
    /**
     * Next sequence number for a stored entry; it is incremented only inside addLog under the
     * logList lock.
     */
    public static long logSequence = 0;
    /**
     * Counter stamped as "seq" into each event's details and incremented after use.
     */
    public static long eventSequence = 0;
    public static IFirebaseLogger firebaseLogger;
    private static Preferences prefs;
    /**
     * Holds the "LOG" preference as read before its first overwrite in this process; toStringLog()
     * prepends it until clearLog() resets it.
     */
    private static String previousLog = null;
    private static boolean prevLogGotten = false;
    /**
     * Six-character lowercase key prefixed to every message as #key#, so lines from one process
     * can be grouped.
     */
    public static String logSession = SchnopsnUtils.getAlphanumericKey(6).toLowerCase();

    /**
     * Concatenates entries oldest-first and places the preserved earlier log ahead of them between
     * PREVLOG markers. On OutOfMemoryError the buffer is emptied and a marker string is returned
     * instead.
     */
    public static String toStringLog() {
        try {
            StringBuilder sb = new StringBuilder();
            synchronized (logList){
                for (SchnopsnLogEntry sle : logList) {
                    sb.append(sle.toString());
                }
            }
            String x = sb.toString();

            if (previousLog != null)
                x = "<PREVLOG>\n" + previousLog + "</PREVLOG>\n" + x;
            return x;
        } catch (Exception e) {
            return "LOGEXCEPTION";
        } catch (OutOfMemoryError oom) {
            clearLoglist();
            return "LOG OUT OF MEMORY";
        }
    }

    public static void v(String msg) {
        log(VERBOSE, msg);
    }

    /**
     * Opened lazily; it stays null while no libGDX application exists, so callers must null-check
     * the result.
     */
    public static Preferences getLogPrefs() {
        if (prefs == null && Gdx.app != null)
            prefs = Gdx.app.getPreferences(LOG_PREFERENCES);
        return prefs;
    }

    public static void d(String msg) {
        log(DEBUG, msg);
    }

    /**
     * String.valueOf turns a null message into the text null, so log() can still measure its
     * length.
     */
    public static void e(Exception e) {
        log(ERROR, String.valueOf(e.getMessage()));
    }

    public static void e(String msg) {
        log(ERROR, msg);
    }

    /**
     * Besides the local INFO line, sends the message to Firebase as a custom error when
     * Crashlytics logging is enabled.
     */
    public static void iStrange(String msg) {
        log(INFO, "STRANGEOCCURENCE: " + msg);
        crashlyticsToServer("STRANGE: " + msg);
    }

    public static void i(String msg) {
        log(INFO, msg);
    }

    public static void w(String msg) {
        log(WARN, msg);
    }

    /**
     * Allows 10000 characters before truncation instead of the default 400.
     */
    public static void iLong(String msg) {
        log(INFO, msg, 10000);
    }

    public static void v(String tag, Throwable t) {
        v(tag + ": " + getStackTraceString(t));
    }

    public static void w(String tag, Throwable t) {
        w(tag + ": " + getStackTraceString(t));
    }

    public static void e(String tag, Throwable t) {
        e(tag + ": " + getStackTraceString(t));
    }

    /**
     * Renders the full stack trace, including causes, into a string through printStackTrace.
     */
    private static String getStackTraceString(Throwable e) {
        final StringWriter sw = new StringWriter();
        final PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    private static void log(int lvl, String msg) {
        log(lvl, msg, 400);
    }

    /**
     * Without a settings instance, both debug storage and Crashlytics forwarding default to on. A
     * 500-character message with trmax 400 keeps 400 characters followed by [...]. When debug
     * storage is off, the forwarded line carries sequence 0. Any exception or OutOfMemoryError
     * empties the buffer instead of propagating to the caller.
     */
    private static void log(int lvl, String msg, int trmax) {

        boolean debugEnabled = true;
        boolean logToPreferences = false;
        if (SchnopsnSettingsData.hasInstance()) {
            debugEnabled = SchnopsnSettingsData.getInstance().isDebugEnabled();
            logToPreferences = SchnopsnSettingsData.getInstance().isLogToPreferences();
        }
        try {
            String msgtrunc = msg;
            if (msg.length() > trmax) {
                msgtrunc = msg.substring(0, trmax) + "[...]";
            }

            msgtrunc = "#" + logSession + "# " + msgtrunc;

            long sequenceTemp = 0;
            if (debugEnabled) {
                SchnopsnLogEntry temp = addLog(getLetterFromLvl(lvl), msgtrunc, logToPreferences);
                sequenceTemp = temp.getSequence();
            }

            Date dateLog = new Date();
            String logString = sequenceTemp + " - " + SchnopsnLogEntry.sf.get().format(dateLog) + ":" + msgtrunc;

            boolean crashlyticsLogEnabled = true;
            boolean devMode = false;
            if (SchnopsnSettingsData.hasInstance()) {
                crashlyticsLogEnabled = SchnopsnSettingsData.getInstance().isCrashlyticsLogEnabled();
                devMode = SchnopsnSettingsData.getInstance().isDevMode();
            }
            if (firebaseLogger != null) {
                if (crashlyticsLogEnabled) {
                    firebaseLogger.crashLog(logString);
                }
            }
            if (devMode) System.out.println("SL " + logString);
        } catch (Exception e) {
            clearLoglist();
            System.out.println("EXCEPTION AT LOGGING " + SchnopsnUtils.stackTraceToString(e));

        } catch (OutOfMemoryError oom) {
            System.out.println("OUT OF MEMORY AT LOGGING");
            clearLoglist();
        }
    }

    private static void clearLoglist() {
        synchronized (logList){
            logList.clear();
        }
    }

    /**
     * Entries carrying a debug or debugnew type marker are handed back without being stored and
     * without advancing logSequence.
     */
    private static SchnopsnLogEntry addLog(String letter, String msgtrunc, boolean logToPreferences) {
        Date dateLog = new Date();
        SchnopsnLogEntry sle = new SchnopsnLogEntry(msgtrunc, dateLog, logSequence, letter);
        // debug messages are not stored in the log list
        if (msgtrunc.contains("\"type\":\"debug\"") || msgtrunc.startsWith("SEND debug") || msgtrunc.contains("\"type\":\"debugnew\"") || msgtrunc.startsWith("SEND debugnew")){
            return sle;
        }

        // Sequence assignment, increment and eviction share one lock, so concurrent callers get
        // distinct numbers in buffer order.
        synchronized (logList) {
            sle.setSequence(logSequence);
            logSequence++;
            if (logList.size() >= maxLogs) {
                logList.poll();
            }
            logList.add(sle);
        }

        if (logToPreferences) {
            saveLastLog();
        }

        // Checked after the increment: when logSequence reaches a multiple of 270 such as 540 and
        // more than 180 entries are held, a log upload is attempted.
        if (logSequence % 270 == 0 && logSize() > 180) {
            MessageManager.trySendLog();
        }
        // Every 400th stored entry sends a LOG400 marker, and only when both Crashlytics settings
        // are on.
        if (logSequence > 0 && logSequence % 400 == 0) {
            if (SchnopsnSettingsData.hasInstance() && SchnopsnSettingsData.getInstance().isCrashlyticsLogEnabled()) {
                if (SchnopsnSettingsData.getInstance().isCrashlyticsFullClientLog() && firebaseLogger != null) {
                    firebaseLogger.customLogToServer("LOG400");
                }
            }
        }
        return sle;
    }

    /**
     * Reads the old LOG value once, before the first write, so the previous session's log survives
     * in previousLog, then overwrites the preference with the full current log. Failures are
     * swallowed so that logging does not throw.
     */
    private static void saveLastLog() {
        try {
            getLogPrefs();
            if (prefs != null) {
                synchronized (prefs) {
                    if (!prevLogGotten) {
                        previousLog = prefs.getString("LOG");
                        prevLogGotten = true;
                    }
                    prefs.putString("LOG", toStringLog());
                    prefs.flush();
                }
            }
        } catch (Exception e) {
            //handled internalexception
        }
    }

    /**
     * Drops entries whose sequence is below upto, so upto 100 removes 0 to 99, and discards the
     * previous-run log. Matches are collected first and removed afterwards, so the queue is not
     * altered while it is being iterated.
     */
    public static void clearLog(long upto) {
        previousLog = null;
        List<SchnopsnLogEntry> toDel = new ArrayList<>();
        synchronized (logList) {
            for (SchnopsnLogEntry sle : logList) {
                if (sle.sequence < upto) {
                    toDel.add(sle);
                }
            }
            for (SchnopsnLogEntry delete : toDel) {
                logList.remove(delete);
            }
        }

    }

    public static void crashlyticsToServer(String msg) {

        if (firebaseLogger == null || msg == null) {
            return;
        }
        if (SchnopsnSettingsData.hasInstance() && SchnopsnSettingsData.getInstance().isCrashlyticsLogEnabled()) {
            firebaseLogger.customError(msg);
        }
    }

    /**
     * Appends an event object to the stored event list and saves it. The caller's details object,
     * or a new one when it is null, receives timestamp, identity, version, language and
     * event-sequence fields. Whenever the saved list length is a multiple of five, the events are
     * sent. Null or empty names are ignored, and errors are only logged at verbose level.
     */
    public static void addEvent(String event, JSONObject details) {
        if (event == null || event.length() <= 0) {
            return;
        }
        try {
            JSONArray eventList = SchnopsnSettingsData.getInstance().loadEvents();
            Calendar cal = Calendar.getInstance();
            int timeDiff = cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET);
            Long utcMillis = cal.getTimeInMillis() + timeDiff;
            JSONObject detailsObject = new JSONObject();
            detailsObject.put("event", event);

            if (details == null) {
                details = new JSONObject();
            }
            details.put("utc_timestamp_millis", utcMillis);
            SchnopsnSettingsData ssd = SchnopsnSettingsData.getInstance();
            details.put("uuid", ssd.getLocalref());
            details.put("version", ssd.getVersionNumber());
            details.put("osVersion", ssd.getOsVersion());
            details.put("language", TranslationManager.getLanguage());
            details.put("seq", eventSequence++);
            detailsObject.put("details", details);
            detailsObject.put("time", new Date().getTime());

            detailsObject.put("logsession", logSession);
            // Records the log position at the moment of the event, tying each event to the
            // surrounding log lines.
            detailsObject.put("logsequence", logSequence);
            eventList.put(detailsObject);


            SchnopsnSettingsData.getInstance().saveEvents(eventList);
            v("events saved with size " + eventList.length());
            if (eventList.length() % 5 == 0) {
                LogServerManager.getInstance().sendEvents();
            }
        } catch (Exception e) {
            v("INTMAN Problem saving eventlist " + SchnopsnUtils.stackTraceToString(e));
        }
    }

    public static void logScreen(String s) {
        logScreen(s, null);
    }

    /**
     * Logs the screen locally, reports it to Firebase if a logger is set, then stores it as an
     * event.
     */
    public static void logScreen(String event, JSONObject details) {
        v("SCREEN: " + event);
        if (firebaseLogger != null) {
            firebaseLogger.logScreen(event);
        }

        addEvent(event, details);
    }

    public static void logEvent(String event, JSONObject details) {
        v("EVENT: " + event);
        if (firebaseLogger != null) {
            firebaseLogger.logEvent(event, details);
        }
        addEvent(event, details);
    }

    public static void mem(String tag) {
    }

    @SuppressWarnings({"unused", "SameParameterValue"})
    public static void registerMemObject(String classname, boolean constructor) {
    }

    @SuppressWarnings("unused")
    public static void memStats() {
    }

    @SuppressWarnings("unused")
    public static void trace(String s) {
    }

    public static int logSize() {
        return logList.size();
    }

    /**
     * Converts the placeholders %@ and %ld, and their positional $@ and $ld forms, into Java %s
     * and %d before calling String.format; "%1$@ has %ld" becomes "%1$s has %d". On any format
     * error the unmodified input is returned.
     */
    public static String formatResource(String s, Object... vars) {
        if (s == null) {
            return null;
        }
        String msg = s;
        try {
            msg = msg.replaceAll(Pattern.quote("%@"), "%s");
            msg = msg.replace("$@", "$s");
            msg = msg.replaceAll(Pattern.quote("%ld"), "%d");
            msg = msg.replace("$ld", "$d");
            msg = String.format(msg, vars);
        } catch (Exception e) {
            msg = s;
        }
        return msg;
    }

    /**
     * Unknown levels map to an empty letter.
     */
    private static String getLetterFromLvl(int i) {
        if (i == DEBUG)
            return "d";
        if (i == ERROR)
            return "e";
        if (i == INFO)
            return "i";
        if (i == VERBOSE)
            return "v";
        if (i == WARN)
            return "w";
        return "";
    }
}
