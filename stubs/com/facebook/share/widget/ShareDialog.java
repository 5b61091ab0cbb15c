// Stand-in for the Facebook SDK: the share dialog, opened for a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareOpenGraphContent;

import java.util.UUID;

/**
 * Content that cannot be shared fails at once; a confirmed dialog posts it under a new post id, a dismissed
 * one cancels.
 */
public class ShareDialog {
    public enum Mode {WEB}

    public static final int REQUEST_CODE = 0xFB02;
    private final Activity activity;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callback = callback;
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(new Sharer.Result(Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE)));
            } else {
                callback.onCancel();
            }
        });
    }

    public void show(ShareOpenGraphContent content, Mode mode) {
        String problem = content.problem();
        if (problem != null) {
            if (callback != null) callback.onError(new FacebookException(problem));
            return;
        }
        activity.startActivityForResult(new Intent("com.facebook.SHARE").putExtra("mode", mode.name()), REQUEST_CODE);
    }
}
