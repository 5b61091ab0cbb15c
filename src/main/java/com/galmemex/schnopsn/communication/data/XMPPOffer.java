package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * A special offer shown once after logon: a store product (productID, as in IAPProduct) with the
 * title, text and image the server chose. JSON keys: productID, title, text, image.
 */
public class XMPPOffer {
    private final String productID;
    private final String title;
    private final String text;
    private final String image;

    public XMPPOffer(JSONObject jo) {
        productID = jo.optString("productID");
        title = jo.optString("title");
        text = jo.optString("text");
        image = jo.optString("image", null);
    }

    public String getProductID() {
        return productID;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getImage() {
        return image;
    }
}
