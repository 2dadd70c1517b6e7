/*
 * Accepts an RxBus event only when its name is one of six fixed names, covering subscription,
 * skin, image purchase, download-done and game-open changes; every other event is rejected.
 */
package com.callevex.ai.puzzle.ui.dialog

import com.zaldelia.rxlife.rxbus.RxBusEvent

internal object SkinEventFilter : Function1<RxBusEvent<*>, Boolean> {
    override fun invoke(rxBusEvent: RxBusEvent<*>): Boolean =
        rxBusEvent.event == "sub_change" ||
        rxBusEvent.event == "skin_bg_change" ||
        rxBusEvent.event == "skin_fame_change" ||
        rxBusEvent.event == "image_buy" ||
        rxBusEvent.event == "image_download_done_change" ||
        rxBusEvent.event == "game_open"
}
