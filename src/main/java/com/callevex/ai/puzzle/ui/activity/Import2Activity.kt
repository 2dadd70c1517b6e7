/*
 * Shows the photo at the path given in the intent, cut to a centred square, and closes at once if
 * the path is missing or the photo cannot be decoded. On confirm, a worker thread writes a
 * 960-pixel play JPEG and a 480-pixel preview JPEG and inserts one ImageInfoDao row. The main
 * thread then sets the import red-point flag, posts the import_image event with the new id, opens
 * SelectGirdActivity for it and finishes. bindUntilDestroy stops the chain if the screen is
 * destroyed first.
 */
package com.callevex.ai.puzzle.ui.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import app.config.ConfigUpdater
import app.config.FilePathHelper
import app.util.MediaThumbnails
import app.util.ScaleTouchEffect
import app.util.StatusBarHelper
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.database.dao.ImageInfoDao
import com.callevex.ai.puzzle.database.obj.ImageInfoBean
import com.callevex.ai.puzzle.ui.base.JigTemplateActivity
import com.callevex.ai.puzzle.utils.MusicController
import com.zaldelia.rxlife.rx.RxSchedulers
import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent
import io.reactivex.Observable

/**
 * Imports a photo picked in ImportDialog: shows it cut to a centred square, and on confirm stores it as a
 * picture of the imported album "-2" (source 1: plain files under the import paths, a play image and a
 * preview), tells My Puzzles, and opens its detail screen.
 */
class Import2Activity : JigTemplateActivity() {

    companion object {
        /**
         * Side lengths in pixels of the square play image and the square preview.
         */
        private const val PLAY_SIZE = 960
        private const val PREVIEW_SIZE = 480

        fun start(context: Context, path: String) {
            val intent = Intent(context, Import2Activity::class.java)
            intent.putExtra("image_path", path)
            context.startActivity(intent)
        }

        /** The photo at [path] cut to a centred square of [size] pixels, or null if it can't be decoded. */
        private fun squareBitmap(path: String, size: Int): Bitmap? {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            val options = BitmapFactory.Options().apply { inSampleSize = 1 }
            // Decode at the smallest power-of-two step that still covers the target square.
            while (minOf(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= size) {
                options.inSampleSize *= 2
            }
            val bitmap = BitmapFactory.decodeFile(path, options) ?: return null
            return ThumbnailUtils.extractThumbnail(bitmap, size, size)
        }
    }

    private var imagePath: String? = null

    override fun getLayoutId(): Int = R.layout.activity_import

    override fun initData(savedInstanceState: Bundle?) {
        super.initData(savedInstanceState)
        imagePath = intent.getStringExtra("image_path")
        val preview = imagePath?.let { squareBitmap(it, PREVIEW_SIZE) }
        // Finishing here, before the image view is set, is how an unusable path ends the screen.
        if (preview == null) {
            finish()
            return
        }
        findViewById<AppCompatImageView>(R.id.iv_image).setImageBitmap(preview)
    }

    override fun afterInit() {
        super.afterInit()
        StatusBarHelper.fitStatusBar(findViewById(R.id.fl_top))
        setOnClickListeners(R.id.iv_close, R.id.tv_ok)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.9f)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.tv_ok), 0.95f)
    }

    override fun onViewClick(v: View) {
        super.onViewClick(v)
        MusicController.playSoundEffect()
        when (v.id) {
            R.id.iv_close -> finish()
            R.id.tv_ok -> {
                // Disabling the button blocks a second import from a repeated tap; the error
                // branch enables it again.
                v.isEnabled = false
                importImage(imagePath!!)
            }
        }
    }

    private fun importImage(path: String) {
        Observable.create<ImageInfoBean> { emitter ->
            val now = System.currentTimeMillis()
            val bean = ImageInfoBean().apply {
                // The id and both file names come from the current millisecond, and insertImages
                // replaces any row that has the same id.
                imageId = "import_$now"
                atlasId = "-2"
                playImage = "$imageId.jpg"
                previewImage = "$imageId.jpg"
                source = 1
                unlock = true
                changeTime = now
            }
            // The play image and the preview share one file name, which importPlayPath and
            // importPreviewPath turn into two separate paths.
            MediaThumbnails.saveBitmap(squareBitmap(path, PLAY_SIZE), Bitmap.CompressFormat.JPEG, 90,
                FilePathHelper.importPlayPath(bean.playImage))
            MediaThumbnails.saveBitmap(squareBitmap(path, PREVIEW_SIZE), Bitmap.CompressFormat.JPEG, 90,
                FilePathHelper.importPreviewPath(bean.previewImage))
            ImageInfoDao.getInstance().insertImages(listOf(bean))
            emitter.onNext(bean)
            emitter.onComplete()
        }.compose(bindUntilDestroy())
            .compose(RxSchedulers.ioToMain())
            .subscribe({ bean ->
                SPConfig.RED_IMPORT_IMG.value = true
                // Runs on the main thread only after the row is written, so the screens it
                // notifies can already read the new picture.
                ConfigUpdater.notifyRedPoint()
                RxBus.getInstance().post(RxBusEvent("import_image", bean.imageId))
                SelectGirdActivity.start(mContext, bean.imageId, null)
                finish()
            }, {
                // On failure the screen stays open so the player can try again.
                it.printStackTrace()
                findViewById<View>(R.id.tv_ok).isEnabled = true
            })
    }
}
