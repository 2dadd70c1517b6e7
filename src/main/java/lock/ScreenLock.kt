package lock

/**
 * Whether the PvP screen is locked against back and the network error prompt. Nothing in the
 * program locks it, so it is never locked.
 */
object ScreenLock {
    @JvmStatic
    fun isLocked(): Boolean = false
}
