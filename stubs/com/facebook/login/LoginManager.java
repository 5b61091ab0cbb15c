// Stand-in for the Facebook SDK (sign-in service): login opens the login screen for a result.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * The screen's result (passed on by the activity through CallbackManager.onActivityResult) carries the
 * signed-in account's Graph data as JSON in the extra "account"; it becomes the current access token with the
 * asked permissions.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 0xFB00;
    private static LoginManager instance;
    private Set<String> askedPermissions = new HashSet<>();

    public static LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            String account = data != null ? data.getStringExtra("account") : null;
            if (resultCode != Activity.RESULT_OK) {
                callback.onCancel();
            } else if (account == null) {
                callback.onError(new FacebookException("Login screen returned no account"));
            } else {
                try {
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), askedPermissions, new JSONObject(account));
                    AccessToken.setCurrentAccessToken(token);
                    callback.onSuccess(new LoginResult(token));
                } catch (JSONException e) {
                    callback.onError(new FacebookException("Malformed account: " + e.getMessage()));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        askedPermissions = new HashSet<>(permissions);
        activity.startActivityForResult(new Intent("com.facebook.LOGIN").putStringArrayListExtra("permissions", new ArrayList<>(askedPermissions)), REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
