/*
 * Drives the My Puzzles page of MainActivity under Robolectric. Each test launches the activity,
 * opens the My Puzzles tab and reaches a sub-tab through subTab, which returns the list of the
 * child page now resumed. Game state is seeded through PlayInfoDao and SPConfig with play, or
 * through ImageInfoDao. ConfigUpdater events then announce the change, so lists that are already
 * open must update in place. The import tests follow a chain of intents: the import cell opens
 * ImportDialog, the dialog starts a gallery or camera request, the test feeds the result back with
 * receiveResult, and the next started intent must name Import2Activity.
 */
package com.callevex.ai.puzzle.ui.fragment.mywork

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.dao.PlayInfoDao
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.database.obj.PlayInfoBean
import app.config.ConfigUpdater
import app.config.FilePathHelper
import com.callevex.ai.puzzle.ui.activity.Home
import com.callevex.ai.puzzle.ui.activity.Home.dialog
import com.callevex.ai.puzzle.ui.activity.Home.launch
import com.callevex.ai.puzzle.ui.activity.Home.nextIntent
import com.callevex.ai.puzzle.ui.activity.Home.settle
import com.callevex.ai.puzzle.ui.activity.Home.tab
import com.callevex.ai.puzzle.ui.activity.Home.tap
import com.callevex.ai.puzzle.ui.activity.Home.waitFor
import com.callevex.ai.puzzle.ui.activity.Import2Activity
import com.callevex.ai.puzzle.ui.activity.MainActivity
import com.callevex.ai.puzzle.ui.activity.SelectGirdActivity
import com.callevex.ai.puzzle.ui.dialog.ImportDialog
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.io.FileOutputStream

