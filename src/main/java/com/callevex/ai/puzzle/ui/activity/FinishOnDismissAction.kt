/*
 * Dialog callback that clears loading and finishes the activity, ignoring the dismissed flag.
 */
package com.callevex.ai.puzzle.ui.activity

private class FinishOnDismissAction(
    private val activity: GameActivity,
) : (Boolean) -> Unit {
    override fun invoke(dismissed: Boolean) {
        activity.setLoading(false)
        activity.finish()
    }
}
