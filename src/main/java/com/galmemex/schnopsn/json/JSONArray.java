/*
 * Wraps a Gson JsonArray and reads its elements by index through the conversion helpers of
 * JSONObject, so arrays and objects turn values into booleans, numbers and strings by the same
 * rules. The tree is shared, not copied: a JSONObject taken from an element, or a JSONObject or
 * JSONArray put into the array, works on the same Gson nodes.
 */
package com.galmemex.schnopsn.json;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * A JSON array in the org.json manner, kept as a Gson tree (see JSONObject). get* throw a
 * JSONException for an index out of range or a wrong type.
 */
public class JSONArray {

    /**
     * Package-private so JSONObject.wrap can add this array's tree to another container without
     * copying it.
     */
    final JsonArray arr;

    public JSONArray() {
        this(new JsonArray());
    }

    public JSONArray(String json) {
        this(array(JSONObject.parse(json)));
    }

    JSONArray(JsonArray arr) {
        this.arr = arr;
    }

    private static JsonArray array(JsonElement e) {
        if (!e.isJsonArray()) {
            throw new JSONException("Not a JSON array: " + e);
        }
        return e.getAsJsonArray();
    }

    private JsonElement value(int index) {
        // A stored JSON null counts as missing, so getString on it throws instead of returning the
        // text null.
        if (index < 0 || index >= arr.size() || arr.get(index).isJsonNull()) {
            throw new JSONException("JSONArray[" + index + "] not found.");
        }
        return arr.get(index);
    }

    public int length() {
        return arr.size();
    }

    public boolean getBoolean(int index) {
        return JSONObject.toBoolean(value(index), "JSONArray[" + index + "]");
    }

    public long getLong(int index) {
        return JSONObject.toNumber(value(index), "JSONArray[" + index + "]").longValue();
    }

    public String getString(int index) {
        return JSONObject.toStr(value(index));
    }

    public JSONObject getJSONObject(int index) {
        JsonElement e = value(index);
        if (!e.isJsonObject()) {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
        }
        return new JSONObject(e.getAsJsonObject());
    }

    public JSONObject optJSONObject(int index) {
        // Never throws: an index out of range, a null element or an element of another type all
        // give null.
        return index >= 0 && index < arr.size() && arr.get(index).isJsonObject() ? new JSONObject(arr.get(index).getAsJsonObject()) : null;
    }

    public JSONArray put(Object value) {
        // Unlike JSONObject.put, a null here is kept as a JSON null element; a NaN or infinite
        // number throws.
        arr.add(JSONObject.wrap(value));
        return this;
    }

    @Override
    public String toString() {
        return arr.toString();
    }
}
