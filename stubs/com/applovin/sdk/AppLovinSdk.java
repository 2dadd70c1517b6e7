// Stand-in for the AppLovin MAX SDK (published, but its dependency tree does not resolve from the
// registries this build reaches, and an ad network is not rebuilt in any case): only the members the app calls.
package com.applovin.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * One instance per process. It counts as initialized from its creation, and it follows the
 * resumed activity, over which ads shown without an activity appear.
 */
public final class AppLovinSdk {
    private static AppLovinSdk instance;

    private WeakReference<Activity> resumed = new WeakReference<>(null);

    private AppLovinSdk(Context context) {
        Application application = (Application) context.getApplicationContext();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumed = new WeakReference<>(activity); }
            @Override public void onActivityDestroyed(Activity activity) {
                if (resumed.get() == activity) resumed = new WeakReference<>(null);
            }
            @Override public void onActivityCreated(Activity activity, Bundle state) {}
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
        });
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk(context);
        return instance;
    }

    public boolean isInitialized() {
        return true;
    }

    public void showMediationDebugger() {
        Log.i("AppLovinSdk", "mediation debugger: one stand-in network, always filling");
    }

    /** The activity last resumed, or null. */
    public Activity getResumedActivity() {
        return resumed.get();
    }
}
