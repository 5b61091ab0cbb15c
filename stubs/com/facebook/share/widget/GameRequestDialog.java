// Stand-in for the Facebook SDK: the game request dialog, opened for a result.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A confirmed dialog sends the request to the content's recipients, or to those picked in the dialog (result
 * extra "to"), under a new request id; a dismissed one cancels.
 */
public class GameRequestDialog {
    public static final int REQUEST_CODE = 0xFB01;
    private final Activity activity;
    private GameRequestContent shown;

    public GameRequestDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        callbackManager.register(REQUEST_CODE, (resultCode, data) -> {
            if (resultCode != Activity.RESULT_OK || shown == null) {
                callback.onCancel();
                return;
            }
            List<String> to = new ArrayList<>(shown.getRecipients());
            if (to.isEmpty() && data != null && data.getStringArrayListExtra("to") != null) {
                to.addAll(data.getStringArrayListExtra("to"));
            }
            shown = null;
            callback.onSuccess(new Result(Long.toString(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE), to));
        });
    }

    public void show(GameRequestContent content) {
        shown = content;
        activity.startActivityForResult(new Intent("com.facebook.GAME_REQUEST"), REQUEST_CODE);
    }

    public static class Result {
        private final String requestId;
        private final List<String> requestRecipients;

        Result(String requestId, List<String> requestRecipients) {
            this.requestId = requestId;
            this.requestRecipients = requestRecipients;
        }

        public String getRequestId() {
            return requestId;
        }

        public List<String> getRequestRecipients() {
            return requestRecipients;
        }
    }
}
