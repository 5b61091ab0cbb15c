package com.galmemex.schnopsn.utility.realtimedb;

import com.galmemex.schnopsn.actors.coregame.EmojiListener;

/**
 * The platform's realtime database: who is online, the emoji exchange of a running game and the
 * live tournament scores.
 */
public interface IRealtimeDatabase {
    void addUserListener();

    void removeUserListener();

    void addEmojiListener(long gameId, EmojiListener listener);

    void sendEmoji(String emojiName);

    void removeEmojiListener();

    void getTournamentData(Long id, Long id2, Long id3, Long id4);
}
