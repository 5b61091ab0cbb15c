package com.galmemex.schnopsn;

/**
 * Result of GameListener.loginNative. id names the provider ("apple" or "google"), uuid is the
 * provider's user id.
 */
public interface NativeLoginListener {
    void loginSuccessful(String id, String uuid, String email, String username);

    void loginFailed(String id);
}
