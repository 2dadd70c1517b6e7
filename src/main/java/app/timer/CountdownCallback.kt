package app.timer

/**
 * What RepeatingTimer reports on the main thread: each step with the time counted so far, then
 * the end.
 */
interface CountdownCallback {
    fun onTick(total: Long, elapsed: Long)

    fun onFinish(total: Long)
}
