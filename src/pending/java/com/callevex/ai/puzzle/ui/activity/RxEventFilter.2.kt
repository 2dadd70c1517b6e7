package com.callevex.ai.puzzle.ui.activity

import com.zaldelia.rxlife.rxbus.RxBusEvent

// Accepts only the bus events this screen reacts to.
object RxEventFilter : Function1<RxBusEvent<*>, Boolean> {

    override fun invoke(rxBusEvent: RxBusEvent<*>): Boolean {
        // Matching is by exact event name; any other name returns false.
        return rxBusEvent.event == "sub_change" ||
                rxBusEvent.event == "remove_ad_change" ||
                rxBusEvent.event == "hint_change" ||
                rxBusEvent.event == "image_alpha_tool_change" ||
                rxBusEvent.event == "skin_bg_change" ||
                rxBusEvent.event == "skin_effect_change" ||
                rxBusEvent.event == "quadrant_change"
    }
}
