package com.galmemex.schnopsn.communication.data;

/**
 * An Error message from the server: the request it answers, its code and text.
 */
public class SchnopsnError {
    private final String responseTo;
    private final int code;
    private final String message;

    public SchnopsnError(String responseTo, int code, String message) {
        this.responseTo = responseTo;
        this.code = code;
        this.message = message;
    }

    public String getResponseTo() {
        return responseTo;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
