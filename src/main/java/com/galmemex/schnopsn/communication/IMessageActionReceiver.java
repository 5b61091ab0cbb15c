package com.galmemex.schnopsn.communication;

/**
 * Listens for the message action ids (MessageReceiver.notifyMessage) named in getReactions.
 */
public interface IMessageActionReceiver {
    int[] getReactions();

    void actionReceived(int action);

    String getReceiverName();
}
