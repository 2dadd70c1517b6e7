package app.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

/**
 * Opens the store page to rate the app, and the mail app to send feedback.
 */
object AppRateUtils {

    /**
     * Opens the app's page in the store app, or in the browser where no store app is installed.
     */
    @JvmStatic
    fun openStore(context: Context, packageName: String) {
        try {
            open(context, Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            openQuietly(context, Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    /**
     * Starts a mail to the address. The caller's text, which opens the app and version
     * details, is completed with the device model and Android version.
     */
    @JvmStatic
    fun sendFeedbackEmail(context: Context, email: String, text: String) {
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))
        intent.putExtra(Intent.EXTRA_TEXT, text + "Model: " + Build.MODEL + ", Android: " + Build.VERSION.RELEASE + ")")
        openQuietly(context, intent)
    }

    private fun open(context: Context, intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    private fun openQuietly(context: Context, intent: Intent) {
        try {
            open(context, intent)
        } catch (e: ActivityNotFoundException) {
            LogUtil.logError("AppRateUtils", intent.data, e.message)
        }
    }
}