/** My Puzzles' four sub-tabs, and a photo imported from its first cell. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
class MyWorkFragmentTest {

    /**
     * Home.stop runs after each test whether it passed or failed, and each test calls launch()
     * itself.
     */
    @After
    fun tearDown() = Home.stop()

    /** Opens My Puzzles' sub-tab [index] and gives the list it shows. */
    private fun subTab(activity: MainActivity, index: Int): RecyclerView {
        val myWork = Home.fragment<MyWorkFragment>(activity)
        // getTabAt gives null for an index past the last tab, and the !! turns that into an
        // immediate failure.
        tap(myWork.requireView().findViewById<TabLayout>(R.id.tab_layout).getTabAt(index)!!.view)
        settle()
        // The page is chosen by state, not by position: it is the first child fragment that is
        // resumed and holds an R.id.rv view. If no fragment matches, first throws
        // NoSuchElementException.
        val page = myWork.childFragmentManager.fragments.first {
            it.isResumed && it.requireView().findViewById<View>(R.id.rv) != null
        }
        return page.requireView().findViewById(R.id.rv)
    }

    /**
     * Saves a play record whose code is play_<image> and links the image to that code in SPConfig.
     * No event is fired here, so a test that needs open lists to react calls
     * ConfigUpdater.notifyPlayChange afterwards, with the same code, progress and grid.
     */
    private fun play(image: String, progress: Float) = PlayInfoDao.getInstance().save(PlayInfoBean().apply {
        code = "play_$image"
        imageCode = image
        this.progress = progress
        grid = 36
        // The current time is stored as changeTime, so each call gets a fresh timestamp.
        changeTime = System.currentTimeMillis()
    }).also { SPConfig.setImageConnectPlayCode(image, "play_$image") }

    @Test
    fun theSubTabsListGamesInProgressFavouriteAlbumsImportsAndFinishedGamesAsTheyChange() {
        val activity = launch().get()
        tap(tab(activity, R.id.tv_my))
        val progress = subTab(activity, 0)
        // On a fresh start no game is in progress, so the in-progress list has zero items.
        assertEquals(0, progress.adapter!!.itemCount)
        // With nothing in progress, "Play now" goes to Discover.
        tap((progress.parent as View).findViewById(R.id.tv_play))
        // The main pager's item 0 is the page that Play now is expected to select.
        assertEquals(0, activity.findViewById<ViewPager>(R.id.view_pager).currentItem)
        // Returns to My Puzzles, because Play now switched away from it. The progress list read
        // before is checked again below, so this relies on that view still being the shown list.
        tap(tab(activity, R.id.tv_my))
        // A game saved and an album marked favourite elsewhere reach the open lists through their events.
        play("d0001", 0.5f)
        // d0001 at progress 0.5 is expected in sub-tab 0, while f0001 at progress 1 is expected
        // only in sub-tab 3.
        ConfigUpdater.notifyPlayChange("d0001", "play_d0001", 0.5f, 36)
        play("f0001", 1f)
        ConfigUpdater.notifyPlayChange("f0001", "play_f0001", 1f, 36)
        // Album 1001 is first stored as favourite and then announced, and sub-tab 1 must then hold
        // exactly that one album.
        SPConfig.setCollectThemeState("1001", true)
        ConfigUpdater.notifyThemeCollect("1001")
        settle()
        // Two games were saved, but only the one at 0.5 counts here; the one at 1 belongs to the
        // finished tab.
        assertEquals(1, progress.adapter!!.itemCount)
        assertEquals(1, subTab(activity, 1).adapter!!.itemCount)
        // Only the cell that imports a new photo.
        assertEquals(1, subTab(activity, 2).adapter!!.itemCount)
        val done = subTab(activity, 3)
        assertEquals(1, done.adapter!!.itemCount)
        // Tapping the finished game must start SelectGirdActivity, with image_key set to that
        // game's image, f0001.
        tap(done.findViewHolderForAdapterPosition(0)!!.itemView)
        val replay = nextIntent(activity)!!
        assertEquals(SelectGirdActivity::class.java.name, replay.component!!.className)
        assertEquals("f0001", replay.getStringExtra("image_key"))
    }

    @Test
    fun deletingTheImportedPhotoOfTheOnlyGameInProgressShowsTheEmptyPage() {
        val activity = launch().get()
        // atlasId -2 is the same id the import test reads its stored photo back by. The single row
        // also gets changeTime 1.
        ImageInfoDao.getInstance().insertImages(listOf(ImageInfoBean().apply {
            imageId = "imp1"; atlasId = "-2"; playImage = "imp1.jpg"; previewImage = "imp1.jpg"; changeTime = 1
        }))
        play("imp1", 0.5f)
        tap(tab(activity, R.id.tv_my))
        val progress = subTab(activity, 0)
        assertEquals(1, progress.adapter!!.itemCount)
        // Deleting imp1 removes the only in-progress row, so the empty view beside the list, in
        // its parent, must become visible.
        ConfigUpdater.notifyImportImageDelete("imp1")
        settle()
        assertEquals(View.VISIBLE, (progress.parent as View).findViewById<View>(R.id.ll_empty).visibility)
    }

    @Test
    fun aPhotoPickedFromTheImportCellBecomesAPuzzleOfMyImports() {
        val activity = launch().get()
        tap(tab(activity, R.id.tv_my))
        val imports = subTab(activity, 2)
        // Position 0 of the imports list is the cell that opens ImportDialog.
        tap(imports.findViewHolderForAdapterPosition(0)!!.itemView)
        val dialog = dialog<ImportDialog>(activity)!!

        // The player allows reading photos and picks one in the gallery (the host's part).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        // The album button must start a GET_CONTENT request for a result, which the shadow
        // activity records.
        tap(dialog.requireView().findViewById(R.id.iv_choose_album))
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        // The picked photo is a 300x200 red PNG in the cache folder. It is wider than it is tall,
        // so the square check below shows that a crop took place.
        val photo = File(RuntimeEnvironment.getApplication().cacheDir, "photo.png")
        FileOutputStream(photo).use {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The gallery's answer is a plain file Uri, delivered as RESULT_OK to the pending request.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        settle()
        val importIntent = nextIntent(activity)!!
        assertEquals(Import2Activity::class.java.name, importIntent.component!!.className)

        // Robolectric records started activities without running them, so Import2Activity is built
        // by hand from the captured intent.
        val import = Robolectric.buildActivity(Import2Activity::class.java, importIntent).setup().get()
        tap(import.findViewById(R.id.tv_ok))
        waitFor { import.isFinishing }
        // single() fails unless exactly one image is stored under atlas -2 after the import.
        val stored = ImageInfoDao.getInstance().queryByAtlasId("-2").single()
        // The picture is cut to a square, stored plain for the board and the grid.
        val played = BitmapFactory.decodeFile(FilePathHelper.importPlayPath(stored.playImage))
        // From 300x200 the stored board image must come out with equal sides.
        assertEquals(played.width, played.height)
        assertTrue(File(FilePathHelper.importPreviewPath(stored.previewImage)).exists())
        assertEquals(SelectGirdActivity::class.java.name, shadowOf(import).nextStartedActivity.component!!.className)
        assertTrue(SPConfig.RED_IMPORT_IMG.value)
        settle()
        // The import cell plus the new photo give two items.
        assertEquals(2, imports.adapter!!.itemCount)
    }

    @Test
    fun aPhotoTakenWithTheCameraGoesToTheImportScreen() {
        // The device has a camera app and the player allows it (the host's part).
        val app = RuntimeEnvironment.getApplication()
        // A camera activity is registered with an ACTION_IMAGE_CAPTURE filter in the DEFAULT
        // category, so that the capture intent resolves to a handler.
        val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA)
        // The file provider keeps its paths for the process; each test's app has a storage of its own.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        val activity = launch().get()
        tap(tab(activity, R.id.tv_my))
        tap(subTab(activity, 2).findViewHolderForAdapterPosition(0)!!.itemView)
        tap(dialog<ImportDialog>(activity)!!.requireView().findViewById(R.id.iv_take))

        // The camera writes its photo where the app's file provider points it, then returns.
        val capture = shadowOf(activity).nextStartedActivityForResult
        // The app chooses where the camera writes, and passes that place as EXTRA_OUTPUT.
        val output = capture.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // A 100x80 PNG is written through the content resolver to that Uri, just as a camera app
        // would write it.
        app.contentResolver.openOutputStream(output)!!.use {
            Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // The result intent carries no data, so the app has to find the photo at the output it
        // named itself.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent())
        settle()
        val importIntent = nextIntent(activity)!!
        assertEquals(Import2Activity::class.java.name, importIntent.component!!.className)
        // The import screen receives a path to a file that is not empty.
        assertTrue(File(importIntent.getStringExtra("image_path")!!).length() > 0)
    }
}
