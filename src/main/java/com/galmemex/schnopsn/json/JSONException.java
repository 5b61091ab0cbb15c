package com.galmemex.schnopsn.json;

/**
 * Thrown for unparsable JSON text, a missing key or index, and a value of the wrong type.
 * Unchecked, so callers catch it only where they want to.
 */
public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(String message, Throwable cause) {
        super(message, cause);
    }
}
