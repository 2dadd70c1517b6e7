/*
 * Sets up process-wide services at launch and ties a one-minute tick and a foreground ad check to
 * the whole app's lifecycle. onCreate stores the context that getContext hands out, configures
 * downloads, storage, ads and analytics, and then registers this class as a process lifecycle
 * observer. From then on, each resume restarts the minute timer, posts an "on_resume" bus event
 * and may show an app-open ad, while leaving the resumed state stops the timer. initPrivacy is
 * called separately; its consent callback starts the ad library and sets the tick from the result.
 */
package com.callevex.ai.puzzle

import com.zaldelia.lib.ad.listener.AdListener
import ads.manager.AdManager
import ads.manager.BannerAdHelper
import android.app.Activity
import android.app.Application
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex
import com.zaldelia.lib.ad.config.AdConfig
import com.zaldelia.lib.ad.config.AdRevenueConfig
import com.zaldelia.lib.ad.model.AdInfo
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.facebook.FacebookSdk
import com.google.android.Analytics
import com.google.firebase.FirebaseApp
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.EventTracker
import com.safedk.android.internal.DexBridge
import com.safedk.android.utils.Logger
import com.sdk.core.app.setup.SdkSetup
import app.config.ConfigUpdater
import app.download.DownloadManager
import com.zaldelia.rxlife.rxbus.RxBus
import io.paperdb.Paper
import io.reactivex.disposables.Disposable
import privacy.PrivacyManager
import io.reactivex.Observable as RxObservable
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.AppInfoUtil
import app.util.LogUtil
import app.util.ScreenUtil
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min

class MainApplication : Application(), LifecycleEventObserver {
    companion object {
        /**
         * Read by the timer on each emission and set from the consent result in initPrivacy or by
         * setTimeTickEnabled, so the tick stays silent until consent reports success.
         */
        private var timeTickEnabled = false
        private var shouldShowGuide = true

        private var appContext: Context? = null

        /**
         * Throws NullPointerException if called before onCreate has assigned appContext.
         */
        fun getContext() = appContext!!

        fun initPrivacy(application: Application, activity: Activity?, block: ((initialized: Boolean) -> Unit)?) {
            PrivacyManager.init(application, { builder ->
                builder.setAdEnabled(true)
                    .setAnalyticsEnabled(true)
                    .setCrashReportEnabled(true)
                    .setFacebookEnabled(true)
                    .setGdprEnabled(true)
                    .setPrivacyPolicy(true, "https://policy.example/PrivacyAgreement/", "https://policy.example/PrivacyAgreement/")
                    .setShowOnStart(true)
                    .setDebug(BuildConfig.APP_DEBUG)
                // The builder's show is called only when an activity was passed; with null it is
                // skipped.
                activity?.let {
                    builder.show(it)
                }
            }) { initialized ->
                com.facebook.FacebookSdk.setAutoInitEnabled(true)
                com.facebook.FacebookSdk.fullyInitialize()
                com.facebook.FacebookSdk.setAutoLogAppEventsEnabled(true)
                // The ad lib starts once consent is given, before the screen that asked goes on.
                if (initialized) AdManager.init(application)
                // The caller's block runs before timeTickEnabled takes the result, so it still
                // sees the previous tick setting.
                block?.invoke(initialized)
                timeTickEnabled = initialized
            }
        }

        fun setGuideEnabled(enabled: Boolean) {
            shouldShowGuide = enabled
        }

        /**
         * Screens that must not be interrupted (the shop, the rating dialog) turn the time tick
         * off while they are open.
         */
        fun setTimeTickEnabled(enabled: Boolean) {
            timeTickEnabled = enabled
        }
    }

