// Stand-in for the vendor's SDK core set-up (not served): only the members the app calls.
package com.sdk.core.app.setup;

public final class SdkSetup {
    /** The build mode the app runs the vendor SDKs in, e.g. "target". */
    public static String mode;

    private SdkSetup() {
    }
}
