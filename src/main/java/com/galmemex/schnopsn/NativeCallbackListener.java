package com.galmemex.schnopsn;

/**
 * Told when the app comes to the foreground or goes to the background.
 */
public interface NativeCallbackListener {
    void onAppFocus();

    void onAppEnterBackground();
}
