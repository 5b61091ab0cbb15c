package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * A text line drawn over a house ad image. textsize is 1 small, 2 medium, 3 big; textcolor is
 * RGBA8888; the fractions are the position in thousandths of the image size, y from the top.
 */
public class HouseAdText {
    private final String text;
    private final long textcolor;
    private final int textsize;
    private final float textfractionx;
    private final float textfractiony;

    public HouseAdText(JSONObject jo) {
        text = jo.optString("text");
        textcolor = jo.optLong("textcolor", 0xffffffffL);
        textsize = jo.optInt("textsize", 2);
        textfractionx = (float) jo.optDouble("textfractionx", 0);
        textfractiony = (float) jo.optDouble("textfractiony", 0);
    }

    public String getText() {
        return text;
    }

    public long getTextcolor() {
        return textcolor;
    }

    public int getTextsize() {
        return textsize;
    }

    public float getTextfractionx() {
        return textfractionx;
    }

    public float getTextfractiony() {
        return textfractiony;
    }
}
