/*
 * Wraps a Gson JsonObject and reads and writes it by key, with static helpers that JSONArray
 * shares for parsing text, turning Java values into tree elements and back, and converting
 * elements to booleans, numbers and strings. Reads go through value or optValue, which treat a
 * stored JSON null like an absent key. Objects and arrays handed out or put in wrap the same Gson
 * nodes, so a change made through one shows in the other.
 */
package com.galmemex.schnopsn.json;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.StringReader;
import java.util.Collection;
import java.util.Set;

/**
 * A JSON object in the org.json manner, kept as a Gson tree and parsed as leniently as org.json
 * (unquoted keys and single quotes pass). get* throw a JSONException for a missing key or a wrong
 * type, opt* give a default instead, put(key, null) removes the key, and toString() writes compact
 * JSON without spaces.
 */
public class JSONObject {

    /**
     * Package-private so JSONArray and wrap can reach the tree directly.
     */
    final JsonObject obj;

    public JSONObject() {
        this(new JsonObject());
    }

    public JSONObject(String json) {
        this(object(parse(json)));
    }

    /** The bean's fields become the keys. */
    public JSONObject(Object bean) {
        // Gson leaves out null fields by default, so they give no key; a value that does not
        // serialize to a JSON object makes getAsJsonObject throw.
        this(new Gson().toJsonTree(bean).getAsJsonObject());
    }

    JSONObject(JsonObject obj) {
        this.obj = obj;
    }

