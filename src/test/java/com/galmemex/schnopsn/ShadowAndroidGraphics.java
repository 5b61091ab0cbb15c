package com.galmemex.schnopsn;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric never loads javax.* into its sandbox, so libGDX's GL check would reach the native EGL of the
 * plain android-all jar; under test the check passes (the test makes the GL view's surface calls, with a GL that does nothing).
 */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
