/*
 * Counts up in fixed steps on a background thread and reports each step to a callback on the main
 * thread. Each start creates a worker thread under a fresh random key and makes that key current.
 * The worker sleeps one interval per loop and posts a message carrying its key. The main-thread
 * handler counts only messages whose key is current and still in the map. The threads map is the
 * shared state, and removing a key from it or clearing it is how a worker is told to stop.
 */
package app.timer

import android.os.Handler
import android.os.Looper
import android.os.Message
import java.util.UUID

class RepeatingTimer(private val mListener: CountdownCallback) {

    private var total: Long = 0
    private var elapsed: Long = 0
    private var interval: Long = 1000
    private var origin: Long = 0
    private val handler = MessageHandler()
    private val threads: HashMap<String, Thread> = HashMap()
    @Volatile
    private var currentKey: String = ""

    private fun isCurrent(key: String): Boolean =
        synchronized(threads) { threads.containsKey(key) } && key == currentKey



    private inner class Worker(
        private val key: String,
    ) : Runnable {
        override fun run() {
            // A worker keeps ticking only while it is the most recently started one
            while (isCurrent(key)) {
                try {
                    Thread.sleep(interval)
                    if (isCurrent(key)) {
                        postMessage(MSG_UPDATE_PROGRESS, key)
                    } else {
                        postMessage(MSG_FINISH, key)
                    }
                } catch (e: InterruptedException) {
                    postMessage(MSG_FINISH, key)
                }
            }
            postMessage(MSG_FINISH, key)
        }
    }

    /**
     * Runs on the main thread for each counted tick. Example: startWithInterval(5000, 1000) gives
     * onTick(5000, 1000) through onTick(5000, 4000). On the fifth tick elapsed reaches 5000, so
     * onTick(5000, 5000) runs, the map is cleared so the worker leaves its loop, and
     * onFinish(5000) follows.
     */
    private fun reportProgress() {
        if (threads.isNotEmpty() && elapsed < total) {
            mListener.onTick(total, elapsed)
        }
        else if (threads.isNotEmpty()) {
            elapsed = total
            mListener.onTick(total, elapsed)
            synchronized(threads) { threads.clear() }
            mListener.onFinish(total)
        }
    }


    private fun postMessage(what: Int, obj: Any?) {
        val message = handler.obtainMessage()
        message.what = what
        message.obj = obj
        handler.sendMessage(message)
    }

    private inner class MessageHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            when (msg.what) {
                MSG_UPDATE_PROGRESS -> {
                    if (threads.containsKey(msg.obj as String) && msg.obj == currentKey) {
                        elapsed += interval
                        reportProgress()
                    }
                }
                MSG_FINISH -> {
                    // Removing the key ends that worker's loop, and interrupt wakes it from sleep;
                    // a key already gone yields null, and nothing happens.
                    synchronized(threads) { threads.remove(msg.obj as String) }?.interrupt()
                }
            }
        }
    }

    private fun startWorker() {
        currentKey = UUID.randomUUID().toString()
        val thread = Thread(Worker(currentKey))
        synchronized(threads) { threads[currentKey] = thread }
        thread.start()
    }

    fun isRunning(): Boolean = threads.isNotEmpty()

    fun start() {
        startWorker()
    }

    fun startFrom(origin: Long) {
        startWithInterval(origin, 1000)
    }

    fun startWithInterval(origin: Long, interval: Long) {
        this.origin = origin
        this.total = origin
        this.interval = interval
        this.elapsed = 0
        startWorker()
    }

    fun stop() {
        for (thread in threads.values) {
            thread.interrupt()
        }
        synchronized(threads) { threads.clear() }
    }



    companion object {
        private const val MSG_UPDATE_PROGRESS = 1
        private const val MSG_FINISH = 2
    }
}
