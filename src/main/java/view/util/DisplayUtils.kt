/*
 * Converts dp to pixels and checks the screen size class, always reading resources through the
 * application context.
 */
package view.util

import android.content.Context
import android.content.res.Configuration

object DisplayUtils {
    fun dpToPx(context: Context, dp: Float): Float {
        // The +0.5f rounds for callers that truncate to Int: 10dp at density 2.75 gives 28.0.
        return dp * getDensity(context) + 0.5f
    }

    fun getDensity(context: Context): Float {
        return context.applicationContext.resources.displayMetrics.density
    }

    fun isLargeScreen(context: Context): Boolean {
        // The mask keeps only the size bits, so LARGE and XLARGE screens pass.
        return (context.applicationContext.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}
