// Stand-in for SafeDK's instrumentation (not served): only the members the app calls. SafeDK
// watches the ad SDKs of an app; with stand-in SDKs there is nothing to watch.
package com.safedk.android.internal;

import android.app.Application;

public final class DexBridge {
    private DexBridge() {
    }

    public static void appClassOnCreateBefore(Application application) {
    }
}
