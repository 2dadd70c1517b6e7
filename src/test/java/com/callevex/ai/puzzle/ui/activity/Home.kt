package com.callevex.ai.puzzle.ui.activity

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import cdn.ContentServer
import com.callevex.ai.puzzle.ManifestProviders
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/**
 * Starts the program as README's start command does (the manifest's providers, the content stand-in, the
 * manifest's launcher) and drives it as a player does. Call [stop] after each test.
 */
object Home {
    private var server: ContentServer? = null
    private val started = ArrayList<ActivityController<MainActivity>>()

    fun launch(): ActivityController<MainActivity> {
        ManifestProviders.install()
        PlayRobot.freshAds()
        if (server == null) server = ContentServer.start()
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertTrue(intent.component!!.className == MainActivity::class.java.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        started.add(controller)
        // The first data load runs on the io threads; the Discover grid shows once it is in.
        waitFor { controller.get().supportFragmentManager.fragments.isNotEmpty() }
        settle()
        return controller
    }

    /** Starts the home screen and waits for the reload that ends the first data load (on the io threads, however long it takes). */
    fun launchLoaded(): ActivityController<MainActivity> {
        var refreshed = false
        RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { it.event == "on_resources_refresh" }.subscribe { refreshed = true }
        val controller = launch()
        repeat(600) { if (!refreshed) { settle(100); Thread.sleep(40) } }
        assertTrue(refreshed)
        return controller
    }

    /** Closes the screens, so that they stop listening to the bus, and the content stand-in. */
    fun stop() {
        for (controller in started) {
            if (!controller.get().isDestroyed) controller.pause().stop().destroy()
        }
        started.clear()
        settle(1000)
        server?.stop()
        server = null
        PlayRobot.freshDownloads()
        PlayRobot.freshBus()
    }

    /** Runs the main looper for [ms] of its clock while the io threads run for as long. */
    fun settle(ms: Long = 1500) {
        repeat((ms / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    fun waitFor(done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    /** A player's tap; a second tap on the same view within half a second is ignored by the screens. */
    fun tap(view: View) {
        Thread.sleep(510)
        assertTrue(view.performClick())
        settle(500)
    }

    /** The full-screen ad's placeholder over the screen: played to its end, or tapped away at once. */
    fun watchAd(activity: FragmentActivity, toTheEnd: Boolean) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        waitFor { (content.getChildAt(content.childCount - 1) as? ViewGroup)?.getChildAt(0) is TextView }
        if (!toTheEnd) content.getChildAt(content.childCount - 1).performClick()
        settle(6000)
    }

    /** The bottom bar's tab holding the label [labelId] (the banner holds a view of the same id as a tab). */
    fun tab(activity: FragmentActivity, labelId: Int): View = activity.findViewById<View>(labelId).parent as View

    inline fun <reified T : DialogFragment> dialog(activity: FragmentActivity): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull()

    inline fun <reified T : Fragment> fragment(activity: FragmentActivity): T = all(activity).filterIsInstance<T>().first()

    fun all(activity: FragmentActivity): List<Fragment> {
        fun walk(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { walk(it) }
        return activity.supportFragmentManager.fragments.flatMap { walk(it) }
    }

    fun nextStarted(activity: FragmentActivity): String? = nextIntent(activity)?.component?.className

    fun nextIntent(activity: FragmentActivity): Intent? = shadowOf(activity).nextStartedActivity
}
