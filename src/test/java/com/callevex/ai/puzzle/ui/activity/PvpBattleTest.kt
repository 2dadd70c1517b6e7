/*
 * Robolectric tests of the battle mode, covering the lobby, the matching overlay, the race, the
 * result and the profile. Each screen is built from the intent that the previous one started,
 * which the test reads with nextStartedActivity, so every hop between screens is exercised.
 * RxJava's io and computation schedulers both resolve to one TestScheduler, and run moves it
 * forward together with the main looper in 100 ms steps, so race timers and the opponent advance
 * only on the test's time. runUntil adds a short real sleep to each step so download threads can
 * make progress. Only tests that fetch content start a ContentServer; tearDown stops it if present
 * and restores the default schedulers.
 */
package com.callevex.ai.puzzle.ui.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.config.FilePathHelper
import app.download.DownloadManager
import cdn.ContentServer
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.Screens
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.ui.dialog.AddPropDialog
import com.callevex.ai.puzzle.ui.dialog.PauseDialog
import com.callevex.ai.puzzle.ui.dialog.PlayDoneRewardDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.callevex.ai.puzzle.ui.view.PuzzleView
import com.callevex.ai.puzzle.utils.JigDataUtils
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The battle: lobby, matchmaking, the race against the simulated opponent, the result and the profile,
 * joined as the program joins them. RxJava's io scheduler is a TestScheduler, so the race clock and the
 * opponent run on the test's time.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PvpBattleTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so every test gets its own clock starting at zero.
     */
    private val io = TestScheduler()
    /**
     * Stays null in tests that need no content, so the stop in tearDown is null-safe.
     */
    private var server: ContentServer? = null

    @Before
    fun setUp() {
        // The computation scheduler gets the same instance, so a timer on either scheduler fires
        // only through io.advanceTimeBy.
        RxJavaPlugins.setIoSchedulerHandler { io }
        RxJavaPlugins.setComputationSchedulerHandler { io }
        // Frames wait for the test's clock, so looping animations (the reward arrow, the light) don't spin idle().
        ShadowChoreographer.setPaused(true)
        // A new download engine, so jobs left unfinished by an earlier test do not carry over.
        PlayRobot.freshDownloads()
        JigDataUtils.loadData(app)
    }

    @After
    fun tearDown() {
        // Puts the default schedulers back, so later tests do not run on this frozen clock.
        RxJavaPlugins.reset()
        server?.stop()
        System.clearProperty(DownloadManager.CONTENT_SERVER)
    }

    /** Runs the io scheduler and the main looper forward by ms, in steps of 100 ms. */
    private fun run(ms: Long) {
        // ms is divided as an integer: run(250) makes 2 steps, 200 ms in total, and anything below
        // 100 does nothing. The scheduler moves first, so main-thread work it posts is drained by
        // the looper within the same step.
        for (i in 0 until ms / 100) {
            io.advanceTimeBy(100, TimeUnit.MILLISECONDS)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
    }

    /** Runs the test's time on until [done]; [sleepMs] of real time a step lets real threads (downloads) keep up. */
    private fun runUntil(maxMs: Long, sleepMs: Long = 2, done: () -> Boolean): Boolean {
        // t counts test time, not real time: runUntil(20_000, 50) makes at most 200 steps and
        // sleeps at least 10 s of real time in total.
        var t = 0L
        while (t < maxMs) {
            if (done()) return true
            run(100)
            Thread.sleep(sleepMs)
            t += 100
        }
        // One final check after the last step, so a condition met by that step still counts.
        return done()
    }

    /**
     * The asset folder listing is the pool of opponent names the tests check against.
     */
    private fun names() = app.assets.list("config/pvp/Names")!!.toList()

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Only the activity's top-level fragments are returned; dialogs opened inside other dialogs
     * are not included.
     */
    private fun dialogs(a: FragmentActivity) = a.supportFragmentManager.fragments

    /** Starts the race as the lobby does, on a picture whose play image is on disk. */
    private fun race(): PvpGameActivity {
        // Copying the stub play image to disk, overwriting any copy already there, lets the race
        // start without the content server.
        val bean = ImageInfoDao.getInstance().query("t1001_1")
        File("stubs/content/res/game2/${bean.playImage}").copyTo(File(FilePathHelper.playPath(bean.playImage)), true)
        val host = host()
        // start is given a plain host activity, and the race is built from the intent that the
        // host recorded.
        PvpGameActivity.start(host, "t1001_1", PuzzleView.PuzzleType.Grid_36, "7", "Bruno", 2)
        val activity = Robolectric.buildActivity(PvpGameActivity::class.java, startedFrom(host))
            .setup().get()
        // Waits until the board holds 36 pieces and the tray has items, then gives the screen 1.5
        // s more to settle.
        assertTrue(runUntil(5_000) { activity.puzzleView.getCount() == 36 && activity.listAdapter.itemCount > 0 })
        run(1_500)
        return activity
    }

    private fun touch(a: Activity, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        // The down time and event time are both "now" for every event, since each event is built
        // independently of the earlier ones.
        val event = MotionEvent.obtain(now, now, action, x, y, 0)
        a.dispatchTouchEvent(event)
        event.recycle()
        // A finger's events are frames apart: the board and the piece in hand get laid out between them.
        run(100)
    }

    /** Drags the tray's first piece onto its place on the board with the finger. */
    private fun dragFirstPiece(a: PvpGameActivity) {
        val tray = a.findViewById<RecyclerView>(R.id.rv_list)
        val item = tray.getChildAt(0)
        val at = IntArray(2)
        item.getLocationInWindow(at)
        val x = at[0] + item.width / 2f
        val y = at[1] + item.height / 2f
        // The target is the slot of the piece at tray position 0, so the drag is a correct
        // placement.
        val target = a.puzzleView.getPieceCenterOnScreen(a.pieceController.getIndex(0))
        touch(a, MotionEvent.ACTION_DOWN, x, y)
        // Moving up 200 px first lifts the piece out of the tray before it travels to its slot.
        touch(a, MotionEvent.ACTION_MOVE, x, y - 200)
        touch(a, MotionEvent.ACTION_MOVE, target[0], target[1])
        touch(a, MotionEvent.ACTION_UP, target[0], target[1])
        run(500)
    }

    /**
     * A bare Activity used only as the caller for the screens' start methods, so the intent they
     * send can be read back.
     */
    private fun host() = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Reads and takes the next intent the activity started, or null if there is none.
     */
    private fun startedFrom(a: Activity): Intent? = shadowOf(a).nextStartedActivity

    @Test
    fun lobbyShowsLevelAndMatchesANamedOpponentThenStartsTheRace() {
        Screens.warmUp()
        server = ContentServer.start()
        // Level 3 with 45 exp should read "45/60", and 45 / 60 gives a bar at 75.
        SPConfig.USER_PVP_LEVEL.value = 3
        SPConfig.USER_PVP_LEVEL_EXP.value = 45
        // Home's battle button starts the lobby through its companion, which clears the battle red dot.
        val home = host()
        PvpSelectActivity.start(home)
        // The red dot is already cleared by the start call itself, before the lobby is built.
        assertFalse(SPConfig.RED_PVP.value)
        val lobby = Robolectric.buildActivity(PvpSelectActivity::class.java, startedFrom(home)).setup().get()
        // The packs' cards are fetched from the content server.
        assertTrue(runUntil(20_000, 50) { File(FilePathHelper.previewPath("pvp1.jpg")).exists() })
        run(1_000)
        Screens.capture(lobby, "pvp_lobby")
        assertEquals("Lv.3", text(lobby, R.id.tv_lv))
        assertEquals("You", text(lobby, R.id.tv_name))
        assertEquals("45/60", text(lobby, R.id.tv_exp))
        assertEquals(75, lobby.findViewById<ProgressBar>(R.id.progress_lv).progress)
        // Topping up hints offers the add-prop dialog.
        lobby.findViewById<View>(R.id.ll_tip).performClick()
        run(300)
        // Exactly one AddPropDialog opened.
        assertEquals(1, dialogs(lobby).filterIsInstance<AddPropDialog>().size)

        lobby.findViewById<View>(R.id.tv_play).performClick()
        run(500)
        assertEquals(View.VISIBLE, lobby.findViewById<View>(R.id.fl_matching).visibility)
        assertTrue(text(lobby, R.id.tv_right_name) in names())
        // Matching is done once the status text reads the jig_really string.
        assertTrue(runUntil(20_000) { text(lobby, R.id.tv_matching) == app.getString(R.string.jig_really) })
        Screens.capture(lobby, "pvp_matching")

        var started: Intent? = null
        assertTrue(runUntil(20_000) { started = startedFrom(lobby); started != null })
        val race = started!!
        assertEquals(PvpGameActivity::class.java.name, race.component!!.className)
        // The centred pack is the first (atlas 1001), the centred piece count the second (64).
        assertTrue(race.getStringExtra("image_key")!!.startsWith("t1001_"))
        // The started race carries the grid of the centred count, 64.
        assertEquals(64, race.getIntExtra("image_grid", 0))
        assertTrue(race.getStringExtra("user_name") in names())
        assertTrue(race.getIntExtra("user_level", 0) in 1..6)
        // The play image came from the content server before the race was started.
        val bean = ImageInfoDao.getInstance().query(race.getStringExtra("image_key"))
        // The race's picture was already on disk when the race was started.
        assertTrue(File(FilePathHelper.playPath(bean.playImage)).exists())
    }

    @Test
    fun aNetworkLostWhileMatchingClosesTheOverlayWithTheNetTip() {
        Screens.warmUp()
        server = ContentServer.start()
        // Built without an intent, which is enough for the lobby to run.
        val lobby = Robolectric.buildActivity(PvpSelectActivity::class.java).setup().get()
        run(1_000)
        lobby.findViewById<View>(R.id.tv_play).performClick()
        run(500)
        assertEquals(View.VISIBLE, lobby.findViewById<View>(R.id.fl_matching).visibility)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Disconnected wifi becomes the active network; within 300 ms the overlay closes and a
        // TipDialog shows.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        run(300)
        assertEquals(View.GONE, lobby.findViewById<View>(R.id.fl_matching).visibility)
        assertEquals(1, dialogs(lobby).filterIsInstance<TipDialog>().size)
    }

    @Test
    fun opponentFinishingFirstLosesTheRace() {
        val race = race()
        Screens.capture(race, "pvp_race")
        assertEquals("Bruno", text(race, R.id.tv_right_name))
        var result: Intent? = null
        // No piece is placed, so the opponent finishes; up to 240 s of test time is allowed.
        assertTrue(runUntil(240_000) { result = startedFrom(race); result != null })

        assertEquals("100%", text(race, R.id.tv_right_progress))
        assertEquals("0%", text(race, R.id.tv_left_progress))
        assertEquals(PvpResultActivity::class.java.name, result!!.component!!.className)
        // A loss pays 1 reward and 1 exp and takes more than 30 s; starting from fresh
        // preferences, the play count goes to 1, the win count stays 0 and the stored exp becomes
        // 1.
        assertFalse(result!!.getBooleanExtra("pvp_result", true))
        assertEquals(1, result!!.getIntExtra("pvp_reward", 0))
        assertEquals(1, result!!.getIntExtra("pvp_add_exp", 0))
        assertTrue(result!!.getLongExtra("pvp_time", 0) > 30_000)
        assertEquals(1, SPConfig.USER_PVP_PLAY_SUM.value)
        assertEquals(0, SPConfig.USER_PVP_PLAY_WIN_SUM.value)
        assertEquals(1, SPConfig.USER_PVP_LEVEL_EXP.value)
        assertTrue(race.isFinishing)
    }

    @Test
    fun placingEveryPieceWinsTheRaceAndCarriesExpIntoTheNextLevel() {
        SPConfig.USER_PVP_LEVEL_EXP.value = 20
        val race = race()
        var result: Intent? = null
        // 36 drags place every piece of the Grid_36 board; a screenshot is taken after the tenth.
        for (i in 0 until 36) {
            dragFirstPiece(race)
            if (i == 9) Screens.capture(race, "pvp_race_mid")
        }
        assertTrue(runUntil(10_000) { result = startedFrom(race); result != null })

        assertEquals("100%", text(race, R.id.tv_left_progress))
        assertTrue(result!!.getBooleanExtra("pvp_result", false))
        // A win pays 2 reward and 15 exp; the source level and exp are the values from before the
        // race, 1 and 20.
        assertEquals(2, result!!.getIntExtra("pvp_reward", 0))
        assertEquals(15, result!!.getIntExtra("pvp_add_exp", 0))
        assertEquals(1, result!!.getIntExtra("pvp_src_level", 0))
        assertEquals(20, result!!.getIntExtra("pvp_src_exp", 0))
        // 20 + 15 passes level 1's 30: level 2 with 5.
        assertEquals(2, SPConfig.USER_PVP_LEVEL.value)
        assertEquals(5, SPConfig.USER_PVP_LEVEL_EXP.value)
        assertEquals(1, SPConfig.USER_PVP_PLAY_WIN_SUM.value)
    }

    @Test
    fun pauseIsLeavingAndLosesAtTheCurrentProgress() {
        val race = race()
        dragFirstPiece(race)
        val pause = race.findViewById<View>(R.id.iv_pause)
        val at = IntArray(2)
        pause.getLocationInWindow(at)
        // Pause is tapped through touch dispatch, and each touch event advances 100 ms.
        touch(race, MotionEvent.ACTION_DOWN, at[0] + pause.width / 2f, at[1] + pause.height / 2f)
        touch(race, MotionEvent.ACTION_UP, at[0] + pause.width / 2f, at[1] + pause.height / 2f)
        // The dialog takes no tap until its entrance has played.
        run(5_000)
        val dialog = dialogs(race).filterIsInstance<PauseDialog>().single()
        // Leaving from pause is reported as a loss with reward 1.
        dialog.findViewById<View>(R.id.iv_exit).performClick()
        var result: Intent? = null
        assertTrue(runUntil(10_000) { result = startedFrom(race); result != null })

        assertFalse(result!!.getBooleanExtra("pvp_result", true))
        assertEquals(1, result!!.getIntExtra("pvp_reward", 0))
        assertTrue(race.isFinishing)
    }

    @Test
    fun lostNetworkFreezesTheOpponentAndOffersReconnectOrExit() {
        val race = race()
        // Twenty seconds of race first, so the opponent has made some progress before the network
        // drops.
        run(20_000)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED))
        // Besides the inactive network info, every registered callback is told the network was
        // lost.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        val frozen = text(race, R.id.tv_right_progress)
        run(60_000)

        // A full minute later the opponent's progress has not moved.
        assertEquals(frozen, text(race, R.id.tv_right_progress))
        val tip = dialogs(race).filterIsInstance<TipDialog>().single()
        Screens.capture(race, "pvp_net_lost")
        // The ok button offers reconnecting, while cancel ends the race as a loss.
        assertEquals(app.getString(R.string.jis_net_reconnect), tip.findViewById<TextView>(R.id.tv_ok).text.toString())
        tip.findViewById<View>(R.id.tv_cancel).performClick()
        var result: Intent? = null
        assertTrue(runUntil(10_000) { result = startedFrom(race); result != null })
        assertFalse(result!!.getBooleanExtra("pvp_result", true))
    }

    @Test
    fun resultShowsTheGameThenGrantsTheRewardAndOffersPlayAgain() {
        // Play again matches anew, and matching fetches its picture from the content server.
        Screens.warmUp()
        server = ContentServer.start()
        SPConfig.USER_PVP_PLAY_SUM.value = 4
        SPConfig.USER_PVP_PLAY_WIN_SUM.value = 3
        val gold = SPConfig.getGold()
        val lobby = Robolectric.buildActivity(PvpSelectActivity::class.java).setup().get()
        run(1_000)
        // Started with exp 120 from level 1 with 25 exp and a time of 95 000 ms, which shows as
        // 01:35; the rate "75%" matches the stored 3 wins of 4 plays.
        PvpResultActivity.start(lobby, 36, true, 2, 120, 1, 25, 95_000L)
        val result = Robolectric.buildActivity(PvpResultActivity::class.java, startedFrom(lobby))
            .setup().get()
        assertEquals("+120", text(result, R.id.tv_exp))
        assertEquals("01:35", text(result, R.id.tv_time))
        assertEquals("75%", text(result, R.id.tv_rate))
        assertEquals(View.VISIBLE, result.findViewById<View>(R.id.iv_win).visibility)

        var reward: PlayDoneRewardDialog? = null
        assertTrue(runUntil(60_000) { reward = dialogs(result).filterIsInstance<PlayDoneRewardDialog>().firstOrNull(); reward != null })
        // The level bar filled levels 1, 2 and 3 (30, 45, 60) and carried the rest into level 4.
        assertEquals("Lv.4", text(result, R.id.tv_lv))
        // 25 + 120 = 145 exp; 145 - 30 - 45 - 60 = 10, so level 4 shows 10 of its 75.
        assertEquals("10/75", text(result, R.id.tv_progress_exp))
        Screens.capture(result, "pvp_result")
        assertTrue(runUntil(5_000) { reward!!.findViewById<View>(R.id.ll_continue).visibility == View.VISIBLE })
        reward!!.findViewById<View>(R.id.ll_continue).performClick()
        assertTrue(runUntil(10_000) { result.findViewById<View>(R.id.tv_play_again).visibility == View.VISIBLE })

        // Continuing from the reward dialog adds the 2 passed as the reward.
        assertEquals(gold + 2, SPConfig.getGold())
        // Play again closes the result and the lobby matches again.
        result.findViewById<View>(R.id.tv_play_again).performClick()
        run(500)
        assertTrue(result.isFinishing)
        assertEquals(View.VISIBLE, lobby.findViewById<View>(R.id.fl_matching).visibility)
    }

    @Test
    fun profileOpensFromTheLobbyAndShowsTheRecord() {
        SPConfig.USER_PVP_LEVEL.value = 2
        SPConfig.USER_PVP_LEVEL_EXP.value = 9
        SPConfig.USER_PVP_PLAY_SUM.value = 7
        SPConfig.USER_PVP_PLAY_WIN_SUM.value = 3
        // The profile's red flag is set so that opening the profile can be seen to clear it.
        SPConfig.RED_PVP_INFO_CHANGE.value = true
        val lobby = Robolectric.buildActivity(PvpSelectActivity::class.java).setup().get()
        // Tapping the level block starts the profile screen.
        lobby.findViewById<View>(R.id.ll_lv).performClick()
        val profile = Robolectric.buildActivity(PvpUserInfoActivity::class.java, startedFrom(lobby)).setup().get()
        run(300)

        assertEquals("Lv.2", text(profile, R.id.tv_lv))
        assertEquals("9/45", text(profile, R.id.tv_exp))
        assertEquals("7", text(profile, R.id.tv_play_sum))
        assertEquals("3", text(profile, R.id.tv_play_win_sum))
        // 3 wins of 7 is 42.9%, shown as 42%, so the percentage is not rounded up.
        assertEquals("42%", text(profile, R.id.tv_play_win_rate))
        assertFalse(SPConfig.RED_PVP_INFO_CHANGE.value)
        // Once the flag is cleared, the lobby's red dot is hidden.
        assertEquals(View.GONE, lobby.findViewById<View>(R.id.view_red).visibility)
    }
}
