package com.galmemex.schnopsn.utility.realtimedb;

/**
 * The emoji node of a game in the realtime database: the emoji, who sent it and when (the time
 * makes a repeated emoji a new value).
 */
public class EmojiRDB {
    private String name;
    private long senderId;
    private long timeStamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSenderId() {
        return senderId;
    }

    public void setSenderId(long senderId) {
        this.senderId = senderId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }
}
