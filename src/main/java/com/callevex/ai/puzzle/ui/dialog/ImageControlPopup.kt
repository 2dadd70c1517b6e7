/*
 * Shows a small popup with three actions beside an anchor view, each of which notifies a
 * DialogLauncher.ActionListener and then closes the popup. The window is built and the click
 * handlers are bound once, in the initializer. The popup can then be shown any number of times.
 * show() measures the content and places it beside the anchor, vertically centred on it.
 */
package com.callevex.ai.puzzle.ui.dialog

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import app.util.ScreenUtil
import app.util.ScaleTouchEffect
import com.callevex.ai.puzzle.R

class ImageControlPopup(
    context: Context,
    private val mClickView: View,
    private val mListener: DialogLauncher.ActionListener
) {
    /**
     * Inflated without a parent, so the popup's WRAP_CONTENT size comes from the measure pass in
     * show().
     */
    private val contentView = LayoutInflater.from(context)
        .inflate(R.layout.dialog_image_control, null)

    /**
     * Assigned by setupPopup() from the initializer, so it is set before any click handler or
     * show() can use it.
     */
    private lateinit var mPopupWindow: PopupWindow

    init {
        setupPopup()
        bindClickListeners()
    }

    private fun findControl(id: Int): View = contentView.findViewById(id)

    private fun bindClickListeners() {
        // Every handler calls its listener method first and dismisses second, so the listener runs
        // while the popup is still showing.
        findControl(R.id.ll_reply).setOnClickListener(::onReplyClick)
        findControl(R.id.ll_download).setOnClickListener(::onDownloadClick)
        findControl(R.id.ll_delete).setOnClickListener(::onDeleteClick)

        ScaleTouchEffect.attachTouchScale(findControl(R.id.ll_reply), 0.9f)
        ScaleTouchEffect.attachTouchScale(findControl(R.id.ll_download), 0.9f)
        ScaleTouchEffect.attachTouchScale(findControl(R.id.ll_delete), 0.9f)
    }

    private fun onReplyClick(view: View) {
        mListener.onClose()
        mPopupWindow.dismiss()
    }

    private fun onDownloadClick(view: View) {
        mListener.onCancel()
        mPopupWindow.dismiss()
    }

    private fun onDeleteClick(view: View) {
        mListener.onConfirm()
        mPopupWindow.dismiss()
    }

    private fun setupPopup() {
        mPopupWindow = PopupWindow(
            contentView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            // The transparent background drawable and outside touchability together let a tap
            // outside the popup close it.
            isOutsideTouchable = true
            setBackgroundDrawable(ColorDrawable(0))
        }
    }

    fun show() {
        // The window is not laid out yet, so the content is measured here to get the sizes used
        // for the offsets.
        contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)

        val anchorLoc = IntArray(2).also { mClickView.getLocationOnScreen(it) }
        val popupW = contentView.measuredWidth
        val popupH = contentView.measuredHeight

        // 锚点在屏幕右半边时显示在左侧，否则显示在右侧，并垂直居中
        val xOffset =
            if (anchorLoc[0] > ScreenUtil.getScreenWidth() / 2) -popupW else mClickView.width
        // showAsDropDown places the popup's top at the anchor's bottom, so moving it up by half of
        // both heights centres it on the anchor. For example, an anchor 100 tall and a popup 60
        // tall give -80, which puts the popup's top 20 below the anchor's top.
        val yOffset = -(mClickView.height + popupH) / 2

        mPopupWindow.showAsDropDown(mClickView, xOffset, yOffset)
    }
}
