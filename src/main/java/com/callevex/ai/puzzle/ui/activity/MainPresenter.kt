/*
 * Runs the main screen's background work: each resume loads the bundled puzzle data when a load is
 * pending, then compares a remote main-config version with the stored one. On a mismatch it makes
 * sure that version's file is on disk, downloading it if needed, and parses it into a
 * ConfigVerBean. It then makes sure the six resource files that the bean names are present, and
 * once all six report back it resets the stored versions and reloads the data. Each step runs on
 * an Rx io-to-main chain bound to the view's lifecycle, with errors sent to EventTracker. A
 * separate interval timer calls the view's onStep until pause disposes it.
 */
package com.callevex.ai.puzzle.ui.activity

import android.text.TextUtils
import com.zaldelia.download.model.DownloadBean
import com.zaldelia.rxlife.rxbus.RxBusEvent
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.callevex.ai.puzzle.BuildConfig
import com.callevex.ai.puzzle.MainApplication
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.model.ConfigVerBean
import com.callevex.ai.puzzle.utils.EventTracker
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.JigDataUtils
import app.config.FilePathHelper
import app.config.GameRules
import app.download.DownloadTask
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.TimeUnit
import app.download.DownloadListener
import com.zaldelia.rxlife.mvp.AttachablePresenter
import com.zaldelia.rxlife.mvp.BasePresenter
import io.reactivex.ObservableEmitter as RxEmitter
import io.reactivex.Observable as RxObservable
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rx.RxSchedulers
import app.util.FileUtil
import app.util.LogUtil

class MainPresenter : BasePresenter<OnStepListener>(), AttachablePresenter<OnStepListener> {
    // Starts true: nothing else starts the first load, so the first resume loads the config.
    var isDataPending = true
    /**
     * Cleared when the remote version is 0, when it matches the stored one, or when all six
     * resources are in place; after that, resumes skip the version check.
     */
    private var checkConfigPending = true
    /**
     * Set only by pause and resume; refreshData does nothing while this is false, so a reload
     * requested while paused waits for the next resume.
     */
    var isActive = true
        private set

    fun pause() {
        isActive = false
        disposeTimer()
    }

    fun resume() {
        isActive = true
        // The data refresh is requested before the version check; if the check later finishes, it
        // raises isDataPending and refreshes again.
        refreshData()
        checkMainConfigVersion()
    }

    private fun checkMainConfigVersion() {
        if (!checkConfigPending) return
        val key = if (BuildConfig.APP_DEBUG)
            "test_ver_main_config_5"
        else
            "ver_main_config_5"
        val ver = ImageUtils.getRemoteInt(key, -1)
        // -1 is the default for a missing remote value, which leaves checkConfigPending set so the
        // next resume tries again.
        if (ver == -1) return
        // For example, remote 7 and stored 7 end the check; a stored value of null or 6 goes on to
        // fetch the file for version 7.
        val current = SPConfig.VER_MAIN_CONFIG.value as Int?
        if (ver == 0 || (current != null && current == ver)) {
            checkConfigPending = false
            return
        }
        ensureVersionFile(ver)
    }

    private fun ensureVersionFile(ver: Int) {
        val fileName = GameRules.getConfigVersionKey(ver)
        val localPath = FilePathHelper.configPath(fileName)
        checkFileThen(localPath) { exists ->
            if (exists) checkOtherConfig(ver, localPath)
            else ensureFile(fileName) { checkOtherConfig(ver, localPath) }
        }
    }

    private fun checkOtherConfig(mainVer: Int, configPath: String) {
        val obs = RxObservable.create<ConfigVerBean> { emitter -> emitConfigBean(configPath, emitter) }
        obs.compose(getView()?.bindToLifecycle()).compose(RxSchedulers.ioToMain())
            .doOnNext { bean ->
                var finished = 0
                val total = 6
                // Each of the six resource files reports back once it is present
                val onEnd = { resetVersions(mainVer, total, ++finished) }
                ensureFile(bean.event, onEnd)
                ensureFile(bean.badge, onEnd)
                ensureFile(bean.classify, onEnd)
                ensureFile(bean.images, onEnd)
                ensureFile(bean.theme, onEnd)
                ensureFile(bean.topBanner, onEnd)
            }
            .doOnError { }
            .subscribe({ }, { it.message?.let { msg -> EventTracker.recordNonFatal("checkOtherConfig failed: $msg") } })
    }

    private fun resetVersions(mainVer: Int, total: Int, finished: Int) {
        if (finished != total) return
        // Five resource versions are set to -1 and the new main version is stored, then
        // isDataPending is raised so that refreshData runs again even though the first load
        // already cleared it.
        SPConfig.VER_THEME.setValue(-1)
        SPConfig.VER_GAME_IMAGES.setValue(-1)
        SPConfig.VER_EVENT.setValue(-1)
        SPConfig.VER_BADGE.setValue(-1)
        SPConfig.VER_CLASSIFY.setValue(-1)
        SPConfig.VER_MAIN_CONFIG.setValue(mainVer)
        checkConfigPending = false
        isDataPending = true
        refreshData()
    }

