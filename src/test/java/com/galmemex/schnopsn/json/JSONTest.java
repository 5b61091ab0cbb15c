/*
 * Tests the project's own JSON classes: compact output, escaping and round trips, nested values
 * shared with their parent, opt defaults for missing or mistyped keys, and which inputs and reads
 * throw JSONException.
 */
package com.galmemex.schnopsn.json;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class JSONTest {

    @Test
    public void roundTripKeepsValuesAndWritesNoSpaces() {
        JSONObject jo = new JSONObject();
        jo.put("type", "PlayCard");
        // A value beyond the int range must come back as the same long.
        jo.put("sequence", 12345678901L);
        jo.put("bonusClaimed", true);
        // Umlauts, tab, quotes, newline and backslash must be escaped on output and restored on
        // parsing.
        jo.put("text", "Grüß\t\"dich\"\n\\");
        jo.put("hand", new JSONArray().put("AH").put("QS"));
        jo.put("user", new JSONObject().put("id", 7));
        jo.put("gone", "x");
        // Putting null removes the key, so "gone" is absent after the round trip.
        jo.put("gone", null);

        String text = jo.toString();
        assertTrue(text, text.contains("\"type\":\"PlayCard\""));
        // None of the values contains a space, so any space would come from formatting.
        assertFalse(text, text.contains(" "));

        JSONObject back = new JSONObject(text);
        assertEquals("PlayCard", back.getString("type"));
        assertEquals(12345678901L, back.getLong("sequence"));
        assertTrue(back.getBoolean("bonusClaimed"));
        assertEquals("Grüß\t\"dich\"\n\\", back.getString("text"));
        assertEquals("QS", back.getJSONArray("hand").getString(1));
        assertEquals(7, back.getJSONObject("user").getInt("id"));
        assertFalse(back.has("gone"));
        // Writing the parsed copy must give identical text, which also needs a stable key order.
        assertEquals(text, back.toString());
    }

    @Test
    public void nestedValuesAreSharedLikeOrgJson() {
        // getJSONArray returns the stored array itself, so appending to it changes the parent's
        // output.
        JSONObject jo = new JSONObject("{\"myHand\":[\"AH\"]}");
        jo.getJSONArray("myHand").put("TH");
        assertEquals("{\"myHand\":[\"AH\",\"TH\"]}", jo.toString());
    }

    @Test
    public void optGivesDefaultsForMissingOrWrongValues() {
        // Holds a string where numbers and booleans are read, an array where an object is read,
        // and an explicit null.
        JSONObject jo = new JSONObject("{\"n\":\"abc\",\"o\":[1],\"z\":null}");
        assertEquals(0, jo.optLong("missing"));
        assertEquals(5, jo.optInt("n", 5));
        assertEquals("", jo.optString("missing"));
        // An explicit null counts as missing and gives the default.
        assertEquals("d", jo.optString("z", "d"));
        assertFalse(jo.optBoolean("n"));
        assertNull(jo.optJSONObject("o"));
        assertNull(jo.optJSONArray("n"));
        assertEquals("abc", jo.optString("n"));
    }

    @Test
    public void errorPathsThrowJSONException() {
        // Plain words, empty text, an unclosed object, trailing text and an array where an object
        // is expected.
        String[] badTexts = {"ERROR", "OK", "", "{\"a\":1", "{\"a\":1}x", "[1,2]"};
        for (String bad : badTexts) {
            try {
                new JSONObject(bad);
                fail("parsed " + bad);
            } catch (JSONException expected) {
            }
        }
        JSONObject jo = new JSONObject("{\"s\":\"abc\",\"n\":3}");
        // A missing key, wrong types, an index past the end, object text given to JSONArray and a
        // NaN value must each throw.
        Runnable[] badReads = {() -> jo.getString("missing"), () -> jo.getInt("s"), () -> jo.getBoolean("n"),
                () -> jo.getJSONObject("n"), () -> jo.getJSONArray("s"), () -> new JSONArray("[1]").getString(1),
                () -> new JSONArray("{}"), () -> jo.put("x", Double.NaN)};
        for (Runnable read : badReads) {
            try {
                read.run();
                fail();
            } catch (JSONException expected) {
            }
        }
    }
}
