/*
 * Shares a local file through an ACTION_SEND chooser. shareImage sets up the intent, and
 * attachImageStream turns the path into a stream uri: a FileProvider uri, replaced by a MediaStore
 * uri for .png and .jpeg paths after the image is copied into the gallery. shareImage returns
 * false only when launching the chooser throws.
 */
package com.callevex.ai.puzzle.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore

import androidx.core.content.FileProvider

import java.io.File

object ShareHelper {
    private fun attachImageStream(
        context: Context,
        intent: Intent,
        authority: String,
        stagePath: String
    ) {
        val stageFile = File(stagePath)
        // getUriForFile throws if the file is outside the paths configured for the authority; this
        // is not caught here or in shareImage.
        var uri: Uri = FileProvider.getUriForFile(
            context,
            authority,
            stageFile
        )

        val lower = stagePath.lowercase()
        // The test is a lowercased substring match anywhere in the path, so a ".jpg" file keeps
        // the FileProvider uri.
        if (lower.contains(".png") || lower.contains(".jpeg")) {
            // Images go through the media store; on failure the FileProvider uri is kept
            try {
                // insertImage copies the file into the media store, using the app name as its
                // description. If it returns null, Uri.parse throws, and the catch keeps the
                // FileProvider uri.
                val realUri = MediaStore.Images.Media.insertImage(
                    context.contentResolver,
                    stageFile.path,
                    stageFile.name,
                    AppNameResolver.getAppName(context)
                )
                uri = Uri.parse(realUri)
            } catch (_: Exception) {
            }
        } else if (lower.contains(".mp4")) {

        }

        intent.apply {
            // NEW_TASK lets a non-Activity context start the chooser.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(Intent.EXTRA_STREAM, uri)
        }
    }

    fun shareImage(
        context: Context,
        packageName: String?,
        authority: String,
        title: String,
        imagePath: String,
    ): Boolean {
        val intent = Intent(Intent.ACTION_SEND)

        // A null or empty package leaves the target open, so every app that accepts images is
        // offered.
        if (!packageName.isNullOrEmpty()) {
            intent.setPackage(packageName)
        }
        intent.type = "image/*"
        intent.putExtra(Intent.EXTRA_SUBJECT, title)

        attachImageStream(context, intent, authority, imagePath)

        // True only means the chooser opened, not that anything was shared.
        return try {
            context.startActivity(Intent.createChooser(intent, title))
            true
        } catch (_: Exception) {
            false
        }
    }
}
