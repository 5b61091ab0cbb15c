package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONArray;
import com.galmemex.schnopsn.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An in-house ad offered at logon. The image is mpServer/app/img/ads/creative.png; type, funnelcode
 * and creative are reported back with "show"/"click"; the click target url arrives later in a
 * housead message. expireTime is in seconds. JSON keys: type, funnelcode, creative, expireTime,
 * url, text (array of HouseAdText).
 */
public class HouseAd {
    private final String type;
    private final String funnelcode;
    private final String creative;
    private final Integer expireTime;
    private String url;
    private final List<HouseAdText> text = new ArrayList<>();

    public HouseAd(JSONObject jo) {
        type = jo.optString("type");
        funnelcode = jo.optString("funnelcode");
        creative = jo.optString("creative");
        expireTime = jo.has("expireTime") ? jo.optInt("expireTime") : null;
        url = jo.optString("url", null);
        JSONArray texts = jo.optJSONArray("text");
        if (texts != null) {
            for (int i = 0; i < texts.length(); i++) {
                text.add(new HouseAdText(texts.getJSONObject(i)));
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getFunnelcode() {
        return funnelcode;
    }

    public String getCreative() {
        return creative;
    }

    public Integer getExpireTime() {
        return expireTime;
    }

    public List<HouseAdText> getText() {
        return text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
