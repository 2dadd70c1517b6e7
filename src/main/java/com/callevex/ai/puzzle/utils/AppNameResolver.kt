/*
 * Returns the app's display name by resolving the manifest label resource id through the context's
 * resources.
 */
package com.callevex.ai.puzzle.utils

import android.content.Context

object AppNameResolver {

    fun getAppName(context: Context): String {
        val labelRes = context.applicationInfo.labelRes
        return context.resources.getString(labelRes)
    }



}
