/*
 * Turns one team-account booking from JSON into an immutable record: the constructor reads every
 * key once into final fields, and the getters only hand them back.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.Date;

/**
 * A booking on the team account. JSON keys: timestamp (ms), username, comment, amount, balance.
 */
public class TeamCreditHistory {
    private final Date timestamp;
    private final String username;
    private final String comment;
    private final Long amount;
    private final Long balance;

    /**
     * Amount and balance come from optLong as primitives and are boxed on assignment, so those
     * fields are never null after construction.
     */
    public TeamCreditHistory(JSONObject jo) {
        timestamp = new Date(jo.optLong("timestamp"));
        username = jo.optString("username");
        comment = jo.optString("comment");
        amount = jo.optLong("amount");
        balance = jo.optLong("balance");
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getUsername() {
        return username;
    }

    public String getComment() {
        return comment;
    }

    public Long getAmount() {
        return amount;
    }

    public Long getBalance() {
        return balance;
    }
}
