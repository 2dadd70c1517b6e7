package ads.manager

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics
import com.zaldelia.lib.ad.config.AdRevenueConfig

// A Kotlin object, so that callers may name the eventId argument.
object EventLogger {

    /**
     * Does nothing when the provider is null or analytics is disabled. eventId becomes the bundle
     * key and itemName its value.
     */
    @JvmStatic
    fun logEvent(key: String, eventId: String, itemName: String) {
        if (
                AdRevenueConfig.provider != null
                && AdRevenueConfig.provider.isAnalyticsEnabled()
        ) {
            val analytics = FirebaseAnalytics.getInstance(AdRevenueConfig.provider.getContext())
            val bundle = Bundle()
            bundle.putString(eventId, itemName)
            analytics.logEvent(key, bundle)
        }
    }

}
