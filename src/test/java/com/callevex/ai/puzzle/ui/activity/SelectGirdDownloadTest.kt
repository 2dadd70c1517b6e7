/*
 * Robolectric tests open the picture screen for the free picture "f0001" against a local content
 * server, and check what ends up on disk and on screen. Before each test the screens are warmed,
 * the server is started and the puzzle data is loaded, in that order. After each test the server
 * is stopped and its system property is cleared. Each test opens the screen with an image key, and
 * sometimes a play key. It then polls the main looper until the expected view state appears, and
 * asserts on the stored file, the shown bitmap or the next started activity.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.config.FilePathHelper
import app.download.DownloadManager
import cdn.ContentServer
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.Screens
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.utils.JigDataUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The picture screen fetches the full picture from the content server and shows it decrypted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectGirdDownloadTest {
    /**
     * Reassigned by the restart test when it starts a second server, so tearDown stops whichever
     * server is current.
     */
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        Screens.warmUp()
        server = ContentServer.start()
        JigDataUtils.loadData(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        server.stop()
        // Clearing the property named by DownloadManager.CONTENT_SERVER keeps one test's server
        // setting from reaching the next test in the same JVM.
        System.clearProperty(DownloadManager.CONTENT_SERVER)
    }

    /**
     * The play_key extra is always put, with a null value when no key is given; setup() takes the
     * activity through create, start and resume before it is returned.
     */
    private fun open(imageId: String, playKey: String? = null): SelectGirdActivity =
        Robolectric.buildActivity(SelectGirdActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), SelectGirdActivity::class.java).putExtra("image_key", imageId)
                .putExtra("play_key", playKey))
            .setup().get()

    /**
     * Polls at most 300 times, idling the main looper and then sleeping 20 ms, about 6 seconds in
     * all; on timeout it returns quietly, so the assertions that follow are what fail.
     */
    private fun waitFor(done: () -> Boolean) {
        for (i in 0 until 300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun pictureIsDownloadedStoredAndShown() {
        val activity = open("f0001")
        val big = activity.findViewById<ImageView>(R.id.iv_img_big)
        // A BitmapDrawable in the big view means the downloaded file was read and decoded.
        waitFor { big.drawable is BitmapDrawable }

        assertTrue(File(FilePathHelper.playPath("f0001.jpg")).exists())
        // The free pictures are green placeholders: the stored bytes decrypted into the picture.
        val corner = (big.drawable as BitmapDrawable).bitmap.getPixel(2, 2)
        // A corner pixel with green above 150 and red below 80 counts as the green placeholder, so
        // garbled bytes would fail here.
        assertTrue(Color.green(corner) > 150 && Color.red(corner) < 80)
    }

    @Test
    fun failedDownloadShowsTheFailurePanel() {
        // Stopped before the screen opens, so every download the screen starts fails.
        server.stop()
        val activity = open("f0001")
        waitFor { activity.findViewById<View>(R.id.ll_play_btns).visibility == View.VISIBLE }
        // Play is tapped only once the play buttons are visible; the failure panel is then
        // awaited.
        activity.findViewById<View>(R.id.tv_play).performClick()
        waitFor { activity.findViewById<View>(R.id.iv_fail).visibility == View.VISIBLE }

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ll_re_load).visibility)
        assertFalse(File(FilePathHelper.playPath("f0001.jpg")).exists())
    }

    @Test
    fun restartOfASavedPlayWithoutItsPictureDownloadsItAndStartsAFreshGame() {
        // A stored half-done play on a 36-piece grid whose picture file was never downloaded.
        PlayInfoDao.getInstance().save(PlayInfoBean().apply { code = "play_f0001"; imageCode = "f0001"; progress = 0.5f; grid = 36 })
        // The server is down while the screen opens, so its background download leaves no picture.
        server.stop()
        val activity = open("f0001", "play_f0001")
        val restart = activity.findViewById<View>(R.id.tv_restart)
        waitFor { restart.isShown }
        // The new server is kept in the field, so tearDown stops it.
        server = ContentServer.start()
        restart.performClick()
        var started: Intent? = null
        // The lambda assigns the captured var, so after polling it holds the first activity the
        // screen started.
        waitFor { started = shadowOf(activity).nextStartedActivity; started != null }

        assertTrue(File(FilePathHelper.playPath("f0001.jpg")).exists())
        assertEquals(GameActivity::class.java.name, started!!.component!!.className)
        // No play_key extra means the game starts fresh instead of resuming the saved play.
        assertNull(started!!.getStringExtra("play_key"))
    }
}
