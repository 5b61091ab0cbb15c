// Stand-in for the Facebook SDK: a Graph request answered from the account data of its access token.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * "me" gives the profile, "me/friends" the friends who use the app ("installed"), "me/invitable_friends"
 * those who don't, "me/apprequests" the requests received; lists come in pages of PAGE_SIZE, objects with the
 * asked "fields" (default id and name). An unknown path or no account gives an empty answer. The answer
 * arrives later on the main thread.
 */
public class GraphRequest {
    /**
     * Pages here always have this size, and the "limit" parameter, which the Graph API honours, is
     * ignored.
     */
    static final int PAGE_SIZE = 25;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String graphPath;
    private final int offset;
    private Bundle parameters;
    private Callback callback;

    /**
     * The HTTP method is ignored here, while the real SDK sends the request with it.
     */
    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod) {
        this(accessToken, graphPath, parameters, 0);
    }

    private GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, int offset) {
        this.accessToken = accessToken;
        this.graphPath = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
        this.parameters = parameters != null ? parameters : new Bundle();
        this.offset = offset;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        GraphRequest request = new GraphRequest(accessToken, "me", null, HttpMethod.GET);
        request.setCallback(response -> callback.onCompleted(response.getJSONObject(), response));
        return request;
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(() -> {
            GraphResponse response = answer();
            if (callback != null) {
                callback.onCompleted(response);
            }
        });
    }

    private GraphResponse answer() {
        JSONObject account = accessToken != null ? accessToken.account : null;
        if (account == null) {
            // Without an account, or for an unknown path, this stub answers with no body and no
            // error, where the real SDK reports an error.
            return new GraphResponse(null, null);
        }
        try {
            if (graphPath.equals("me")) {
                return new GraphResponse(withFields(account), null);
            }
            JSONArray list = new JSONArray();
            if (graphPath.equals("me/apprequests")) {
                list = account.optJSONArray("apprequests") != null ? account.optJSONArray("apprequests") : list;
            } else if (graphPath.equals("me/friends") || graphPath.equals("me/invitable_friends")) {
                boolean installed = graphPath.equals("me/friends");
                JSONArray friends = account.optJSONArray("friends");
                for (int i = 0; friends != null && i < friends.length(); i++) {
                    if (friends.getJSONObject(i).optBoolean("installed") == installed) {
                        list.put(friends.getJSONObject(i));
                    }
                }
            } else {
                return new GraphResponse(null, null);
            }
            JSONArray page = new JSONArray();
            for (int i = offset; i < list.length() && i < offset + PAGE_SIZE; i++) {
                page.put(withFields(list.getJSONObject(i)));
            }
            boolean more = offset + PAGE_SIZE < list.length();
            return new GraphResponse(new JSONObject().put("data", page),
                    more ? new GraphRequest(accessToken, graphPath, parameters, offset + PAGE_SIZE) : null);
        } catch (JSONException e) {
            return new GraphResponse(null, null);
        }
    }

    private JSONObject withFields(JSONObject object) throws JSONException {
        Set<String> fields = new HashSet<>();
        fields.add("id");
        String asked = parameters.getString("fields", "id,name");
        for (String field : asked.split(",")) {
            // Only the name before "." or "(" counts, so "picture.type(large)" returns the stored
            // picture value whole, without the subfield shaping the Graph API does.
            fields.add(field.split("[.(]")[0].trim());
        }
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (fields.contains(key)) {
                result.put(key, object.get(key));
            }
        }
        return result;
    }
}
