/*
 * Drives ImageDownloadManager the way the album screen and the badge list do. It starts one
 * download the content server has and one it lacks, and listens on RxBus for the done event. Only
 * the stored preview may post, on the main thread. Its tag must be one that the manager's own
 * predicates classify as an image tag with id t1001_2.
 */
package app.download

import android.os.Looper
import app.config.FilePathHelper
import app.config.GameRules
import app.config.PuzzleExtra
import cdn.ContentServer
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The lists fetch previews, badges and skins through ImageDownloadManager and pick their own tags from its event. */
@RunWith(RobolectricTestRunner::class)
class ImageDownloadManagerTest {
    private lateinit var server: ContentServer

    @Before
    fun start() {
        server = ContentServer.start()
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty(DownloadManager.CONTENT_SERVER)
    }

    @Test
    fun storedFilePostsItsTagOnTheMainThreadAndAFailurePostsNothing() {
        val heard = mutableListOf<Pair<Any?, Boolean>>()
        // Records each done event's tag together with whether it arrived on the main looper. The
        // subscription is disposed before the assertions so it does not outlive the test.
        val subscription = RxBus.getInstance().toObservable(RxBusEvent::class.java)
            .filter { it.event == "image_download_done_change" }
            .subscribe { heard.add((it.data as PuzzleExtra).tag to (Looper.myLooper() == Looper.getMainLooper())) }

        // As the album screen asks for a preview, and the badge list for a badge the server lacks.
        ImageDownloadManager.download(ImageDownloadManager.imageTag("t1001_2"),
            GameRules.getPreviewUrl("t1001_2.jpg"), FilePathHelper.previewPath("t1001_2.jpg"))
        ImageDownloadManager.download(ImageDownloadManager.badgeTag("9"),
            GameRules.getBadgeUrl("badge9.png"), FilePathHelper.badgePath("badge9.png"))
        // Idles for at least 51 rounds even after the first event, giving the failing badge
        // download time to post anything it might. It then stops once something has been heard,
        // and runs at most 200 rounds of 20 ms.
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (i > 50 && heard.isNotEmpty()) break
            Thread.sleep(20)
        }
        subscription.dispose()

        assertEquals(listOf(ImageDownloadManager.imageTag("t1001_2") to true), heard)
        val tag = heard[0].first
        assertTrue(ImageDownloadManager.isImageTag(tag))
        assertFalse(ImageDownloadManager.isAtlasTag(tag) || ImageDownloadManager.isBadgeTag(tag))
        assertEquals("t1001_2", ImageDownloadManager.idOf(tag))
        assertTrue(File(FilePathHelper.previewPath("t1001_2.jpg")).length() > 0)
        // The missing badge leaves no file behind.
        assertFalse(File(FilePathHelper.badgePath("badge9.png")).exists())
    }
}
