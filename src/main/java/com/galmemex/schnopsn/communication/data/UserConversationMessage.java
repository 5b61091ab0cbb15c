/*
 * Holds one conversation message, either parsed from JSON by the second constructor or created
 * empty and filled through setters. Interaction fields (friend request, token, tournament, coupon,
 * result) sit beside the text, and textExtendedForBubble is local state never read from JSON.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One message of a conversation. forUser is the recipient; friendrequest, tournamentID, coupon and
 * tournamentResultID mark system messages that carry an interaction. JSON keys: id, text, forUser,
 * timestamp (ms), friendrequest, friendrequestStatus, token, tournamentID, coupon,
 * tournamentResultID.
 */
public class UserConversationMessage {
    private Long id;
    private String text;
    private Long forUser;
    /**
     * A primitive, so a message built with the no-argument constructor reports 0 until
     * setTimestamp is called.
     */
    private long timestamp;
    /**
     * Boxed Integer, like tournamentID: null after the no-argument constructor, but always set by
     * the JSON constructor.
     */
    private Integer friendrequest;
    private int friendrequestStatus;
    private String token;
    private Integer tournamentID;
    private String coupon;
    private Long tournamentResultID;
    private boolean textExtendedForBubble;

    public UserConversationMessage() {
    }

    public UserConversationMessage(JSONObject jo) {
        id = jo.optLong("id");
        text = jo.optString("text");
        forUser = jo.optLong("forUser");
        timestamp = jo.optLong("timestamp");
        friendrequest = jo.optInt("friendrequest");
        friendrequestStatus = jo.optInt("friendrequestStatus");
        // token and coupon pass null as the fallback, so they can stay null, whereas text uses the
        // one-argument optString.
        token = jo.optString("token", null);
        tournamentID = jo.optInt("tournamentID");
        coupon = jo.optString("coupon", null);
        tournamentResultID = jo.optLong("tournamentResultID");
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Long getForUser() {
        return forUser;
    }

    public void setForUser(long forUser) {
        this.forUser = forUser;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public Integer getFriendrequest() {
        return friendrequest;
    }

    /**
     * Narrows the long to int, so values outside the int range wrap: 2147483648 becomes
     * -2147483648.
     */
    public void setFriendrequest(long friendrequest) {
        this.friendrequest = (int) friendrequest;
    }

    public int getFriendrequestStatus() {
        return friendrequestStatus;
    }

    /**
     * Applies the same int narrowing as setFriendrequest.
     */
    public void setFriendrequestStatus(long friendrequestStatus) {
        this.friendrequestStatus = (int) friendrequestStatus;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getTournamentID() {
        return tournamentID;
    }

    public String getCoupon() {
        return coupon;
    }

    public Long getTournamentResultID() {
        return tournamentResultID;
    }

    /**
     * Starts false and changes only through its setter; neither constructor touches it.
     */
    public boolean isTextExtendedForBubble() {
        return textExtendedForBubble;
    }

    public void setTextExtendedForBubble(boolean textExtendedForBubble) {
        this.textExtendedForBubble = textExtendedForBubble;
    }
}
