package lock

/**
 * Whether the PvP screen is locked against back and a second network error prompt: the race locks it
 * while its network error prompt is up, until the player picks reconnect or exit.
 */
object ScreenLock {
    private var locked = false

    @JvmStatic
    fun isLocked(): Boolean = locked

    @JvmStatic
    fun setLocked(locked: Boolean) {
        this.locked = locked
    }
}
