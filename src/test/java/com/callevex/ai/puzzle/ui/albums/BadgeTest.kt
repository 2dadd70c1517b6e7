/*
 * Checks the badge wall and how finished albums and events earn badges. wall opens BadgeActivity
 * from a bare host and returns the screen that the start asked for. play marks every picture of
 * the given albums as played and then reloads the data, as at the next start. The second test
 * plays album 1001 and then event albums 2001 and 2002, and follows the badge state and gold after
 * each reload.
 */
package com.callevex.ai.puzzle.ui.albums

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.ui.activity.BadgeActivity
import com.callevex.ai.puzzle.ui.activity.EventDetailsActivity
import com.callevex.ai.puzzle.ui.activity.PictureActivity
import com.callevex.ai.puzzle.ui.albums.Flow.opened
import com.callevex.ai.puzzle.ui.albums.Flow.tap
import com.callevex.ai.puzzle.utils.JigDataUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The badge wall, and the badges that a finished album or event earns at the next load. */
@RunWith(RobolectricTestRunner::class)
class BadgeTest {
    @Before fun setUp() = Flow.start()
    @After fun tearDown() = Flow.stop()

    private fun wall(): BadgeActivity {
        val home = Flow.home()
        BadgeActivity.startBadgeActivity(home)
        return opened(home, BadgeActivity::class.java)
    }

    /** Every picture of the albums played, then the config loaded again, as at the next start. */
    private fun play(vararg atlasIds: String) {
        // Each image id of the album is counted as played without being announced, so only the
        // reload on the next line reacts to it.
        atlasIds.forEach { id -> ImageInfoDao.getInstance().queryByAtlasId(id).forEach { SPConfig.addPlayImageCount(it.imageId) } }
        JigDataUtils.loadData(RuntimeEnvironment.getApplication())
    }

    @Test
    fun wallCountsTheBadgesAndOpensTheAlbumOrEventOfEach() {
        val wall = wall()
        // With nothing played, none of the 2 badges is unlocked.
        assertEquals("Badges 0/2", wall.findViewById<TextView>(R.id.tv_title).text.toString())
        val badges = wall.findViewById<RecyclerView>(R.id.rv)
        // A locked badge's image carries a colour filter; the second test checks that an unlocked
        // one has none.
        assertNotNull(Flow.loaded(badges, 0).findViewById<ImageView>(R.id.iv_image).colorFilter)

        tap(Flow.loaded(badges, 0))
        // Badge 0 opens album 1001, and back returns to the wall so that its list can be tapped
        // again.
        Flow.back(opened(wall, PictureActivity::class.java).also { assertEquals("1001", it.intent.getStringExtra("groupKey")) })
        tap(Flow.loaded(badges, 1))
        assertEquals("103", opened(wall, EventDetailsActivity::class.java).intent.getStringExtra("eventKey"))
    }

    @Test
    fun finishedAlbumOrWholeEventUnlocksItsBadgeOnceWithAHundredCoins() {
        play("1001")
        assertTrue(SPConfig.isBadgeUnLock(1))
        // Finishing album 1001 unlocks badge 1 and pays 100 coins: 0 + 100.
        assertEquals(100, SPConfig.getGold())
        play("2001")
        // Badge 3 needs both event albums. After 2001 alone it stays locked; after 2002 as well it
        // unlocks, and gold reaches 100 + 100 = 200.
        assertFalse(SPConfig.isBadgeUnLock(3))
        play("2002")
        assertTrue(SPConfig.isBadgeUnLock(3))
        assertEquals(200, SPConfig.getGold())

        val wall = wall()
        assertEquals("Badges 2/2", wall.findViewById<TextView>(R.id.tv_title).text.toString())
        assertNull(Flow.loaded(wall.findViewById(R.id.rv), 0).findViewById<ImageView>(R.id.iv_image).colorFilter)
        // After the wall is shown, the badge red-dot flag reads false.
        assertFalse(SPConfig.RED_BADGE_IMG.value)
    }
}
