// Stand-in for the Singular SDK (ad attribution): revenue reports go to the device log, not to a service.
package com.singular.sdk;

import android.util.Log;

public class Singular {
    public static void adRevenue(SingularAdData data) {
        Log.i("Singular", "ad revenue " + data);
    }
}
