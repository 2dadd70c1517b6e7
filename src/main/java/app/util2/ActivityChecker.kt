package app.util2

import android.app.Activity

object ActivityChecker {

    /**
     * True when there is no activity or it is finishing or destroyed, so callbacks must not touch it.
     */
    @JvmStatic
    fun isInvalid(activity: Activity?): Boolean =
        activity == null || activity.isFinishing || activity.isDestroyed
}
