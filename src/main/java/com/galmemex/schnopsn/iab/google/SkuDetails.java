/*
 * Parses one product-details JSON string into read-only fields plus a numeric price. The
 * constructor does all the work: it keeps the raw JSON for toString, reads each field by key and
 * turns the micro-unit amount into a float. Currency and price can later be overwritten through
 * their setters.
 */
package com.galmemex.schnopsn.iab.google;

import com.galmemex.schnopsn.utility.SchnopsnLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private String mItemType;
    private String mSku;
    private String mType;
    private String mPrice;
    private String mTitle;
    private String mDescription;
    private String mJson;
    private String currency;
    private float currencyPrice;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        SchnopsnLog.v(jsonSkuDetails);
        // optString yields an empty string for a missing key, so absent fields become empty
        // strings, not null.
        mSku = o.optString("productId");
        mType = o.optString("type");
        mPrice = o.optString("price");
        mTitle = o.optString("title");
        mDescription = o.optString("description");

        currency = o.optString("price_currency_code");

        // A missing or non-numeric amount reads as 0, which gives a price of 0. Micros are
        // millionths of the unit, so 1990000 becomes 1.99.
        float price = (float) o.optLong("price_amount_micros");
        price = price / 1000000f;
        currencyPrice = price;

    }

    public String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String toString() {
        return "SkuDetails:" + mJson;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public float getCurrencyPrice() {
        return currencyPrice;
    }

    public void setCurrencyPrice(float currencyPrice) {
        this.currencyPrice = currencyPrice;
    }
}
