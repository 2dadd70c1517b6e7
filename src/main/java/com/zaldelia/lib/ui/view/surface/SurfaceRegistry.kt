/*
 * Keeps one process-wide map from view keys to BaseSurfaceViews and runs their drawFrame calls on
 * a shared two-thread TaskExecutor. The key is looked up again inside each task, so a view that is
 * unregistered before its task runs is skipped.
 */
package com.zaldelia.lib.ui.view.surface

import java.util.concurrent.ConcurrentHashMap

class SurfaceRegistry {

    companion object
    {
        val instance: SurfaceRegistry by lazy {
            SurfaceRegistry()
        }
    }

    private val executor: TaskExecutor by lazy {
        // The size must be set before construction, because createExecutor reads it when the pool
        // is built.
        TaskExecutor.setPoolSize(2)
        TaskExecutor()
    }
    private val views: MutableMap<String, BaseSurfaceView> = ConcurrentHashMap()

    fun register(key: String, baseSurfaceView: BaseSurfaceView): Boolean {
        // A duplicate key keeps the existing view and returns false.
        if (!views.containsKey(key)) {
            views[key] = baseSurfaceView
            return true
        }
        return false
    }

    fun unregister(key: String) {
        views.remove(key)
    }

    fun requestDraw(baseSurfaceViewKey: String) {
        if (views.containsKey(baseSurfaceViewKey)) {
            executor.execute {
                val surfaceView = views[baseSurfaceViewKey]
                surfaceView?.drawFrame()
            }
        }
    }

    fun postCallback(baseSurfaceViewKey: String, callback: Runnable) {
        if (views.containsKey(baseSurfaceViewKey)) {
            executor.execute {
                // The callback runs first, on the same pool thread, and the frame is drawn after
                // it.
                callback.run()
                val surfaceView = views[baseSurfaceViewKey]
                surfaceView?.drawFrame()
            }
        }
    }
}
