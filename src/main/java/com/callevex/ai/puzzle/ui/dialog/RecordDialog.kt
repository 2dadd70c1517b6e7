/*
 * Shows the best times for one image across nine puzzle grid sizes, sliding the content in from
 * the top and out to the top. show8 or show7 stores the image id and shows the dialog, and
 * initData fills each row through bindGridRecord from saved times. Closing via the close icon or
 * the background runs the exit animation, and only its end calls the base dismiss.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.util.ScaleTouchEffect
import com.callevex.ai.puzzle.R
import com.callevex.ai.puzzle.constant.SPConfig
import com.callevex.ai.puzzle.ui.view.PuzzleView.PuzzleType
import com.callevex.ai.puzzle.utils.ImageUtils
import com.callevex.ai.puzzle.utils.MusicController
import animation.AnimUtils
import com.zaldelia.lib.ui.dialog.BaseDialog
import animation.AnimationListener

class RecordDialog : BaseDialog {

    constructor(context: Context) : super(context, R.layout.dialog_record)

    constructor() : super()

    private var imageId:String = ""
    companion object{
        /**
         * mContext must be a FragmentActivity; the cast throws otherwise.
         */
        fun show8(mContext:Context,imageId:String){
            val dialog = RecordDialog(mContext)
            val fragmentManager = (mContext as FragmentActivity).supportFragmentManager
            dialog.show7(fragmentManager,imageId)
        }
    }
    override fun initListeners() {
        super.initListeners()
        // fl_root is registered too, so taps on the content play the click sound but do not close
        // the dialog.
        setClickListeners(R.id.iv_close,R.id.fl_root,R.id.view_bg)
        ScaleTouchEffect.attachTouchScale(findViewById(R.id.iv_close), 0.95f)
    }
    override fun initData() {
        super.initData()
        // Each row shows the grid size from PuzzleType and the best time saved for this image at
        // that size.
        bindGridRecord(imageId, PuzzleType.Grid_4.value, R.id.tv_grid_4, R.id.tv_time_4)
        bindGridRecord(imageId, PuzzleType.Grid_9.value, R.id.tv_grid_9, R.id.tv_time_9)
        bindGridRecord(imageId, PuzzleType.Grid_16.value, R.id.tv_grid_16, R.id.tv_time_16)
        bindGridRecord(imageId, PuzzleType.Grid_36.value, R.id.tv_grid_36, R.id.tv_time_36)
        bindGridRecord(imageId, PuzzleType.Grid_64.value, R.id.tv_grid_64, R.id.tv_time_64)
        bindGridRecord(imageId, PuzzleType.Grid_100.value, R.id.tv_grid_100, R.id.tv_time_100)
        bindGridRecord(imageId, PuzzleType.Grid_144.value, R.id.tv_grid_144, R.id.tv_time_144)
        bindGridRecord(imageId, PuzzleType.Grid_225.value, R.id.tv_grid_225, R.id.tv_time_225)
        bindGridRecord(imageId, PuzzleType.Grid_400.value, R.id.tv_grid_400, R.id.tv_time_400)

    }

    override fun onShow() {
        super.onShow()
        animateVisibility(true)
    }
    override fun onClick(v: View?) {
        super.onClick(v)
        // Every registered click plays the sound, including fl_root, which has no action.
        MusicController.playSoundEffect()
        when(v?.id){
            R.id.iv_close,R.id.view_bg -> {dismiss()}
        }
    }

    private fun bindGridRecord(imageId: String, gridSize: Int, gridViewId: Int, timeViewId: Int) {
        // 设置 grid size 文本
        findViewById<AppCompatTextView>(gridViewId).text = gridSize.toString()

        // 获取保存的时间，若无则显示 "-"
        val bestTime = SPConfig.getImagePlayTime(imageId, gridSize)
        // -1L marks no saved time for this size and is shown as a dash; any other value is
        // formatted by ImageUtils.formatDuration.
        if (bestTime == -1L) {
            findViewById<AppCompatTextView>(timeViewId).text = "-"
        } else {
            findViewById<AppCompatTextView>(timeViewId).text =
                ImageUtils.formatDuration(bestTime)
        }
    }



    fun show7(manager:FragmentManager,imageId:String){
        // Assigned before show; initData reads it for every record lookup.
        this.imageId = imageId
        show(manager, null)
    }

    private fun animateVisibility(show: Boolean, onFinished: (() -> Unit)? = null) {
        // When not attached, skip the animation and run the callback directly.
        if (!isAdded) { onFinished?.invoke(); return}

        if (show){
            val flView = findViewById<View>(R.id.fl)
            flView.visibility = View.INVISIBLE

            // Deferred until after layout; fl stays invisible until runEnterAnimation makes it
            // visible.
            flView.post {
                runEnterAnimation(flView, this,onFinished)
            }
        }else{
            val flView = findViewById<View>(R.id.fl_root)
            // Exit is skipped while fl_root is still animating, including during the 600 ms enter
            // slide, so such a dismiss neither animates nor closes the dialog.
            if (AnimUtils.isAnimating(flView)) return

             val view_bg = findViewById<View>(R.id.view_bg)
                // The background fade and the content slide both last 600 ms; only the slide's end
                // triggers onFinished.
                val fadeAnim = AnimationUtils.loadAnimation(mContext, R.anim.alpha_exit_anim)
                fadeAnim.duration = 600
                view_bg.startAnimation(fadeAnim)

            val animation = AnimationUtils.loadAnimation(mContext, R.anim.exit_to_top)
            animation.duration = 600
            animation.interpolator = AnimUtils.getInterpolator()
            animation.setAnimationListener(object :AnimationListener{
                override fun onAnimationEnd(p0: Animation?) {
                    super.onAnimationEnd(p0)
                    onFinished?.invoke()
                }
            })
            flView.startAnimation(animation)
        }
    }

    private fun runEnterAnimation(flView: View, dialog: RecordDialog, onShown: (() -> Unit)?) {
        flView.visibility = View.VISIBLE

        val view_bg = dialog.findViewById<View>(R.id.view_bg)
        val fadeAnim = AnimationUtils.loadAnimation(dialog.mContext, R.anim.alpha_enter_anim)
        view_bg.setAnimation(fadeAnim)

        val animation = AnimationUtils.loadAnimation(dialog.mContext, R.anim.enter_from_top)
        animation.duration = 600
        animation.interpolator = AnimUtils.getInterpolator()
        val anim_content = dialog.findViewById<View>(R.id.fl_root)
        anim_content.setAnimation(animation)
        // Called immediately, not when the slide ends.
        onShown?.invoke()
    }


    override fun dismiss() {
        // super.dismiss runs only from the exit animation's end callback.
        animateVisibility(false){
            super.dismiss()
        }
    }
}
