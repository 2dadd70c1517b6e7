package ads.manager;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import config.AdRevenueConfig;

public abstract class EventLogger {

    /**
     * Does nothing when the provider is null or analytics is disabled. itemId becomes the bundle
     * key and itemName its value.
     */
    public static void logEvent(String key, String itemId, String itemName) {
        if (
                AdRevenueConfig.provider != null
                && AdRevenueConfig.provider.isAnalyticsEnabled()
        ) {
            FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(AdRevenueConfig.provider.getContext());
            Bundle bundle = new Bundle();
            bundle.putString(itemId, itemName);
            analytics.logEvent(key, bundle);
        }
    }

}
