package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * A Facebook user as the Graph API describes it ({"id", "name", "picture":{"data":{"url"}}}),
 * plus, once the game server has matched it, the id of the player's game account (uid).
 */
public class FacebookUser {
    private String id;
    private String name;
    private String pictureUrl;
    private Long uid;

    public void parseOtherJSON(String json) {
        JSONObject jo = new JSONObject(json);
        id = jo.optString("id");
        name = jo.optString("name");
        JSONObject picture = jo.optJSONObject("picture");
        JSONObject data = picture != null ? picture.optJSONObject("data") : null;
        pictureUrl = data != null ? data.optString("url", null) : null;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPictureUrl() {
        return pictureUrl;
    }

    public Long getUid() {
        return uid;
    }

    public void setUid(Long uid) {
        this.uid = uid;
    }
}
