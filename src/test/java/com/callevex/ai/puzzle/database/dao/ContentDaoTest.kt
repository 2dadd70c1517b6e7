/*
 * Checks two database stores under Robolectric: the picture store's lookup by atlas and the
 * play-record store's save, list, lookup and delete. Each test builds its beans inline, writes
 * them through the singleton DAO and reads them back through the same instance. The query results
 * alone must carry the expected order and replacement, because the inputs are inserted out of
 * order and with a repeated key.
 */
package com.callevex.ai.puzzle.database.dao

import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The stores behind the album, daily and My Puzzles lists. */
@RunWith(RobolectricTestRunner::class)
class ContentDaoTest {

    @Before
    fun start() {
        // Runs before every test, so SPConfig holds the Robolectric application before any store
        // is touched.
        SPConfig.setApplication(RuntimeEnvironment.getApplication())
    }

    @Test
    fun albumListsItsPicturesByRevealDayThenSheetRow() {
        fun image(id: String, atlas: String, day: Int, row: Int) =
            ImageInfoBean().apply { imageId = id; atlasId = atlas; displayIndex = day; xlsxIndex = row }
        ImageInfoDao.getInstance().insertImages(listOf(
            image("c", "-1", 1, 0), image("b", "-1", 0, 1), image("x", "0", 0, 0), image("a", "-1", 0, 0)))
        // Trace: "x" sits in atlas "0" and is dropped. The rest sort by displayIndex, then
        // xlsxIndex: a (0,0), b (0,1), c (1,0). They were inserted as c, b, a, so the order can
        // only come from the query.
        assertEquals(listOf("a", "b", "c"), ImageInfoDao.getInstance().queryByAtlasId("-1").map { it.imageId })
    }

    @Test
    fun playRecordsListLastPlayedFirstAndSaveReplacesTheSameGame() {
        fun play(code: String, time: Long, done: Float) =
            PlayInfoBean().apply { this.code = code; changeTime = time; progress = done }
        val plays = PlayInfoDao.getInstance()
        plays.save(play("g1", 1, 0.2f))
        plays.save(play("g2", 2, 0.4f))
        // Saving the code "g1" a second time replaces the first record rather than adding one, so
        // the list below holds two games, not three.
        plays.save(play("g1", 3, 1f))
        // "g1" comes first because its changeTime of 3 is later than g2's 2.
        assertEquals(listOf("g1", "g2"), plays.getAll().map { it.code })
        // A delta of 0f demands exactly 1f, the progress from the later save.
        assertEquals(1f, plays.query("g1").progress, 0f)
        plays.delete(listOf("g1"))
        assertEquals(listOf("g2"), plays.getAll().map { it.code })
    }
}
