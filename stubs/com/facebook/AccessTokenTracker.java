// Stand-in for the Facebook SDK: told of every change of the current access token from its creation on.
package com.facebook;

public abstract class AccessTokenTracker {
    protected AccessTokenTracker() {
        AccessToken.trackers.add(this);
    }

    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken);
}