    private var timerDisposable: Disposable? = null

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(this)
        android.support.multidex.MultiDex.install(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        // ProcessLifecycleOwner reports both ON_START and ON_PAUSE with target STARTED, so the
        // timer stops when the app starts and again when it leaves the foreground, and only
        // ON_RESUME restarts it.
        when (event.targetState) {
            Lifecycle.State.STARTED -> {
                disposeTimer()
            }
            Lifecycle.State.RESUMED -> {
                startTimer()
                // Back in front, e.g. from the store's purchase screen (the shop listens for it).
                RxBus.getInstance().post(RxBusEvent("on_resume", ""))
                // Show the app-open ad when the app comes back to the foreground
                if (shouldShowGuide) {
                    // All four checks must pass, and only while shouldShowGuide is true; a set
                    // IS_SHOW_GUIDE blocks the ad.
                    if (!ImageUtils.shouldHideBannerAd()
                        && AdManager.shouldShowInterstitial()
                        && ImageUtils.isInterstitialAdEnabled()
                        && !SPConfig.IS_SHOW_GUIDE.value
                    ) {
                        AdManager.showOpenApp(object : AdListener() {
                            override fun onAdClosed(info: AdInfo?) {
                                super.onAdClosed(info)
                                // The remove-ads offer check is triggered only after the open ad
                                // closes.
                                ConfigUpdater.notifyCheckRemoveAdOffer()
                            }
                        })
                    }
                }
            }
            else -> {}
        }
    }

    override fun onCreate() {
        Logger.d("SafeDK|SafeDK: App> Lcom/callevex/ai/puzzle/MainApplication;->onCreate()V")
        DexBridge.appClassOnCreateBefore(this)
        super.onCreate()
        // Assigned right after super.onCreate so that later singletons, such as the billing client
        // and MusicManager, can call getContext.
        appContext = this
        SdkSetup.mode = "target"
        FirebaseApp.initializeApp(this)

        ScreenUtil.init(this)
        AppInfoUtil.init(this)
        // Connections are capped at 3 on low memory and otherwise at min(threads, 6), so 4 cores
        // give min(4, 6) = 4 and 8 cores give min(8, 6) = 6. Because threads is at least 4, the
        // low-memory cap is always 3.
        val threads = max(4, Runtime.getRuntime().availableProcessors())
        DownloadManager.setMaxConnections(min(threads, if (ImageUtils.isLowMemory(this)) 3 else 6))
        DownloadManager.setBufferSize(if (ImageUtils.isLowMemory(this)) 2048 else 8192)

        Paper.init(this)
        SPConfig.setApplication(this)
        AdConfig.init(this)
        // The ad lib asks the app which formats to run and over which activity; remote config
        // supplies its intervals and switches.
        AdRevenueConfig.provider = AppAdProvider(this)
        AdManager.getRemoteConfig().init()
        LogUtil.setEnabled(BuildConfig.APP_DEBUG)
        BannerAdHelper.setOffset(0f)

        // Registered only after ads and remote config are set up, so the first resume event comes
        // after them.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        Analytics.getInstance(this).initEvent()
        // Each ad impression is forwarded to EventTracker, and each completed reward is reported
        // there too.
        AdManager.setExternalListener(object : AdListener() {
            override fun onAdDisplayed(info: AdInfo?) {
                super.onAdDisplayed(info)
                EventTracker.onAdImpression(info)
            }

            override fun onAdRewarded(info: AdInfo?) {
                super.onAdRewarded(info)
                EventTracker.reportRewardDone()
            }
        })
    }

    private fun disposeTimer() {
        timerDisposable?.dispose()
        timerDisposable = null
    }

    // Posts "on_time_change" every 60 seconds while the tick is enabled
    private fun startTimer() {
        // Disposing first keeps repeated resumes from stacking several intervals that post to the
        // same bus.
        disposeTimer()

        // interval emits its first value 60 seconds after subscribing, not at once. The flag is
        // checked on each emission, so turning the tick off mutes it without stopping the timer.
        timerDisposable = RxObservable.interval(60, TimeUnit.SECONDS)
            .compose(RxSchedulers.ioToMain())
            .subscribe {
                if (timeTickEnabled) {
                    RxBus.getInstance().post(RxBusEvent("on_time_change", ""))
                }
            }
    }
}