    private fun checkFileThen(path: String, cb: (Boolean) -> Unit) {
        // The existence test runs on the io thread and cb runs on the main thread; on an error cb
        // is never called, so whatever chain waits on it stops there.
        RxObservable.create<Boolean> { emitter -> emitFileExists(path, emitter) }
            .compose(getView()?.bindToLifecycle()).compose(RxSchedulers.ioToMain())
            .doOnNext { cb(it) }
            .doOnError { }
            .subscribe({ }, { it.message?.let { msg -> EventTracker.recordNonFatal("checkFileThen failed: $msg") } })
    }

    private fun ensureFile(fileName: String?, end: () -> Unit) {
        // A null or empty name counts as present, so a missing entry in the bean still advances
        // the six-file count.
        if (TextUtils.isEmpty(fileName)) { end(); return }
        val localPath = FilePathHelper.configPath(fileName!!)
        checkFileThen(localPath) { exists ->
            if (exists) end()
            else downloadFile(GameRules.getConfigUrl(fileName), localPath) { _ -> end() }
        }
    }

    private fun downloadFile(url: String, savePath: String, cb: (String) -> Unit) {
        DownloadTask.with(MainApplication.getContext()).url(url).level(DownloadBean.LEVEL.HIGH).savePath(savePath)
            .listener(object : DownloadListener {
                override fun onPause(s: String?, s1: String?, o: Any?) {}
                override fun onProgress(s: String?, i: Int, o: Any?) {}
                // Only completion calls back; errors are logged and cb is never invoked.
                override fun onComplete(s: String?, s1: String?, o: Any?) { cb(savePath) }
                override fun onError(s: String?, s1: String?, e: Throwable?, o: Any?) { LogUtil.logError("onDownloadErr", s, e?.message) }
            }).start()
    }

    private fun refreshData() {
        if (!isActive || !isDataPending) return
        // The flag is cleared before the work starts, so another resume during loading doesn't
        // start a second load.
        isDataPending = false
        RxObservable.create<Boolean> { emitter -> emitJigInit(emitter) }
            .compose(getView()?.bindToLifecycle()).compose(RxSchedulers.ioToMain())
            .doOnNext { RxBus.getInstance().post(RxBusEvent("on_resources_refresh", "")) }
            .doOnError { }
            .subscribe({ }, { it.message?.let { msg -> EventTracker.recordNonFatal("refreshData failed: $msg") } })
    }

    private fun emitConfigBean(configPath: String, emitter: RxEmitter<ConfigVerBean>) {
        val jsonStr = FileUtil.readFileText(configPath)
        val bean = Gson().fromJson<ConfigVerBean>(jsonStr, object : TypeToken<ConfigVerBean>() {}.type)
        emitter.onNext(bean)
        emitter.onComplete()
    }

    private fun emitJigInit(emitter: RxEmitter<Boolean>) {
        // The default background skin and the tutorial's effect are bundled, and a game needs their files before the first one.
        FileUtil.copyFileIfNeeded(MainApplication.getContext(), "skin/bg/bg1", FilePathHelper.skinBgPath("bg1"), false, true)
        FileUtil.copyFileIfNeeded(MainApplication.getContext(), "skin/effect/RightEff9", FilePathHelper.skinEffectPath("RightEff9"), false, true)
        JigDataUtils.loadData(MainApplication.getContext())
        emitter.onNext(true)
        emitter.onComplete()
    }

    private fun emitFileExists(configPath: String, emitter: RxEmitter<Boolean>) {
        emitter.onNext(File(configPath).exists())
        emitter.onComplete()
    }

    private var intervalDisposable: Disposable? = null

    fun startInterstitial() {
        if (!ImageUtils.shouldHideBannerAd()) startInterTimer()
    }

    private fun startInterTimer() {
        // Returns while a timer is still running, so repeated startInterstitial calls don't stack
        // timers.
        if (intervalDisposable != null && intervalDisposable?.isDisposed == false) return
        // A wait of -1 seconds turns the timer off
        val seconds = ImageUtils.getRemoteInt("InterHomeWait", 4 * 60).toLong()
        if (seconds == -1L) { intervalDisposable?.dispose(); return }
        // interval first fires after one full wait, then once per wait; with 240 seconds onStep
        // runs at 4, 8, 12 minutes and so on.
        var obs: RxObservable<Long> = RxObservable.interval(seconds, TimeUnit.SECONDS)
        // The lifecycle binding is added only when a view is attached; without one, only
        // disposeTimer stops the timer.
        if (getView() != null) obs = obs.compose(getView()?.bindToLifecycle())
        intervalDisposable = obs.compose(RxSchedulers.ioToMain())
            .subscribe { getView()?.onStep() }
    }

    fun disposeTimer() {
        // The field keeps the disposed handle, and startInterTimer treats a disposed handle as no
        // timer and starts a new one.
        if (intervalDisposable?.isDisposed == false) intervalDisposable?.dispose()
    }
}
