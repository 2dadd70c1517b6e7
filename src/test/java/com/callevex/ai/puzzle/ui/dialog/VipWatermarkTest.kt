/*
 * Checks a subscriber's finish flow for a 36-piece game of f0001: the done dialog hides both the
 * remove-watermark button and the logo, and the saved picture has no watermark-coloured pixel.
 * READ_MEDIA_IMAGES is granted so the picture can be saved to the public Pictures folder. The test
 * places every piece, passes the reward dialog with ll_continue, and waits until the done dialog
 * is the only dialog and accepts input. The saved file is found by polling the folder for a
 * complete PNG, and one pixel of it is decoded and checked.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.view.View
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.ui.activity.PlayRobot
import com.zaldelia.lib.ad.config.AdConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The watermark rule for a VIP: a picture of 36 pieces saves clean, with no ad to watch first. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class VipWatermarkTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() = PlayRobot.stop()

    @Test
    fun aVipSavesWithoutTheWatermark() {
        // Set before any screen opens, so the game and its done dialog both start as they do for a
        // subscriber.
        AdConfig.IS_SUBSCRIBE.value = true
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 36)
        val game = PlayRobot.play(select)
        PlayRobot.placeAll(game)
        PlayRobot.waitFor { PlayRobot.dialog<PlayDoneDialog>(game) != null }
        PlayRobot.tapIn<PlayDoneRewardDialog>(game, R.id.ll_continue)
        // The reward dialog sits above the done dialog; the done dialog's buttons can be tapped
        // only once the reward dialog is gone and the done dialog is interactive.
        PlayRobot.waitFor { PlayRobot.dialogs(game).size == 1 && PlayRobot.dialog<PlayDoneDialog>(game)!!.isInteractive }
        // Frame delivery is resumed and the looper idled for 500 ms, so the done dialog's views
        // are laid out before their visibility is read.
        PlayRobot.resumeFrames()
        PlayRobot.idle(500)
        val done = PlayRobot.dialog<PlayDoneDialog>(game)!!.dialog!!
        assertEquals(View.GONE, done.findViewById<View>(R.id.ll_remove_watermark).visibility)
        assertEquals(View.GONE, done.findViewById<View>(R.id.ic_logo).visibility)

        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CartoonJigsaw")
        PlayRobot.click(done.findViewById(R.id.ll_save_img))
        var saved: File? = null
        assertTrue(PlayRobot.waitFor {
            // A PNG ends with the IEND chunk, whose type sits 8 bytes from the end, just before
            // the 4-byte CRC, so a file that is still being written does not match yet.
            saved = folder.listFiles()?.firstOrNull { it.readBytes().let { b -> b.size > 8 && String(b, b.size - 8, 4) == "IEND" } }
            saved != null
        })
        // The watermark would be drawn in the lower right quarter of the 750 px picture.
        val pixel = BitmapFactory.decodeFile(saved!!.path).getPixel(640, 640)
        // Fails only on a strongly blue pixel, with blue above 150 and green below 120; any other
        // colour passes.
        assertTrue(!(Color.blue(pixel) > 150 && Color.green(pixel) < 120))
    }
}
