package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK: SDK settings.
 */
public class AppLovinSdkSettings {
    private boolean creativeDebuggerEnabled = true;

    public void setCreativeDebuggerEnabled(boolean enabled) {
        creativeDebuggerEnabled = enabled;
    }
}
