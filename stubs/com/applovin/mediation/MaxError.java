// Stand-in for the AppLovin MAX SDK: why an ad failed to load or show; the stand-in mediates no other network.
package com.applovin.mediation;

public class MaxError {
    private final int code;
    private final String message;
    private final long requestLatencyMillis;

    public MaxError(int code, String message, long requestLatencyMillis) {
        this.code = code;
        this.message = message;
        this.requestLatencyMillis = requestLatencyMillis;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public int getMediatedNetworkErrorCode() {
        return 0;
    }

    public String getMediatedNetworkErrorMessage() {
        return "";
    }

    public long getRequestLatencyMillis() {
        return requestLatencyMillis;
    }

    @Override
    public String toString() {
        return "MaxError{code=" + code + ", message=" + message + "}";
    }
}
