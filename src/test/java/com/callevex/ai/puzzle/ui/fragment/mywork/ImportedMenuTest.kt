/*
 * Checks that deleting an imported picture from its menu in My Puzzles removes the picture's row,
 * its play record and its stored play code. The test inserts an ImageInfoBean with atlasId -2 and
 * a half-played PlayInfoBean, and links the two through SPConfig. It opens the My tab and then its
 * third inner tab, finds the resumed child fragment that holds an rv list, and expects two items.
 * It then taps fl_more on item 1, picks ll_delete in the latest popup window, and confirms in the
 * TipDialog. Finally it checks the adapter, both DAOs and SPConfig.
 */
package com.callevex.ai.puzzle.ui.fragment.mywork

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.dialog.TipDialog
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The menu of an imported picture in My Puzzles: delete removes the picture and its progress. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class ImportedMenuTest {

    @After
    fun tearDown() = Home.stop()

    @Test
    fun deleteFromThePictureMenuRemovesThePictureAndItsProgress() {
        val activity = Home.launch().get()
        // A photo imported earlier, half played.
        ImageInfoDao.getInstance().insertImages(listOf(ImageInfoBean().apply {
            imageId = "imp1"; atlasId = "-2"; playImage = "imp1.jpg"; previewImage = "imp1.jpg"; changeTime = 1
        }))
        // The play record points to the picture through imageCode, and the SPConfig entry points
        // from the picture to the record; the test checks that all three links are removed.
        PlayInfoDao.getInstance().save(PlayInfoBean().apply { code = "play_imp1"; imageCode = "imp1"; progress = 0.5f; grid = 36; changeTime = 1 })
        SPConfig.setImageConnectPlayCode("imp1", "play_imp1")

        tap(Home.tab(activity, R.id.tv_my))
        val myWork = Home.fragment<MyWorkFragment>(activity)
        // Tab index 2 is the page that lists the imported picture.
        tap(myWork.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(2)!!.view)
        settle()
        // The child fragment is picked as the one that is resumed and has an rv, since the child
        // fragment manager can hold several pages.
        val imports = myWork.childFragmentManager.fragments.first {
            it.isResumed && it.requireView().findViewById<View>(R.id.rv) != null
        }.requireView().findViewById<RecyclerView>(R.id.rv)
        // Two items, though only one picture was inserted; the imported picture is the one at
        // position 1.
        assertEquals(2, imports.adapter!!.itemCount)

        tap(imports.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.fl_more))
        // The menu is a PopupWindow rather than a view in the activity, so it is taken from
        // Robolectric's shadow of the application.
        val menu = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        assertTrue(menu.isShowing)
        tap(menu.contentView.findViewById(R.id.ll_delete))
        tap(Home.dialog<TipDialog>(activity)!!.requireView().findViewById(R.id.tv_ok))
        settle()
        assertEquals(1, imports.adapter!!.itemCount)
        assertTrue(ImageInfoDao.getInstance().queryByAtlasId("-2").isEmpty())
        assertTrue(PlayInfoDao.getInstance().all.none { it.imageCode == "imp1" })
        // After deletion the stored play code reads back as an empty string.
        assertEquals("", SPConfig.getImageConnectPlayCode("imp1"))
    }
}
