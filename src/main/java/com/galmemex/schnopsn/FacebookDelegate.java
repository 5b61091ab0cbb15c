/*
 * Contract that AndroidFacebookManager implements for login, permissions, user and friend queries,
 * invites and sharing; query results arrive later through the FacebookListener set with
 * setFacebookListener.
 */
package com.galmemex.schnopsn;

import com.galmemex.schnopsn.communication.data.FacebookUser;

import java.util.List;

public interface FacebookDelegate
{
    void setFacebookListener(FacebookListener l);

    FacebookUser getUser();

    boolean isLoggedIn();

    boolean isPermissionGranted(String permission);

    void setPermissions(String... permissions);
    void login();

    void logout();
    void requestUser();

    void requestInvitableFriends();

    void requestUserFriends();

    void sendInvites(List<String> ids, String message, String info);
    void shareAchievement(String url, String message, String description);

    List<String> getFacebookInviteIds();
}
