package app.util

import android.graphics.Bitmap

/**
 * Frees bitmaps that the views and screens no longer draw. A null or already recycled bitmap is
 * left alone.
 */
object BitmapRecycler {

    @JvmStatic
    fun isUsable(bitmap: Bitmap?): Boolean = bitmap != null && !bitmap.isRecycled

    @JvmStatic
    fun recycle(bitmap: Bitmap?) {
        if (bitmap != null && isUsable(bitmap)) {
            bitmap.recycle()
        }
    }

    @JvmStatic
    fun recycleAll(vararg bitmaps: Bitmap?) {
        for (bitmap in bitmaps) {
            recycle(bitmap)
        }
    }
}
