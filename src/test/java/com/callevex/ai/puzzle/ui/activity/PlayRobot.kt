package com.callevex.ai.puzzle.ui.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import ads.manager.AdManager
import app.config.FilePathHelper
import app.download.DownloadManager
import app.util.FileUtil
import cdn.ContentServer
import com.applovin.sdk.AppLovinSdk
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.utils.JigDataUtils
import com.zaldelia.rxlife.rxbus.RxBus
import io.reactivex.subjects.PublishSubject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.io.FileOutputStream
import java.time.Duration

/**
 * Drives the play screens as a player would: the picture's detail screen, the board through the
 * activity's own touch dispatch, and the dialogs on top.
 */
object PlayRobot {
    private var server: ContentServer? = null
    private var downTime = 0L
    private var lastClick = 0L

    /** The program's first-run state: the content stand-in, the bundled data, the default skin. */
    fun start() {
        ShadowChoreographer.setPaused(false)
        com.callevex.ai.puzzle.Screens.warmUp()
        freshAds()
        freshDownloads()
        server = ContentServer.start()
        val app = RuntimeEnvironment.getApplication()
        FileUtil.copyFileIfNeeded(app, "skin/bg/bg1", FilePathHelper.skinBgPath("bg1"), false, true)
        JigDataUtils.loadData(app)
    }

    /**
     * The ad lib and the SDK stand-in are process-wide statics bound to an earlier test's application
     * (and its last ad's time): each start begins with them afresh, as a new process would.
     */
    fun freshAds() {
        for (name in listOf("bannerAd", "interstitialAd", "rewardedAd", "openAppAd")) clear(AdManager::class.java, name, null)
        clear(AdManager::class.java, "lastAdTime", 0L)
        (AdManager::class.java.getDeclaredField("listeners").apply { isAccessible = true }.get(null) as MutableList<*>).clear()
        clear(AppLovinSdk::class.java, "instance", null)
    }

    /** The download engine is one per process and would keep the last test's unfinished jobs: a new one. */
    fun freshDownloads() = clear(DownloadManager::class.java, "instance", null)

    /**
     * The bus is one per process too: a screen a test leaves behind (a done dialog listens until it is
     * dismissed) would answer the next test's events. A new one for the next test.
     */
    fun freshBus() = RxBus::class.java.getDeclaredField("bus").apply { isAccessible = true }
        .set(RxBus.getInstance(), PublishSubject.create<Any>().toSerialized())

    /**
     * From here on frames run only as the clock is idled: the reward dialog's arrow sweeps for as
     * long as it shows, and with frames that advance the clock themselves no idle would return.
     */
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    fun resumeFrames() = ShadowChoreographer.setPaused(false)

    /** The content server goes away; downloads are refused until it starts again. */
    fun stopServer() = server?.stop()

    fun stop() {
        // Lets the downloads the screens started finish first: one cut off mid-answer would keep
        // an engine thread waiting, and the engine outlives the test.
        Thread.sleep(500)
        server?.stop()
        System.clearProperty(DownloadManager.CONTENT_SERVER)
        freshBus()
    }

