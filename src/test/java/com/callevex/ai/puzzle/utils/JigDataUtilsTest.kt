/*
 * Runs JigDataUtils.loadData against the bundled config. It then checks what it wrote into
 * ImageInfoDao and ThemeInfoDao, and what ContentRepository hands to the home tabs: themes,
 * badges, classifies, daily and activity lists. A second load must not import again. Another test
 * empties some lists and checks that a reload rebuilds them. A last check covers
 * FileUtil.readFileText on text with a multibyte character.
 */
package com.callevex.ai.puzzle.utils

import app.util.FileUtil
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.data.ContentRepository
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.ThemeInfoDao
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The first start loads the bundled config into the stores and the lists the home tabs show. */
@RunWith(RobolectricTestRunner::class)
class JigDataUtilsTest {

    @Test
    fun firstLoadFillsStoresAndListsOnceFromBundledConfig() {
        val app = RuntimeEnvironment.getApplication()
        // SPConfig gets the application before loadData runs.
        SPConfig.setApplication(app)
        JigDataUtils.loadData(app)

        val images = ImageInfoDao.getInstance()
        assertEquals(31, images.queryAll().size)
        assertEquals(listOf("t1001_1", "t1001_2"), images.queryByAtlasId("1001").map { it.imageId })
        assertEquals(setOf("0", "-1", "-2", "1001", "1002", "1003", "2001", "2002"),
            ThemeInfoDao.getInstance().queryAll().map { it.atlasId }.toSet())
        // Day one reveals the albums and free pictures of day 0 only; badges follow the revealed albums.
        assertEquals(setOf("1001", "1002"), ContentRepository.getThemes().map { it.atlasId }.toSet())
        assertEquals(listOf(1, 3), ContentRepository.getBadgeData().map { it.id })
        val classifies = ContentRepository.getClassifyData()
        assertEquals(listOf("All", "Animals", "Nature"), classifies.map { it.name })
        assertEquals(listOf("f0001", "f0002"), classifies[0].list.map { it.imageId })
        // The daily pictures from 2024-06-01 fall in one month, the last one first.
        val daily = ContentRepository.getDailyData()
        assertEquals(listOf("daily_banner_1"), daily.map { it.key })
        assertEquals(listOf("d0003", "d0002", "d0001"), daily[0].list.map { it.imageId })
        assertEquals((101..110).map { it.toString() }, ContentRepository.getActivityData().map { it.id })

        // A second start imports nothing again: the rows keep the first import's time.
        val imported = images.query("t1001_1").changeTime
        Thread.sleep(5)
        JigDataUtils.loadData(app)
        assertEquals(imported, images.query("t1001_1").changeTime)
        assertEquals(31, images.queryAll().size)
    }

    @Test
    fun aLoadWithNoDailyPicturesStillFillsBadgesAndClassifies() {
        val app = RuntimeEnvironment.getApplication()
        SPConfig.setApplication(app)
        JigDataUtils.loadData(app)
        val images = ImageInfoDao.getInstance()
        // Every image of atlas -1 is marked deleted, and the badge and classify lists are emptied.
        // The reload must then rebuild both lists with the same contents as the first load.
        images.queryByAtlasId("-1").forEach { images.markDeleted(it.imageId) }
        ContentRepository.setBadges(emptyList())
        ContentRepository.setClassifies(emptyList())

        JigDataUtils.loadData(app)
        assertEquals(listOf(1, 3), ContentRepository.getBadgeData().map { it.id })
        assertEquals(listOf("All", "Animals", "Nature"), ContentRepository.getClassifyData().map { it.name })
    }

    @Test
    fun aDownloadedConfigIsReadWholeWhenACharacterStraddlesItsFirst512Bytes() {
        // 511 one-byte 'a' characters put the two UTF-8 bytes of é at offsets 511 and 512, across
        // the 512-byte boundary. A reader that decoded each 512-byte chunk on its own would split
        // that character.
        val text = "a".repeat(511) + "é" + "b"
        val file = File.createTempFile("config", ".json").apply { deleteOnExit(); writeText(text, Charsets.UTF_8) }
        assertEquals(text, FileUtil.readFileText(file.path))
    }
}
