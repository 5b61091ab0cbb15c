package com.galmemex.schnopsn.utility;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * The platform's crash and analytics reporting, fed by SchnopsnLog.
 */
public interface IFirebaseLogger {
    void crashLog(String line);

    void customError(String message);

    void customLogToServer(String message);

    void logEvent(String event, JSONObject details);

    void logScreen(String screen);
}
