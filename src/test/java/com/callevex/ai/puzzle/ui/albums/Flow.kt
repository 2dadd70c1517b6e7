package com.callevex.ai.puzzle.ui.albums

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import app.download.DownloadManager
import cdn.ContentServer
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.activity.PlayRobot
import com.callevex.ai.puzzle.utils.JigDataUtils
import org.junit.Assert.assertNotNull
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helper for the album, daily and event screens: the content stand-in and the first data load,
 * a host for the home tabs, and each screen started from the intent the program built.
 */
object Flow {
    private var server: ContentServer? = null
    private val screens = LinkedHashMap<Activity, ActivityController<out Activity>>()
    private val callers = HashMap<Activity, Activity>()

    fun start() {
        PlayRobot.freshDownloads()
        server = ContentServer.start()
        JigDataUtils.loadData(RuntimeEnvironment.getApplication())
    }

    /** Closes the screens the test opened, so that none works on into the next test, and the stand-in. */
    fun stop() {
        screens.values.reversed().forEach { it.destroy() }
        idle(1000)
        screens.clear()
        callers.clear()
        server?.stop()
        System.clearProperty(DownloadManager.CONTENT_SERVER)
        PlayRobot.freshBus()
    }

    /** Lets the main looper's clock run on (animations, ads, delayed posts). */
    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs the main looper while the downloads and io threads work, until [done]. */
    fun waitFor(what: String, done: () -> Boolean) {
        repeat(400) {
            idle(20)
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }

    private fun <A : Activity> create(controller: ActivityController<A>): A {
        screens[controller.get()] = controller
        return controller.setup().get()
    }

    /** The main screen's place: an activity that hosts a home tab or starts a screen. */
    fun home(): FragmentActivity = create(Robolectric.buildActivity(FragmentActivity::class.java))

    /** A home tab hosted as the main screen hosts it. */
    fun <F : Fragment> tab(fragment: F): F {
        home().supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** The screen [from] asked for last, created as the system would create it over [from]; null if none. */
    fun next(from: Activity): Activity? {
        val intent = shadowOf(from).nextStartedActivity ?: return null
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        screens[from]?.pause()?.stop()
        val screen = create(Robolectric.buildActivity(type, intent))
        callers[screen] = from
        return screen
    }

    /** The screen [from] asked for last, which must be of [type]. */
    fun <A : Activity> opened(from: Activity, type: Class<A>): A {
        val screen = next(from)
        assertNotNull("nothing opened from ${from.javaClass.simpleName}", screen)
        return type.cast(screen)!!
    }

    /** The player goes back from [screen] to the screen that opened it. */
    fun back(screen: Activity) {
        screens.remove(screen)?.pause()?.stop()?.destroy()
        callers.remove(screen)?.let { screens[it]?.restart()?.resume() }
        idle(1000)
    }

    /** A player's tap: screens and dialogs drop a second tap on one view within half a second. */
    fun tap(view: View) {
        Thread.sleep(600)
        view.performClick()
        idle(1000)
    }

    /** The cell at [position] of a laid-out list. */
    fun cell(list: RecyclerView, position: Int): View {
        waitFor("cell $position") { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The cell at [position] once its picture is shown (its loading view gone). */
    fun loaded(list: RecyclerView, position: Int): View {
        waitFor("the picture at $position") { cell(list, position).findViewById<View>(R.id.iv_load).visibility == View.GONE }
        return cell(list, position)
    }

    inline fun <reified D : Fragment> dialog(host: FragmentActivity): D? =
        host.supportFragmentManager.fragments.filterIsInstance<D>().lastOrNull()
}
