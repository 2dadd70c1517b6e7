/*
 * Drives a picture's detail screen through PlayRobot. It covers the piece-count choice, the play
 * button's label, the subscription gate that opens SubActivity, saved games that continue, restart
 * or are deleted, the best-time dialog and a retried download. savedGame plays one piece of a
 * 16-piece game and leaves through pause. It returns the play key that SPConfig links to f0001,
 * and later steps reopen the detail with that key. Teardown clears the subscription flag before
 * PlayRobot.stop, because one test turns it on.
 */
package com.callevex.ai.puzzle.ui.activity

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import cdn.ContentServer
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.play.PlayDataStore
import com.callevex.ai.puzzle.ui.dialog.PauseDialog
import com.callevex.ai.puzzle.ui.dialog.RecordDialog
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.zaldelia.lib.ad.config.AdConfig
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** A picture's detail screen: piece counts, the VIP gate, saved games, best times and the download. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class PictureDetailTest {

    @Before
    fun setUp() = PlayRobot.start()

    @After
    fun tearDown() {
        // fourAndNinePiecesAreForVipOnly sets the subscription flag. Clearing it here keeps it
        // from carrying into the next test.
        AdConfig.IS_SUBSCRIBE.value = false
        PlayRobot.stop()
    }

    /**
     * Reads a text view's current label as a string.
     */
    private fun text(select: SelectGirdActivity, id: Int) = select.findViewById<AppCompatTextView>(id).text.toString()

    /** Plays one piece of a 16-piece game of f0001 and leaves it through pause; returns its key. */
    private fun savedGame(): String {
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 16)
        val game = PlayRobot.play(select)
        // One piece is placed so the game has progress. The game then exits through the pause
        // dialog, and the key is read only after the screen is finishing.
        PlayRobot.dragFirst(game)
        PlayRobot.tap(game, game.findViewById(R.id.iv_pause))
        PlayRobot.tapIn<PauseDialog>(game, R.id.iv_exit)
        PlayRobot.waitFor { game.isFinishing }
        return SPConfig.getImageConnectPlayCode("f0001")
    }

    @Test
    fun fourAndNinePiecesAreForVipOnly() {
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.chooseGrid(select, 4)
        assertEquals(select.getString(R.string.jig_vip_only), text(select, R.id.tv_play_str))
        PlayRobot.click(select.findViewById(R.id.tv_play))
        // For a non-subscriber, play on 4 pieces starts the subscription screen instead of a game.
        assertEquals(SubActivity::class.java.name, PlayRobot.next(select)!!.component!!.className)

        AdConfig.IS_SUBSCRIBE.value = true
        PlayRobot.chooseGrid(select, 9)
        assertEquals(select.getString(R.string.jig_play), text(select, R.id.tv_play_str))
        val game = PlayRobot.play(select)
        assertEquals(9, game.intent.getIntExtra("image_grid", 0))
        // With the flag on, 9 pieces plays: the game gets grid 9 in its intent and 9 pieces to
        // drag.
        assertEquals(9, game.peekDragHelper().getCount())
    }

    @Test
    fun aSavedGameContinuesRestartsOrIsDeleted() {
        var code = savedGame()
        var select = PlayRobot.openDetail("f0001", code)
        assertEquals(select.getString(R.string.jig_continue), text(select, R.id.tv_play_str))
        val cell = select.findViewById<RecyclerView>(R.id.rv).findViewHolderForAdapterPosition(0)!!.itemView
        // The first grid cell shows its target mark for the saved game.
        assertEquals(View.VISIBLE, cell.findViewById<View>(R.id.view_target).visibility)
        // Another piece count can only start over.
        PlayRobot.chooseGrid(select, 36)
        // Picking a count other than the saved one hides play and shows only restart.
        assertEquals(View.GONE, select.findViewById<View>(R.id.tv_play).visibility)
        assertEquals(View.VISIBLE, select.findViewById<View>(R.id.tv_restart).visibility)

        // Delete, after the confirmation.
        PlayRobot.click(select.findViewById(R.id.iv_delete))
        PlayRobot.tapIn<TipDialog>(select, R.id.tv_ok)
        PlayRobot.waitFor { select.findViewById<View>(R.id.tv_restart).visibility == View.GONE }
        // A confirmed delete removes the play record and the stored board, and empties the
        // picture's link to the game.
        assertNull(PlayInfoDao.getInstance().query(code))
        assertNull(PlayDataStore.load(code))
        assertEquals("", SPConfig.getImageConnectPlayCode("f0001"))
        assertEquals(select.getString(R.string.jig_play), text(select, R.id.tv_play_str))

        // Restart drops the saved game and starts a new one.
        code = savedGame()
        select = PlayRobot.openDetail("f0001", code)
        val game = PlayRobot.play(select, R.id.tv_restart)
        // Restart starts the game without the old play key, at the saved game's 16 pieces, and the
        // old record is gone.
        assertNull(game.intent.getStringExtra("play_key"))
        assertEquals(16, game.peekDragHelper().getCount())
        assertNull(PlayInfoDao.getInstance().query(code))
    }

    @Test
    fun bestTimesAreListedPerPieceCount() {
        // Trace: 125,000 ms is 2 minutes 5 seconds, shown as "00:02:05". The 16-piece count has no
        // time, so it shows "-".
        SPConfig.setPlayImageTime("f0001", 36, 125_000L)
        val select = PlayRobot.openDetail("f0001")
        PlayRobot.click(select.findViewById(R.id.iv_record))
        val record = PlayRobot.awaitDialog<RecordDialog>(select, R.id.tv_time_36)
        assertEquals("00:02:05", record.dialog!!.findViewById<AppCompatTextView>(R.id.tv_time_36).text.toString())
        assertEquals("-", record.dialog!!.findViewById<AppCompatTextView>(R.id.tv_time_16).text.toString())
    }

    @Test
    fun aFailedDownloadIsRetried() {
        // With the server stopped, the picture's download fails and the retry row shows.
        PlayRobot.stopServer()
        val select = PlayRobot.openDetail("f0003")
        PlayRobot.click(select.findViewById(R.id.tv_play))
        PlayRobot.waitFor { select.findViewById<View>(R.id.ll_re_load).visibility == View.VISIBLE }
        assertTrue(select.findViewById<View>(R.id.iv_fail).isShown)

        // A new server is started for the retry and stopped in finally. Retrying then opens the
        // game for f0003.
        val server = ContentServer.start()
        try {
            val game = PlayRobot.play(select, R.id.tv_re_load)
            assertEquals("f0003", game.intent.getStringExtra("image_key"))
        } finally {
            server.stop()
        }
    }
}
