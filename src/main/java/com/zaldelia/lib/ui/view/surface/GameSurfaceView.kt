/*
 * Renders continuously on a background thread: while running is true, a loop draws frame after
 * frame as fast as lockCanvas allows. Attaching or gaining window focus starts the loop, and
 * detaching or losing focus stops it. renderCount is 1 while a frame is being drawn, which keeps a
 * second loop from drawing at the same time. When the loop stops, a message is sent to the main
 * thread, which calls onTick only if the view is detached.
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
import java.util.concurrent.atomic.AtomicInteger

abstract class GameSurfaceView(context: Context, attrs: AttributeSet?) : TextureView(context, attrs, 0),
    TextureView.SurfaceTextureListener,
    Runnable {
    private val handler: RedrawHandler = RedrawHandler()
    /**
     * Starts as true and is only false while the view is attached.
     */
    private var detached: Boolean = true
    /**
     * Written on the main thread and read by the render thread, so it must be volatile.
     */
    @Volatile
    private var running: Boolean = false
    private val renderCount = AtomicInteger()

    init {
        initView()
    }

    private fun initView() {
        isOpaque = false
        surfaceTextureListener = this
    }

    override fun onSurfaceTextureAvailable(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
        surface.setDefaultBufferSize(width, height)
    }

    override fun onSurfaceTextureSizeChanged(
        surface: SurfaceTexture,
        width: Int,
        height: Int
    ) {
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        return true
    }


    abstract fun drawContent(canvas: Canvas)

    /**
     * A hook run on the main thread after the render loop has stopped while the view is detached.
     */
    open fun onTick() {}

    private fun drawFrame() {
        var canvas: Canvas? = null
        try {
            canvas = lockCanvas(null)
            if (canvas != null) {
                canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR)
                drawContent(canvas)
            }
        } catch (e: Exception) {
            Log.e("GameSurfaceView", "drawFrame failed", e)
            // A failed frame ends the render loop until it is started again.
            running = false
        } finally {
            if (canvas != null) {
                unlockCanvasAndPost(canvas)
            }
        }
    }

    private fun sendMessage(msg: Int) {
        handler.sendEmptyMessage(msg)
    }

    private fun startRendering() {
        if (!running) {
            running = true
            // A new thread is started only when no frame is being drawn.
            if (renderCount.get() == 0) {
                Thread(this).start()
            }
        }
    }

    private fun stopRendering() {
        running = false
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        detached = false
        startRendering()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        detached = true
        stopRendering()
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        if (hasWindowFocus) {
            startRendering()
        } else {
            stopRendering()
        }
    }

    override fun run() {
        // The loop goes on only while it can move renderCount from 0 to 1; if another thread is
        // drawing, this loop ends.
        while (running && renderCount.compareAndSet(0, 1)) {
            drawFrame()
            renderCount.decrementAndGet()
        }
        // Only a loop that ended through stopRendering or a failed frame sends the redraw message.
        if (!running) {
            sendMessage(REDRAW_MESSAGE)
        }
    }

    override fun setBackgroundDrawable(drawable: Drawable?) {
        // Only a non-null drawable is passed on below API 24, since TextureView does not support
        // background drawables from that version on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N && drawable != null) {
            super.setBackgroundDrawable(drawable)
        }
    }

    private inner class RedrawHandler : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            // Messages that arrive while the view is attached are ignored.
            if (msg.what == REDRAW_MESSAGE && detached) {
                onTick()
            }
        }
    }

    companion object {
        private const val REDRAW_MESSAGE = 10001
    }
}
