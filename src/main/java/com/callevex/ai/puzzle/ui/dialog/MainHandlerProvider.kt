/*
 * Creates a new Handler bound to the main looper on each call.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.os.Handler
import android.os.Looper

internal object MainHandlerProvider : Function0<Handler> {
    override fun invoke(): Handler = Handler(Looper.getMainLooper())
}
