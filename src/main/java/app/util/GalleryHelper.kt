package app.util

import android.content.Context
import android.provider.MediaStore
import java.io.File

/**
 * Puts a picture already written to app storage into the device's gallery.
 */
object GalleryHelper {

    /**
     * Returns false when the media store refuses the file or cannot read it.
     */
    @JvmStatic
    fun saveImage(context: Context, path: String): Boolean {
        val file = File(path)
        return try {
            MediaStore.Images.Media.insertImage(context.contentResolver, file.path, file.name, null) != null
        } catch (e: Exception) {
            LogUtil.logError("saveImage", path, e.message)
            false
        }
    }
}
