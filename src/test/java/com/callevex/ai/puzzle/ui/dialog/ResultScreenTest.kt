package com.callevex.ai.puzzle.ui.dialog

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import ads.manager.AdManager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.GameActivity
import com.callevex.ai.puzzle.ui.activity.PlayRobot
import com.callevex.ai.puzzle.ui.activity.PlayRobot.idle
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** The result of a finished puzzle: its reward chain, frames, share and save, and the next pictures. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ResultScreenTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() = PlayRobot.stop()

    /** Plays the picture to the end and claims the piece-count reward; returns the game under the result. */
    private fun finish(imageId: String, grid: Int): GameActivity {
        val select = PlayRobot.openDetail(imageId)
        PlayRobot.chooseGrid(select, grid)
        val game = PlayRobot.play(select)
        PlayRobot.placeAll(game)
        PlayRobot.waitFor { PlayRobot.dialog<PlayDoneDialog>(game) != null }
        PlayRobot.tapIn<PlayDoneRewardDialog>(game, R.id.ll_continue)
        return game
    }

    /** The result once its reward chain has ended. */
    private fun result(game: GameActivity): PlayDoneDialog {
        PlayRobot.waitFor { PlayRobot.dialogs(game).size == 1 && PlayRobot.dialog<PlayDoneDialog>(game)!!.isInteractive }
        PlayRobot.resumeFrames()
        idle(500)
        return PlayRobot.dialog<PlayDoneDialog>(game)!!
    }

    @Test
    fun finishingAnAlbumPaysItsRewardAndBadgeThenAsksForARating() {
        // The album's other picture is done already, and this is the player's second finished game.
        SPConfig.addPlayImageCount("t1001_2")
        SPConfig.EVENT_PLAY_DONE_SUM.setValue(1)
        SPConfig.IS_AUTO_SHOW_RATE.setValue(true)
        val game = finish("t1001_1", 16)
        assertTrue(PlayRobot.waitFor { SPConfig.getGold() == 1 + 50 })
        PlayRobot.tapIn<AtlasRewardDialog>(game, R.id.ll_continue)
        PlayRobot.tapIn<BadgeRewardDialog2>(game, R.id.ll_continue)
        val rate = PlayRobot.awaitDialog<RateDialog>(game, R.id.tv_ok)
        assertEquals(1 + 50 + 100, SPConfig.getGold())
        assertTrue(SPConfig.getThemeRewardState("1001"))
        assertTrue(SPConfig.isBadgeUnLock(1))
        assertEquals(listOf(PlayDoneDialog::class.java, RateDialog::class.java), PlayRobot.dialogs(game).map { it.javaClass })
        PlayRobot.shot(game, "result-rate")

        // Five stars send the player to the store.
        PlayRobot.click(rate.dialog!!.findViewById(R.id.fl_star_5))
        PlayRobot.click(rate.dialog!!.findViewById(R.id.tv_ok))
        assertEquals(Intent.ACTION_VIEW, shadowOf(game).nextStartedActivity.action)
        assertFalse(SPConfig.IS_AUTO_SHOW_RATE.getValue<Boolean>())
    }

    @Test
    fun theResultPicksFramesSharesAndOpensTheNextPicture() {
        val game = finish("f0001", 16)
        val done = result(game)
        val frames = done.dialog!!.findViewById<RecyclerView>(R.id.rv_frame)
        // Cells: no frame, the free frame, the frame sold for coins; their icons download first.
        PlayRobot.waitFor { frames.findViewHolderForAdapterPosition(2)?.itemView?.findViewById<View>(R.id.iv_skin)?.isShown == true }
        PlayRobot.click(frames.findViewHolderForAdapterPosition(1)!!.itemView)
        assertTrue(PlayRobot.waitFor { SPConfig.SKIN_FAME_FILE_NAME.getValue<String>() == "kuang1" })
        PlayRobot.click(frames.findViewHolderForAdapterPosition(2)!!.itemView)
        PlayRobot.tapIn<UnlockSkinDialog>(game, R.id.iv_close)
        assertEquals("kuang1", SPConfig.SKIN_FAME_FILE_NAME.getValue<String>())
        PlayRobot.waitFor { PlayRobot.dialogs(game).size == 1 }
        PlayRobot.shot(game, "result-frame")

        // Sixteen pieces are shared, not saved.
        PlayRobot.click(done.dialog!!.findViewById(R.id.ll_save_img))
        var shared: Intent? = null
        PlayRobot.waitFor { shared = shadowOf(game).nextStartedActivity; shared != null }
        assertEquals(Intent.ACTION_CHOOSER, shared!!.action)
        PlayRobot.click(done.dialog!!.findViewById(R.id.iv_save))
        PlayRobot.tapIn<TipDialog>(game, R.id.tv_ok)

        // A next picture opens its detail screen.
        val next = done.dialog!!.findViewById<RecyclerView>(R.id.rv_image)
        // The first picture with no lock on it.
        var open: View? = null
        PlayRobot.waitFor {
            open = (0 until next.adapter!!.itemCount).mapNotNull { next.findViewHolderForAdapterPosition(it)?.itemView }
                .firstOrNull { it.findViewById<View>(R.id.iv_image).isShown && !it.findViewById<View>(R.id.fl_tag).isShown }
            open != null
        }
        PlayRobot.click(open!!)
        val opened = PlayRobot.next(game)!!
        assertEquals(SelectGirdActivity::class.java.name, opened.component!!.className)
        assertNotNull(opened.getStringExtra("image_key"))
    }

    @Test
    fun biggerPicturesSaveToTheGalleryWithTheWatermarkUntilAnAdRemovesIt() {
        AdManager.init(RuntimeEnvironment.getApplication())
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        val game = finish("f0001", 36)
        val done = result(game)
        val remove = done.dialog!!.findViewById<View>(R.id.ll_remove_watermark)
        assertEquals(View.VISIBLE, remove.visibility)
        assertEquals(View.VISIBLE, done.dialog!!.findViewById<View>(R.id.ic_logo).visibility)

        assertTrue(isLogo(savedPicture { PlayRobot.click(done.dialog!!.findViewById(R.id.iv_save)) }))

        // A rewarded ad removes the watermark; the save button takes the place of the ad button.
        PlayRobot.waitFor { AdManager.isRewardedLoaded() && AdManager.isInterstitialLoaded() }
        PlayRobot.click(remove)
        assertTrue(PlayRobot.waitFor { remove.visibility == View.GONE })
        assertEquals(View.GONE, done.dialog!!.findViewById<View>(R.id.ic_logo).visibility)
        assertFalse(isLogo(savedPicture { PlayRobot.click(done.dialog!!.findViewById(R.id.ll_save_img)) }))
    }

    private fun picturesDir() = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CartoonJigsaw")

    /** Runs the save and returns the new file in the gallery folder. */
    private fun savedPicture(save: () -> Unit): File {
        val before = picturesDir().list()?.toSet() ?: emptySet()
        save()
        var file: File? = null
        PlayRobot.waitFor {
            file = picturesDir().listFiles()?.firstOrNull { it.name !in before && it.readBytes().let { b -> b.size > 8 && String(b, b.size - 8, 4) == "IEND" } }
            file != null
        }
        return file!!
    }

    /** The watermark is drawn in the lower right quarter of the 750 px picture. */
    private fun isLogo(file: File): Boolean {
        val pixel = BitmapFactory.decodeFile(file.path).getPixel(640, 640)
        return Color.blue(pixel) > 150 && Color.green(pixel) < 120
    }
}
