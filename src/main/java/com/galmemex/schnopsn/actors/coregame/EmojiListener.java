package com.galmemex.schnopsn.actors.coregame;

/**
 * Receives the emojis the opponent sends during an online game.
 */
public interface EmojiListener {

    void receiveEmoji(String emojiName);
}