    /**
     * Null text makes the StringReader throw, and that, like any other parse error, ends up as a
     * JSONException.
     */
    static JsonElement parse(String json) {
        try {
            JsonReader reader = new JsonReader(new StringReader(json));
            JsonElement e = JsonParser.parseReader(reader);
            // The parser reads only the first value, so this peek rejects anything written after
            // it, such as a second object.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new JSONException("Trailing text in " + json);
            }
            return e;
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException("Not valid JSON: " + json, e);
        }
    }

    private static JsonObject object(JsonElement e) {
        if (!e.isJsonObject()) {
            throw new JSONException("Not a JSON object: " + e);
        }
        return e.getAsJsonObject();
    }

    /**
     * JSONObject and JSONArray values are added by reference, so later changes to them show in the
     * container. A value of any type not tested here, such as a Map, becomes the string of its
     * toString().
     */
    static JsonElement wrap(Object value) {
        if (value == null) {
            return JsonNull.INSTANCE;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).obj;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).arr;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            // JSON text has no NaN or Infinity, so such values are refused rather than stored.
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                throw new JSONException("Non-finite number " + value);
            }
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object o : (Collection<?>) value) {
                a.add(wrap(o));
            }
            return a;
        }
        return new JsonPrimitive(value.toString());
    }

    /** Strings, numbers and booleans as Java values, objects and arrays as JSONObject/JSONArray. */
    static Object unwrap(JsonElement e) {
        if (e.isJsonObject()) {
            return new JSONObject(e.getAsJsonObject());
        }
        if (e.isJsonArray()) {
            return new JSONArray(e.getAsJsonArray());
        }
        if (e.isJsonNull()) {
            return null;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        // A number comes back as the Number the element holds, for parsed text a Gson lazy number
        // rather than an Integer or Long, so callers should read it through the Number methods.
        return p.isBoolean() ? Boolean.valueOf(p.getAsBoolean()) : p.isNumber() ? p.getAsNumber() : p.getAsString();
    }

    static boolean toBoolean(JsonElement e, String where) {
        // Takes a JSON boolean or a string spelled true or false in any case: "TRUE" gives true,
        // while "yes" or the number 1 throw.
        if (e.isJsonPrimitive() && (e.getAsJsonPrimitive().isBoolean() || e.getAsJsonPrimitive().isString())) {
            String s = e.getAsString();
            if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) {
                return Boolean.parseBoolean(s);
            }
        }
        throw new JSONException(where + " is not a boolean.");
    }

    static Number toNumber(JsonElement e, String where) {
        try {
            // Booleans are refused; a numeric string is trimmed and parsed as a BigDecimal, so "
            // 12.9 " reads as 12.9 and getInt turns it into 12 by truncation, while "abc" throws
            // NumberFormatException, which ends as a JSONException.
            if (e.isJsonPrimitive() && !e.getAsJsonPrimitive().isBoolean()) {
                JsonPrimitive p = e.getAsJsonPrimitive();
                return p.isNumber() ? p.getAsNumber() : new java.math.BigDecimal(p.getAsString().trim());
            }
        } catch (NumberFormatException ignored) {
        }
        throw new JSONException(where + " is not a number.");
    }

    static String toStr(JsonElement e) {
        // Primitives give their plain text (the number 5 gives "5"), objects and arrays their
        // compact JSON.
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private JsonElement value(String key) {
        JsonElement e = obj.get(key);
        // A key holding JSON null is treated as missing, so get methods throw for it and opt
        // methods fall back.
        if (e == null || e.isJsonNull()) {
            throw new JSONException("JSONObject[\"" + key + "\"] not found.");
        }
        return e;
    }

    private JsonElement optValue(String key) {
        JsonElement e = obj.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    public Object get(String key) {
        return unwrap(value(key));
    }

    public boolean getBoolean(String key) {
        return toBoolean(value(key), key);
    }

    public int getInt(String key) {
        return toNumber(value(key), key).intValue();
    }

    public long getLong(String key) {
        return toNumber(value(key), key).longValue();
    }

    public String getString(String key) {
        return toStr(value(key));
    }

    public JSONObject getJSONObject(String key) {
        JsonElement e = value(key);
        if (!e.isJsonObject()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONObject.");
        }
        return new JSONObject(e.getAsJsonObject());
    }

    public JSONArray getJSONArray(String key) {
        JsonElement e = value(key);
        if (!e.isJsonArray()) {
            throw new JSONException("JSONObject[\"" + key + "\"] is not a JSONArray.");
        }
        return new JSONArray(e.getAsJsonArray());
    }

    public boolean has(String key) {
        // True even for a key that holds a parsed JSON null, which the getters treat as missing.
        return obj.has(key);
    }

    public Set<String> keySet() {
        return obj.keySet();
    }

    public boolean optBoolean(String key) {
        return optBoolean(key, false);
    }

    public boolean optBoolean(String key, boolean fallback) {
        try {
            // Any JSONException, also one for a wrong type or a stored null, gives the fallback,
            // so "abc" reads as the fallback.
            return has(key) ? getBoolean(key) : fallback;
        } catch (JSONException e) {
            return fallback;
        }
    }

    public int optInt(String key) {
        return optInt(key, 0);
    }

    public int optInt(String key, int fallback) {
        // Reads a long and casts it, so a value past the int range wraps: 4294967297 gives 1.
        return (int) optLong(key, fallback);
    }

    public long optLong(String key) {
        return optLong(key, 0);
    }

    public long optLong(String key, long fallback) {
        try {
            return has(key) ? getLong(key) : fallback;
        } catch (JSONException e) {
            return fallback;
        }
    }

    public String optString(String key) {
        return optString(key, "");
    }

    /**
     * Only a missing key or JSON null gives the fallback; any other value gives its text, so an
     * object comes back as its JSON.
     */
    public String optString(String key, String fallback) {
        JsonElement e = optValue(key);
        return e == null ? fallback : toStr(e);
    }

    public double optDouble(String key, double fallback) {
        try {
            // value throws for a key holding JSON null, which the catch turns into the fallback.
            return has(key) ? toNumber(value(key), key).doubleValue() : fallback;
        } catch (JSONException e) {
            return fallback;
        }
    }

    public JSONObject optJSONObject(String key) {
        JsonElement e = optValue(key);
        // Also null when the key holds another type; no exception is thrown.
        return e != null && e.isJsonObject() ? new JSONObject(e.getAsJsonObject()) : null;
    }

    public JSONArray optJSONArray(String key) {
        JsonElement e = optValue(key);
        return e != null && e.isJsonArray() ? new JSONArray(e.getAsJsonArray()) : null;
    }

    /**
     * Java picks this overload over put(String, Object) for int and long arguments, so they skip
     * wrap; a double argument is boxed and goes through wrap and its finite check.
     */
    public JSONObject put(String key, long value) {
        obj.add(key, new JsonPrimitive(value));
        return this;
    }

    public JSONObject put(String key, boolean value) {
        obj.add(key, new JsonPrimitive(value));
        return this;
    }

    /** A null value removes the key. */
    public JSONObject put(String key, Object value) {
        if (value == null) {
            obj.remove(key);
        } else {
            // Replaces any value already under the key.
            obj.add(key, wrap(value));
        }
        return this;
    }

    @Override
    public String toString() {
        return obj.toString();
    }
}
