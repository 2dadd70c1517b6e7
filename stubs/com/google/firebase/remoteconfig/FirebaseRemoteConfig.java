// Stand-in for Firebase Remote Config (not served as a usable artifact): only the members the app calls.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

/**
 * There is no config server: a fetch completes at once with nothing new, and every key answers
 * its default. The app sets no defaults, so a string reads as "".
 */
public class FirebaseRemoteConfig {
    public static final String DEFAULT_VALUE_FOR_STRING = "";

    private static FirebaseRemoteConfig instance;

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) instance = new FirebaseRemoteConfig();
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(true, null);
    }

    public Task<Boolean> fetchAndActivate() {
        return new Task<>(true, false);
    }

    public String getString(String key) {
        return DEFAULT_VALUE_FOR_STRING;
    }
}
