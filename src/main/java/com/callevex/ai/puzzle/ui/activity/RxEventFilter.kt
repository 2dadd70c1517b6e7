package com.callevex.ai.puzzle.ui.activity

import com.zaldelia.rxlife.rxbus.RxBusEvent

/**
 * Accepts only the bus events this screen reacts to: these keys; any other key returns false.
 */
object RxEventFilter : (RxBusEvent<*>) -> Boolean {
    override fun invoke(event: RxBusEvent<*>): Boolean {
        val key = event.event
        return key == "sub_change"
            || key == "remove_ad_change"
            || key == "hint_change"
            || key == "image_alpha_tool_change"
            || key == "skin_bg_change"
            || key == "skin_effect_change"
            || key == "on_check_show_remove_ad_event"
            || key == "quadrant_change"
    }
}
