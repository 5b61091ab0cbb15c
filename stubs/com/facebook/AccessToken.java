// Stand-in for the Facebook SDK: the token of the signed-in account.
package com.facebook;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * It holds the account's Graph data (profile, friends, app requests) as the login screen returned it;
 * trackers hear of every change of the current token.
 */
public class AccessToken {
    private static AccessToken current;
    static final List<AccessTokenTracker> trackers = new ArrayList<>();

    private final String token;
    private final Set<String> permissions;
    final JSONObject account;

    public AccessToken(String token, Set<String> permissions, JSONObject account) {
        this.token = token;
        this.permissions = permissions;
        this.account = account;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        AccessToken old = current;
        current = accessToken;
        for (AccessTokenTracker tracker : new ArrayList<>(trackers)) {
            tracker.onCurrentAccessTokenChanged(old, accessToken);
        }
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permissions;
    }
}
