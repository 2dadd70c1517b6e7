/*
 * Opens PlayDoneActivity straight from an intent and checks two things: the frame choices for a
 * finished game, and the tutorial's picture. open waits until the frame list holds both items and
 * then idles, so each test starts with rows it can tap. The frame test saves a finished play
 * record first and names it in the intent. It then uses the free frame, tries the paid one without
 * coins, adds coins and buys it.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.ui.dialog.CoinDialogs
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The older result screen, which no code starts: opened from its intent for a finished game. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class OldResultScreenTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() = PlayRobot.stop()

    private fun open(intent: Intent): PlayDoneActivity {
        val done = Robolectric.buildActivity(PlayDoneActivity::class.java, intent).setup().get()
        // Waits for both frame items to be listed before the screen is handed back.
        PlayRobot.waitFor { done.findViewById<RecyclerView>(R.id.rv).adapter!!.itemCount == 2 }
        PlayRobot.idle(500)
        return done
    }

    private fun skin(done: PlayDoneActivity, position: Int) =
        done.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun framesAreUsedOrBoughtWithCoins() {
        // A record with progress 1f and state 1 stands for a finished game under "done-1", which
        // the intent names through playKey.
        PlayInfoDao.getInstance().save(PlayInfoBean().apply {
            code = "done-1"; imageCode = "f0001"; grid = 36; progress = 1f; state = 1
        })
        val app = RuntimeEnvironment.getApplication()
        val done = open(Intent(app, PlayDoneActivity::class.java).putExtra("playKey", "done-1").putExtra("imgKey", "f0001"))

        // The free frame is used at once.
        PlayRobot.click(skin(done, 0))
        PlayRobot.click(done.findViewById(R.id.ll_use))
        assertEquals("kuang1", SPConfig.SKIN_FAME_FILE_NAME.getValue<String>())

        // The other costs 100 coins: confirmed without them, the shop opens.
        PlayRobot.click(skin(done, 1))
        PlayRobot.click(done.findViewById(R.id.ll_use))
        // Confirming the 100-coin frame with no coins opens the coin shop and leaves the saved
        // frame as "kuang1".
        PlayRobot.tapIn<TipDialog>(done, R.id.tv_ok)
        assertTrue(PlayRobot.waitFor { PlayRobot.dialog<CoinDialogs>(done) != null })
        assertEquals("kuang1", SPConfig.SKIN_FAME_FILE_NAME.getValue<String>())

        // 120 coins less the 100-coin price leaves 20, so waiting for a balance of 20 shows the
        // purchase went through and unlocked frame 1002.
        SPConfig.addGold(120, false)
        PlayRobot.click(done.findViewById(R.id.ll_use))
        PlayRobot.tapIn<TipDialog>(done, R.id.tv_ok)
        PlayRobot.waitFor { SPConfig.getGold() == 20 }
        assertTrue(SPConfig.isSkinUnLock(1, 1002))
        // Once unlocked, "use" applies the second frame without asking again.
        PlayRobot.click(done.findViewById(R.id.ll_use))
        assertEquals("kuang2", SPConfig.SKIN_FAME_FILE_NAME.getValue<String>())
    }

    @Test
    fun theTutorialResultShowsTheTutorialPicture() {
        val app = RuntimeEnvironment.getApplication()
        // Only the tutorial flag is passed; no play or image key is given.
        val done = open(Intent(app, PlayDoneActivity::class.java).putExtra("is_guide", true))
        val picture = done.findViewById<ImageView>(R.id.iv_done)
        assertTrue(PlayRobot.waitFor { picture.drawable != null })
        assertNotNull(picture.drawable as Drawable)
        // Saves a screenshot under the name "old-result-tutorial".
        PlayRobot.shot(done, "old-result-tutorial")
    }
}