    private fun clear(type: Class<*>, field: String, value: Any?) =
        type.getDeclaredField(field).apply { isAccessible = true }.set(null, value)

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles in frames (background threads get real time too) until done, at most 10 s of real time. */
    fun waitFor(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle(16)
            if (done()) return true
            Thread.sleep(2)
        }
        return false
    }

    fun openDetail(imageId: String, playKey: String? = null): SelectGirdActivity {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, SelectGirdActivity::class.java).putExtra("image_key", imageId).putExtra("play_key", playKey)
        val select = Robolectric.buildActivity(SelectGirdActivity::class.java, intent).setup().get()
        waitFor { select.findViewById<View>(R.id.ll_play_btns).visibility == View.VISIBLE && gridCell(select, 0) != null }
        idle(100)
        return select
    }

    /**
     * Clicks a view as a finger would: the screens drop a second click on the same view within
     * 500 ms of real time, so clicks are spaced by that much.
     */
    fun click(view: View) {
        val wait = lastClick + 510 - System.currentTimeMillis()
        if (wait > 0) Thread.sleep(wait)
        view.performClick()
        lastClick = System.currentTimeMillis()
        idle(50)
    }

    private fun gridCell(select: SelectGirdActivity, position: Int) =
        select.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(position)?.itemView

    /** Taps the piece-count cell: 16, 36, 64, 100, 144, 225, 400, 4, 9 in the list's order. */
    fun chooseGrid(select: SelectGirdActivity, grid: Int) {
        val position = intArrayOf(16, 36, 64, 100, 144, 225, 400, 4, 9).indexOf(grid)
        click(gridCell(select, position)!!)
    }

    fun next(activity: Activity): Intent? {
        var started: Intent? = null
        waitFor { started = shadowOf(activity).nextStartedActivity; started != null }
        return started
    }

    /** Taps the detail's given button and opens the game it starts. */
    fun play(select: SelectGirdActivity, button: Int = R.id.tv_play): GameActivity {
        click(select.findViewById(button))
        return openGame(next(select)!!)
    }

    fun openGame(intent: Intent): GameActivity {
        val game = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()
        val tray = game.findViewById<RecyclerView>(R.id.rv_list)
        waitFor { tray.adapter!!.itemCount > 0 && tray.childCount > 0 }
        idle(1200)
        return game
    }

    fun touch(activity: Activity, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        if (action == MotionEvent.ACTION_DOWN) downTime = now
        val event = MotionEvent.obtain(downTime, now, action, x, y, 0)
        activity.dispatchTouchEvent(event)
        event.recycle()
    }

    fun tap(activity: Activity, view: View) {
        val loc = IntArray(2)
        view.getLocationInWindow(loc)
        val x = loc[0] + view.width / 2f
        val y = loc[1] + view.height / 2f
        touch(activity, MotionEvent.ACTION_DOWN, x, y)
        touch(activity, MotionEvent.ACTION_UP, x, y)
        idle(100)
    }

    /** Window position of a board slot's centre. */
    fun slot(game: GameActivity, index: Int): FloatArray {
        val board = game.peekPuzzleView()
        val centre = board.getPieceCenterOnScreen(index)
        val loc = IntArray(2)
        board.getLocationInWindow(loc)
        return floatArrayOf(loc[0] + centre[0], loc[1] + centre[1])
    }

    /**
     * Drags the tray's first piece up out of the tray and drops it on the slot of [target] (its
     * own slot when null); returns the piece's index.
     */
    fun dragFirst(game: GameActivity, target: Int? = null, offset: Float = 0f): Int {
        val tray = game.findViewById<RecyclerView>(R.id.rv_list)
        var n = 0
        while ((tray.isAnimating || tray.hasPendingAdapterUpdates() || tray.isLayoutRequested) && n++ < 100) idle(16)
        val item = tray.findViewHolderForAdapterPosition(0)!!.itemView
        val piece = game.peekDragHelper().getPoints()[0].index
        val loc = IntArray(2)
        item.getLocationInWindow(loc)
        val x = loc[0] + item.width / 2f
        val y = loc[1] + item.height / 2f
        val to = slot(game, target ?: piece).map { it + offset }
        touch(game, MotionEvent.ACTION_DOWN, x, y)
        touch(game, MotionEvent.ACTION_MOVE, x, y - 40)
        idle(50)
        touch(game, MotionEvent.ACTION_MOVE, to[0], to[1])
        idle(200)
        touch(game, MotionEvent.ACTION_UP, to[0], to[1])
        idle(400)
        return piece
    }

    /** Places every piece; frames are paused before the last one, as the result follows it. */
    fun placeAll(game: GameActivity) {
        var guard = 0
        while (game.peekDragHelper().getCount() > 0 && guard++ < 500) {
            if (game.peekDragHelper().getCount() == 1) pauseFrames()
            dragFirst(game)
        }
    }

    /** The dialogs shown, those that dialogs open over themselves included. */
    fun dialogs(activity: FragmentActivity): List<DialogFragment> {
        val found = ArrayList<DialogFragment>()
        fun collect(manager: androidx.fragment.app.FragmentManager) {
            for (d in manager.fragments.filterIsInstance<DialogFragment>()) {
                found.add(d)
                if (d.isAdded) collect(d.childFragmentManager)
            }
        }
        collect(activity.supportFragmentManager)
        return found
    }

    inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity): T? =
        dialogs(activity).filterIsInstance<T>().lastOrNull()

    /** Waits for a dialog of the type to show the view, and for its opening animation. */
    inline fun <reified T : DialogFragment> awaitDialog(activity: FragmentActivity, id: Int): T {
        var found: T? = null
        waitFor { found = dialog<T>(activity); found?.dialog?.findViewById<View>(id)?.isShown == true }
        idle(700)
        return found!!
    }

    /** Taps the view in the dialog of the type once it shows. */
    inline fun <reified T : DialogFragment> tapIn(activity: FragmentActivity, id: Int): T {
        val found = awaitDialog<T>(activity, id)
        click(found.dialog!!.findViewById(id))
        return found
    }

    /** The activity with its dialogs' windows drawn on top, under target/screenshots. */
    fun shot(activity: FragmentActivity, name: String) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        root.draw(canvas)
        for (d in dialogs(activity)) d.dialog?.window?.decorView?.draw(canvas)
        val dir = File(System.getProperty("screens.dir", "target/screenshots"))
        dir.mkdirs()
        FileOutputStream(File(dir, "$name.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
