package com.galmemex.schnopsn.communication;

/**
 * Told when the friend center has refreshed its user data.
 */
public interface IUserUpdateReceiver {
    void userUpdated();
}
