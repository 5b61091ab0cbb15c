/*
 * Receives the asynchronous results of FacebookDelegate requests; AndroidFacebookManager calls
 * these from SDK callbacks only when a listener is set.
 */
package com.galmemex.schnopsn;

import com.galmemex.schnopsn.communication.data.FacebookUser;

import java.util.List;

public interface FacebookListener
{
    void onUserReceived(FacebookUser user, String token);

    void onUserFriendsReceived(List<FacebookUser> friendUsers);

    void onInvitableFriendsReceived(List<FacebookUser> friendUsers);

    void onFriendsInvited(String id);
}
