/*
 * Runs one vibration of the given length in milliseconds when the app holds the vibrate permission
 * and the device has a vibrator, and does nothing otherwise.
 */
package app.vibration

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.content.ContextCompat

object VibrationHelper {

    fun vibrate(context: Context, duration: Long) {
        if (ContextCompat.checkSelfPermission(context.applicationContext, Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            val vibrator = context.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            if (vibrator.hasVibrator()) {
                // Both paths play a pattern with zero delay and then duration on, where -1 means
                // no repeat; API levels below O lack VibrationEffect.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(longArrayOf(0, duration), -1)
                } else {
                    try {
                        vibrator.vibrate(VibrationEffect.createWaveform(longArrayOf(0, duration), -1))
                    } catch (e: Exception) {
                        // If the effect call throws, the older pattern call is tried instead.
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(longArrayOf(0, duration), -1)
                    }
                }
            }
        }
    }
}
