package com.callevex.ai.puzzle.utils

/**
 * Keeps the time of the last tap on an event puzzle screen.
 */
object LastClickTracker {
    @Volatile
    private var lastClickTime = 0L

    @JvmStatic
    fun track() {
        lastClickTime = System.currentTimeMillis()
    }
}
