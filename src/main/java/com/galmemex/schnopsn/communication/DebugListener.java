package com.galmemex.schnopsn.communication;

import com.galmemex.schnopsn.json.JSONObject;

public interface DebugListener {
    void impersonationDone(JSONObject reply);
}
