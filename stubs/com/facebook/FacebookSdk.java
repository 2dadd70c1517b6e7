// Stand-in for the Facebook SDK (published, but its dependency tree does not resolve from the
// registries this build reaches): only the members the app calls.
package com.facebook;

public final class FacebookSdk {
    private static boolean autoInitEnabled;
    private static boolean autoLogAppEventsEnabled;
    private static boolean initialized;

    private FacebookSdk() {
    }

    public static void setAutoInitEnabled(Boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static void fullyInitialize() {
        initialized = true;
    }

    public static void setAutoLogAppEventsEnabled(Boolean enabled) {
        autoLogAppEventsEnabled = enabled;
    }

    /** Events are logged only once the SDK is initialized with app-event logging on. */
    public static boolean isLoggingEnabled() {
        return initialized && autoInitEnabled && autoLogAppEventsEnabled;
    }
}
