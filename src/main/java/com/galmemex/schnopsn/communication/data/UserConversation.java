/*
 * Holds one inbox conversation, either parsed from JSON or built empty and filled through setters.
 * The JSON constructor creates the partner user, copies the system flag onto it, and keeps the
 * last-message time twice: as the nullable lastMsgTimestampNum and as the primitive timestamp. A
 * messages list exists only when the JSON carried one.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A conversation with one user as the inbox lists it. The messages themselves arrive separately
 * (conversationmessages). A system conversation marks its user as the system user. JSON keys:
 * user (user object), nUnread, system, lastMsgTimestampNum (ms), lastMsgSender, lastMessageID,
 * lastMsgText, messages (optional array).
 */
public class UserConversation {
    private XMPPUser user;
    private int nUnread;
    private boolean bSystem;
    private Long lastMsgTimestampNum;
    private long lastMsgSender;
    private long lastMessageID;
    private String lastMsgText;
    /**
     * Plain millisecond copy of lastMsgTimestampNum; it stays 0 when the key is absent or the
     * no-argument constructor is used.
     */
    private long timestamp;
    /**
     * Null until a messages array arrives or setMessages is called; an empty array gives an empty
     * list, so null and empty mean different things.
     */
    private List<UserConversationMessage> messages;

    public UserConversation() {
    }

    public UserConversation(JSONObject jo) {
        JSONObject ju = jo.optJSONObject("user");
        if (ju != null) {
            user = new XMPPUser(ju);
        }
        nUnread = jo.optInt("nUnread");
        bSystem = jo.optBoolean("system");
        // Runs after both the user parse and the system read, because it needs the user object and
        // the flag; without a user object the flag lives only in bSystem.
        if (user != null) {
            user.setSystem(bSystem);
        }
        // The has check keeps lastMsgTimestampNum null for a missing key instead of storing a
        // default, so getLastMsgTimestampNum can return null and unboxing it would then throw.
        if (jo.has("lastMsgTimestampNum")) {
            lastMsgTimestampNum = jo.optLong("lastMsgTimestampNum");
            timestamp = lastMsgTimestampNum;
        }
        lastMsgSender = jo.optLong("lastMsgSender");
        lastMessageID = jo.optLong("lastMessageID");
        lastMsgText = jo.optString("lastMsgText");
        JSONArray ja = jo.optJSONArray("messages");
        if (ja != null) {
            messages = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                messages.add(new UserConversationMessage(ja.getJSONObject(i)));
            }
        }
    }

    public XMPPUser getUser() {
        return user;
    }

    public void setUser(XMPPUser user) {
        this.user = user;
    }

    public int getnUnread() {
        return nUnread;
    }

    public void setnUnread(int nUnread) {
        this.nUnread = nUnread;
    }

    public boolean isbSystem() {
        return bSystem;
    }

    public void setbSystem(boolean bSystem) {
        this.bSystem = bSystem;
    }

    public Long getLastMsgTimestampNum() {
        return lastMsgTimestampNum;
    }

    /**
     * Sets only lastMsgTimestampNum; timestamp keeps its old value until setTimestamp is called.
     */
    public void setLastMsgTimestampNum(long lastMsgTimestampNum) {
        this.lastMsgTimestampNum = lastMsgTimestampNum;
    }

    public long getLastMsgSender() {
        return lastMsgSender;
    }

    public void setLastMsgSender(long lastMsgSender) {
        this.lastMsgSender = lastMsgSender;
    }

    public void setLastMessageID(long lastMessageID) {
        this.lastMessageID = lastMessageID;
    }

    public String getLastMsgText() {
        return lastMsgText;
    }

    public void setLastMstText(String lastMsgText) {
        this.lastMsgText = lastMsgText;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public List<UserConversationMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<UserConversationMessage> messages) {
        this.messages = messages;
    }
}
