// Stand-in for the Adjust SDK (published, but its dependency tree does not resolve from the
// registries this build reaches): only the members the app calls.
// Nothing is sent anywhere; each tracked revenue is written to the log.
package com.adjust.sdk;

import android.util.Log;

public final class Adjust {
    private Adjust() {
    }

    public static void trackAdRevenue(AdjustAdRevenue revenue) {
        Log.d("Adjust", "ad revenue " + revenue.source + ": " + revenue.revenue + " " + revenue.currency
                + " network=" + revenue.network + " unit=" + revenue.unit + " placement=" + revenue.placement);
    }
}
