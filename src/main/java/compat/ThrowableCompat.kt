/*
 * Sends addSuppressed to the platform Throwable method when the SDK level is KitKat or newer, or
 * cannot be read, and to PlatformCompat's version otherwise. The SDK level is read once by
 * reflection.
 */
package compat

import android.os.Build
import platform.PlatformCompat

@Suppress("newApi")
abstract class ThrowableCompat: PlatformCompat() {

    /**
     * SDK 版本未知或不低于 19 时使用 [Throwable.addSuppressed]，否则交由父类处理。
     */
    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (BuildVersionFixHolder.isSdkAtLeast(Build.VERSION_CODES.KITKAT)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    /**
     * Kotlin initializes this object on first access, so the reflection runs on the first
     * addSuppressed call and its result is reused.
     */
    private object BuildVersionFixHolder {

        /**
         * A missing field, a non-Int value, a value of zero or below, or any thrown error all give
         * null.
         */
        val sdkInt: Int? = try {
            val sdkIntField = Class
                .forName("android.os.Build\$VERSION")
                .getField("SDK_INT")
            val fixedSdkInt = sdkIntField.get(null) as? Int
            if (fixedSdkInt != null && fixedSdkInt > 0) {
                fixedSdkInt
            } else {
                null
            }
        } catch (throwable: Throwable) {
            null
        }

        fun isSdkAtLeast(sdk: Int): Boolean {
            return sdkInt == null || sdkInt >= sdk
        }
    }
}
