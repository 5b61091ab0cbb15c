/*
 * One message-centre entry, parsed from a JSONObject at construction. The constructor copies each
 * key into a field, using 0 or false for absent numeric and boolean keys. It formats the timestamp
 * once into separate date and time strings and wraps nested senderInfo and recipientInfo objects
 * as XMPPUser. The inbox flag comes from the caller, not from the JSON. The read flag is the only
 * field that setRead can change later.
 */
package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;
import com.galmemex.schnopsn.utility.SchnopsnUtils;

import java.util.Date;

public class MessageCenterItem {

    private String title;
    private String message;
    private String date;
    private String time;
    private String sender;
    private String recipient;
    private long senderId;
    private long msgId;
    private long friendrequest;
    private long tournamentId;
    private long recipientId;
    private long tournamentResultId;
    private String tournamentResultName;
    private long tournamentParticipants;
    private long tournamentRank;
    private long ltimestamp;
    private boolean isInbox;
    private boolean read;
    private boolean autoOpen;
    private boolean redeem;

    private XMPPUser senderInfo;
    private XMPPUser recipientInfo;

    /**
     * isInbox is supplied by the caller, so the same JSON shape can be tagged either way.
     */
    public MessageCenterItem(JSONObject item, boolean isInbox) {
        this.isInbox = isInbox;
        title = item.optString("title");
        message = item.optString("text");
        // Interpreted as milliseconds by new Date below; getTimestamp returns this raw value.
        ltimestamp = item.optLong("timestamp");

        Date date = new Date(ltimestamp);
        // Date and time are formatted here as day.month.four-digit year and 24-hour hour:minute
        // and kept as strings; the accessors never reformat them.
        this.date = SchnopsnUtils.convertDateWithFormat(date, "dd.MM.yyyy");
        this.time = SchnopsnUtils.convertDateWithFormat(date, "HH:mm");

        sender = item.optString("sender");
        recipient = item.optString("recipient");
        // Explicit defaults of 0: a missing senderid therefore makes isSenderSchnopsnTeam return
        // true.
        senderId = item.optLong("senderid", 0);
        msgId = item.optLong("id", 0);
        friendrequest = item.optLong("friendrequest", 0);
        tournamentId = item.optLong("tournamentID", 0);
        recipientId = item.optLong("recipientid", 0);
        tournamentResultId = item.optLong("tournamentResultID", 0);
        tournamentResultName = item.optString("tournamentResultName");
        tournamentParticipants = item.optLong("tournamentParticipants", 0);
        tournamentRank = item.optLong("tournamentRank", 0);
        read = item.optBoolean("read", false);
        autoOpen = item.optBoolean("autoOpen", false);
        redeem = item.optBoolean("redeem", false);

        // Both info fields stay null when optJSONObject returns null, so callers of their getters
        // must check for null.
        JSONObject rec = item.optJSONObject("senderInfo");
        if (rec != null)
            senderInfo = new XMPPUser(rec);
        JSONObject send = item.optJSONObject("recipientInfo");
        if (send != null)
            recipientInfo = new XMPPUser(send);
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public String getTime() {
        return time;
    }

    public String getSender() {
        return sender;
    }

    public long getSenderId() {
        return senderId;
    }

    public long getMsgId() {
        return msgId;
    }

    public long getFriendrequest() {
        return friendrequest;
    }

    private long getTournamentId() {
        return tournamentId;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * The only setter, so read is the one field that can change after parsing.
     */
    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isAutoOpen() {
        return autoOpen;
    }

    public boolean isRedeem() {
        return redeem;
    }

    public String getRecipient() {
        return recipient;
    }

    public long getRecipientId() {
        return recipientId;
    }

    public long getTournamentResultId() {
        return tournamentResultId;
    }

    public String getTournamentResultName() {
        return tournamentResultName;
    }

    public long getTournamentParticipants() {
        return tournamentParticipants;
    }

    public long getTournamentRank() {
        return tournamentRank;
    }

    public long getTimestamp() {
        return ltimestamp;
    }

    /**
     * True for a sender id of 0, which is also the value used when the JSON has no senderid key.
     */
    public boolean isSenderSchnopsnTeam() {
        return senderId == 0;
    }

    public boolean isInbox() {
        return isInbox;
    }

    public XMPPUser getRecipientInfo() {
        return recipientInfo;
    }

    public XMPPUser getSenderInfo() {
        return senderInfo;
    }
}
