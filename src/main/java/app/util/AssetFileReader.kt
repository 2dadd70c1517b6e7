/*
 * Reads a whole file into memory, from a filesystem path or from the app's bundled assets, and
 * lists the asset names in a folder.
 */
package app.util

import android.content.Context
import java.io.File

/**
 * Whole-file reads of plain files and bundled assets.
 */
object AssetFileReader {

    fun readBytesFromPath(path: String): ByteArray = File(path).readBytes()

    fun readAssetBytes(context: Context, path: String): ByteArray =
        context.assets.open(path).use { it.readBytes() }

    /**
     * A null listing from the asset manager becomes an empty list.
     */
    fun listAssets(context: Context, dir: String): List<String> = context.assets.list(dir)?.toList() ?: emptyList()
}
