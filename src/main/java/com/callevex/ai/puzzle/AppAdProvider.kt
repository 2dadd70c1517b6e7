/*
 * Gives the ad library its settings, reporting every ad format and analytics as enabled, and
 * tracks the last resumed activity through the lifecycle callbacks it registers when constructed.
 */
package com.callevex.ai.puzzle

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.zaldelia.lib.ad.config.AdRevenueConfig
import java.lang.ref.WeakReference

/**
 * The app's answers to the ad lib: every format and analytics are on, and full-screen ads show
 * over the activity last resumed, kept here until it is destroyed.
 */
class AppAdProvider(private val application: Application) : AdRevenueConfig.Provider,
    Application.ActivityLifecycleCallbacks {

    private var currentActivity: WeakReference<Activity>? = null

    init {
        // Activities resumed before construction stay unseen until they resume again.
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun isOpenAppEnabled() = true

    override fun isBannerEnabled() = true

    override fun isInterstitialEnabled() = true

    override fun isRewardedEnabled() = true

    override fun isAnalyticsEnabled() = true

    override fun getCurrentActivity(): Activity? = currentActivity?.get()

    override fun getContext(): Context = application

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Checked by identity: if A resumes, then B, then A is destroyed, B stays current.
        if (currentActivity?.get() === activity) currentActivity = null
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
