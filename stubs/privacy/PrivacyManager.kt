// Stand-in for the vendor's consent SDK (not served): only the members the app calls. It shows no
// dialog and answers as a user who accepts.
package privacy

import android.app.Activity
import android.app.Application
import android.os.Handler
import android.os.Looper

object PrivacyManager {

    /**
     * Runs the app's configuration, then, on the main thread, reports consent as given (true).
     */
    fun init(application: Application, config: (Builder) -> Unit, callback: (Boolean) -> Unit) {
        config(Builder())
        Handler(Looper.getMainLooper()).post { callback(true) }
    }

    /** The consent screen's settings; with no screen to show, they only chain. */
    class Builder {
        fun setAdEnabled(enabled: Boolean) = this
        fun setAnalyticsEnabled(enabled: Boolean) = this
        fun setCrashReportEnabled(enabled: Boolean) = this
        fun setFacebookEnabled(enabled: Boolean) = this
        fun setGdprEnabled(enabled: Boolean) = this
        fun setPrivacyPolicy(enabled: Boolean, policyUrl: String, termsUrl: String) = this
        fun setShowOnStart(show: Boolean) = this
        fun setDebug(debug: Boolean) = this
        fun show(activity: Activity) = this
    }
}
