/*
 * Runs tasks on a fixed-size thread pool that is created on demand and shut down after 90 seconds
 * without work. Every finished task posts MSG_FINISH, and the handler that receives it restarts
 * the idle countdown. A new execute cancels any pending idle shutdown and builds a new pool if the
 * old one was shut down. The handler is bound to the looper of the thread that creates the
 * executor.
 */
package com.zaldelia.lib.ui.view.surface

import android.os.Handler
import android.os.Message
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class TaskExecutor {
    private val handler: Handler = Handler { msg: Message ->
        if (msg.what == MSG_FINISH) {
            scheduleIdleTask()
        }
        // Returning false lets the message continue through normal dispatch.
        false
    }
    private var idleTimer: Timer? = null
    private var idleTask: TimerTask? = null
    private var executor: ThreadPoolExecutor? = null

    fun execute(runnable: Runnable) {
        // A pool that was shut down after an idle period is replaced here.
        if (executor == null || executor!!.isShutdown) {
            createExecutor()
        }
        // New work cancels a pending shutdown so the pool is not stopped under it.
        cancelIdleTask()
        executor!!.submit(Runnable {
            runnable.run()
            // Posted after every task, so the idle countdown is measured from the most recent
            // finished task.
            handler.sendEmptyMessage(MSG_FINISH)
        })
    }

    private fun createExecutor() {
        // Core and maximum sizes are equal and the deque is unbounded, so the pool stays at
        // poolSize threads and extra tasks wait in the queue.
        executor = ThreadPoolExecutor(
            poolSize, poolSize,
            300, TimeUnit.SECONDS,
            LinkedBlockingDeque(),
            ThreadPoolExecutor.CallerRunsPolicy())
    }

    private fun scheduleIdleTask() {
        // Any earlier countdown is dropped, so each finished task restarts the full 90 seconds.
        if (idleTask != null) {
            idleTask!!.cancel()
            idleTask = null
        }
        idleTask = object : TimerTask() {
            override fun run() {
                shutdownExecutor()
                cancel()
            }
        }
        // A daemon timer thread does not keep the process alive.
        if (idleTimer == null) idleTimer = Timer(true)
        idleTimer?.schedule(idleTask, IDLE_TIMEOUT)
    }

    private fun cancelIdleTask() {
        if (idleTask != null) {
            idleTask!!.cancel()
            idleTask = null
        }
    }

    private fun shutdownExecutor() {
        if (executor != null && !executor!!.isShutdown) {
            // shutdownNow interrupts running tasks and drops those still queued.
            executor!!.shutdownNow()
        }
    }

    companion object {
        private const val IDLE_TIMEOUT = 90 * 1000L
        private var poolSize = 2
        private const val MSG_FINISH = 10000

        /**
         * Applies only to pools created after the call.
         */
        fun setPoolSize(poolSize: Int) {
            TaskExecutor.poolSize = poolSize
        }
    }
}
