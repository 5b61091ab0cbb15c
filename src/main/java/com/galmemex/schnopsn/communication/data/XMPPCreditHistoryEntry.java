/*
 * Reads one own-account credit booking from JSON into final fields, formatting the time once in
 * the constructor.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

/**
 * One credit booking of the own account (message credithist). JSON keys: timestamp (ms),
 * change, balance, comment.
 */
public class XMPPCreditHistoryEntry {
    private final String datetime;
    private final long creditChange;
    private final long balance;
    private final String comment;

    public XMPPCreditHistoryEntry(JSONObject jo) {
        // Only the formatted day.month.year hour:minute string is kept and the millisecond value
        // is dropped, so later sorting or reformatting has to parse this text.
        datetime = SchnopsnUtils.convertDateWithFormat(new Date(jo.optLong("timestamp")), "dd.MM.yyyy HH:mm");
        // The JSON key is change, not creditChange.
        creditChange = jo.optLong("change");
        balance = jo.optLong("balance");
        comment = jo.optString("comment");
    }

    public String getDatetime() {
        return datetime;
    }

    public long getCreditChange() {
        return creditChange;
    }

    public long getBalance() {
        return balance;
    }

    public String getComment() {
        return comment;
    }
}
