/*
 * Limits redraws of a transparent TextureView to about one per 16 ms and runs them off the main
 * thread. requestFrame posts a message to a main-looper handler, and the handler records the time
 * and asks SurfaceRegistry to draw. The registry then calls drawFrame on one of its pool threads,
 * where the canvas is cleared and handed to the subclass's drawContent. The view is registered
 * while attached and focused, and the registry skips draw requests for keys that are not
 * registered.
 */
package com.zaldelia.lib.ui.view.surface

import android.content.Context
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.SurfaceTexture
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.TextureView
import java.util.UUID

abstract class BaseSurfaceView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs, 0), TextureView.SurfaceTextureListener {
    /**
     * Bound to the main looper, so message handling and lastFrameTime updates take place on the UI
     * thread.
     */
    private val handler: FrameHandler = FrameHandler()
    /**
     * A random key for each instance, under which the view is registered with SurfaceRegistry.
     */
    private val viewKey: String = UUID.randomUUID().toString()
    private var enabled: Boolean = true
    private var lastFrameTime: Long = 0
    private var frameCallback: Runnable? = null

    init {
        initView()
    }

    private fun initView() {
        // Not opaque, so clearing the canvas lets the content behind the view show through.
        isOpaque = false
        surfaceTextureListener = this
    }

    /**
     * Removing a pending message first merges repeated requests, so only the newest one stays
     * queued.
     */
    private fun scheduleMessage(msg: Int, delayed: Long) {
        if (handler.hasMessages(msg)) {
            handler.removeMessages(msg)
        }
        if (delayed == 0L) {
            handler.sendEmptyMessage(msg)
        } else {
            handler.sendEmptyMessageDelayed(msg, delayed)
        }
    }

    override fun onSurfaceTextureAvailable(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        // Matches the buffer to the view size so that one canvas pixel maps to one view pixel.
        surfaceTexture.setDefaultBufferSize(width, height)
        requestFrame()
    }

    override fun onSurfaceTextureSizeChanged(
        surfaceTexture: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        requestFrame()
    }

    override fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
    }

    /**
     * Returning true lets the TextureView release the SurfaceTexture itself.
     */
    override fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        return true
    }

    abstract fun drawContent(canvas: Canvas)

    fun requestFrame() {
        if (enabled) {
            // A request more than MAX_INTERVAL ms after the last frame is sent at once; otherwise
            // it is delayed by the time remaining to MAX_INTERVAL, so 10ms after a frame it waits 6ms.
            val delta = System.currentTimeMillis() - lastFrameTime
            // lastFrameTime starts at 0, so the first request is always sent at once.
            if (delta > MAX_INTERVAL) {
                scheduleMessage(MSG_FORCE_FRAME, 0)
            } else {
                scheduleMessage(MSG_FORCE_FRAME, MAX_INTERVAL - delta)
            }
        }
    }

    /**
     * Pool threads of the shared executor call this, so the lock keeps two draws of the same view
     * from overlapping.
     */
    @Synchronized
    fun drawFrame() {
        var canvas: Canvas? = null
        try {
            // lockCanvas returns null when the surface is not available, and the frame is then
            // skipped.
            canvas = lockCanvas(null)
            if (canvas != null) {
                // Each frame is drawn from scratch on a transparent canvas.
                canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR)
                drawContent(canvas)
            }
        } catch (e: Exception) {
            // The error is logged and the finally block still posts a locked canvas, so the pool
            // thread is not lost.
            Log.e("BaseSurfaceView", "drawFrame failed", e)
        } finally {
            if (canvas != null) {
                unlockCanvasAndPost(canvas)
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // register returns false when the key is already present, so only a new registration asks
        // for a frame.
        if (SurfaceRegistry.instance.register(viewKey, this)) {
            requestFrame()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        SurfaceRegistry.instance.unregister(viewKey)
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            if (SurfaceRegistry.instance.register(viewKey, this)) {
                requestFrame()
            }
        } else {
            // Losing focus removes the view, so draws that were already queued do nothing.
            SurfaceRegistry.instance.unregister(viewKey)
        }
    }

    override fun setBackgroundDrawable(drawable: Drawable?) {
        // Only a non-null drawable is passed on below API 24, since TextureView does not support
        // background drawables from that version on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && drawable != null) {
            super.setBackgroundDrawable(drawable)
        }
    }

    private inner class FrameHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            when (msg.what) {
                MSG_FORCE_FRAME -> {
                    // The time is taken when the request is handed to the registry, not when the
                    // draw finishes.
                    lastFrameTime = System.currentTimeMillis()
                    SurfaceRegistry.instance.requestDraw(viewKey)
                }
                MSG_POST_DELAYED -> {
                    lastFrameTime = System.currentTimeMillis()
                    SurfaceRegistry.instance
                        .postCallback(viewKey, frameCallback!!)
                }
            }
        }
    }

    companion object {
        private const val MSG_FORCE_FRAME = 10001
        private const val MSG_POST_DELAYED = 10002
        private const val MAX_INTERVAL: Long = 16 // 1000/60 约等于 16ms
    }
}
