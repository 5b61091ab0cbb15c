package com.facebook.login;

import com.facebook.AccessToken;

/**
 * Stand-in for the Facebook SDK: a successful login and its token.
 */
public class LoginResult {
    final AccessToken accessToken;

    LoginResult(AccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
