package com.galmemex.schnopsn.utility.realtimedb;

import com.galmemex.schnopsn.actors.coregame.EmojiListener;
import com.galmemex.schnopsn.communication.MessageReceiver;
import com.galmemex.schnopsn.communication.data.XMPPUser;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.Map;

/**
 * The game's access to the platform realtime database (set by the launcher; without one there is
 * no emoji exchange and no online list from it). The online list it reports updates the online
 * status of the users the receiver knows.
 */
public class RealtimeManager {
    private static RealtimeManager instance;
    private IRealtimeDatabase database;

    public static RealtimeManager getInstance() {
        if (instance == null) {
            instance = new RealtimeManager();
        }
        return instance;
    }

    public void setDatabase(IRealtimeDatabase database) {
        this.database = database;
    }

    public void addUserListener() {
        if (database != null) {
            database.addUserListener();
        }
    }

    public void addEmojiListener(long gameId, EmojiListener listener) {
        if (database != null) {
            database.addEmojiListener(gameId, listener);
        }
    }

    public void sendEmoji(String emojiName) {
        if (database != null) {
            database.sendEmoji(emojiName);
        }
    }

    public void removeEmojiListener() {
        if (database != null) {
            database.removeEmojiListener();
        }
    }

    /**
     * Known users in the list count as online, known users that were online and are missing as
     * offline; the friend list is then redrawn (50).
     */
    public void userListGotten(Map<Long, JSONObject> users) {
        MessageReceiver receiver = MessageReceiver.getInstance();
        for (XMPPUser user : receiver.getUserdat().values()) {
            boolean online = users.containsKey(user.getId());
            if (online && user.getStatus() <= XMPPUser.STATUS_OFFLINE) {
                user.setStatus(XMPPUser.STATUS_ONLINE);
            } else if (!online && user.getStatus() == XMPPUser.STATUS_ONLINE) {
                user.setStatus(XMPPUser.STATUS_OFFLINE);
            }
        }
        receiver.notifyMessage(50);
    }
}
