/*
 * Drives the game screen through its skin button. Each test opens picture f0001 as a 16-piece game
 * through PlayRobot and opens the skin dialog. It waits until a cell's icon file is on disk, picks
 * a cell and unlocks it through UnlockSkinDialog. It then checks the stored unlock, the chosen
 * file name and the downloaded file. The coin test sets the balance directly before buying, while
 * the ad test first initialises AdManager and waits for a loaded rewarded ad.
 */
package com.callevex.ai.puzzle.ui.dialog

import androidx.recyclerview.widget.RecyclerView
import ads.manager.AdManager
import app.config.FilePathHelper
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.activity.PlayRobot
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The game's skin button: skins listed from config/Skin, their files from the content server, unlocks through UnlockSkinDialog. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class GameSkinsTest {

    /**
     * Paired with PlayRobot.stop in tearDown, so every test begins and ends with PlayRobot's own
     * setup and cleanup.
     */
    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() = PlayRobot.stop()

    @Test
    fun aCoinEffectIsBoughtDownloadedAndUsedInTheGame() {
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        // addGold takes a delta, so adding 100 minus the current balance leaves exactly 100 coins
        // whatever was held before; from 30 coins, for example, it adds 70.
        SPConfig.addGold(100 - SPConfig.getGold(), true)
        PlayRobot.tap(game, game.findViewById(R.id.iv_skin))
        val skins = PlayRobot.awaitDialog<SkinDialog>(game, R.id.rv_effect)
        // The visible cells' icons come from the content server; a cell answers once its icon is in.
        assertTrue(PlayRobot.waitFor { File(FilePathHelper.skinEffectPath("effect1_icon.png")).exists() })
        // A short idle after the icon lands lets the list bind and lay out its cells before a
        // holder is looked up by adapter position.
        PlayRobot.idle(300)
        val effects = skins.dialog!!.findViewById<RecyclerView>(R.id.rv_effect)
        // No effect, then the 60-coin effect.
        PlayRobot.click(effects.findViewHolderForAdapterPosition(1)!!.itemView)
        PlayRobot.tapIn<UnlockSkinDialog>(game, R.id.ll_coin)
        PlayRobot.tapIn<TipDialog>(game, R.id.tv_ok)
        // 100 coins minus the 60-coin price leaves 40.
        assertEquals(40, SPConfig.getGold())
        assertTrue(SPConfig.isSkinUnLock(3, 3001))
        // waitFor polls because the chosen effect is recorded only after its file has arrived, so
        // a single read right after the purchase could still see the old name.
        assertTrue(PlayRobot.waitFor { SPConfig.SKIN_EFFECT_FILE_NAME.value == "effect1" })
        assertTrue(File(FilePathHelper.skinEffectPath("effect1")).exists())
    }

    @Test
    fun anAdBackgroundIsUnlockedByAWatchedAdDownloadedAndUsedInTheGame() {
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        // Ads are initialised only in this test, and the rewarded ad must be loaded before the
        // unlock dialog's ad button is tapped.
        AdManager.init(RuntimeEnvironment.getApplication())
        assertTrue(PlayRobot.waitFor { AdManager.isRewardedLoaded() })
        PlayRobot.tap(game, game.findViewById(R.id.iv_skin))
        val skins = PlayRobot.awaitDialog<SkinDialog>(game, R.id.rv_bg)
        assertTrue(PlayRobot.waitFor { File(FilePathHelper.skinBgPath("bg5_icon.png")).exists() })
        PlayRobot.idle(300)
        // The default, the VIP, the check-in, then the ad background.
        PlayRobot.click(skins.dialog!!.findViewById<RecyclerView>(R.id.rv_bg).findViewHolderForAdapterPosition(3)!!.itemView)
        // No coins are set in this test: the background is paid for by the rewarded ad alone.
        PlayRobot.tapIn<UnlockSkinDialog>(game, R.id.ll_ad)
        assertTrue(PlayRobot.waitFor { SPConfig.SKIN_BG_FILE_NAME.value == "bg5" })
        assertTrue(SPConfig.isSkinUnLock(2, 2005))
        assertTrue(File(FilePathHelper.skinBgPath("bg5")).exists())
    }
}
