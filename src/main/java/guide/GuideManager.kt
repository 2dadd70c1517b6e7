package guide

/**
 * Whether an in-game guide covers the board, during which the game ignores back and shows no
 * remove-ads offer. The program has no in-game guide (the tutorial is its own screen), so none
 * is ever running.
 */
object GuideManager {
    @JvmStatic
    fun isGuiding(): Boolean = false
}
