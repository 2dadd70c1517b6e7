package app.config

import com.zaldelia.rxlife.rxbus.RxBus
import com.zaldelia.rxlife.rxbus.RxBusEvent

/**
 * Tells the screens that some state changed (a setting written, a purchase, a skin chosen...): each
 * method posts one bus event, named as the screens that listen for it filter it.
 */
object ConfigUpdater {

    private fun post(event: String, data: Any = "") {
        RxBus.getInstance().post(RxBusEvent(event, data))
    }

    fun notifyRedPoint() = post("red_point_change")

    fun notifyBadge() = post("badge_change")

    fun notifySign() = post("sign_change")

    fun notifyShopAdCoin() = post("shop_ad_coin_sum_change")

    fun notifyRemoveAd() = post("remove_ad_change")

    fun notifySub() = post("sub_change")

    fun notifySkinBg() = post("skin_bg_change")

    fun notifySkinEffect() = post("skin_effect_change")

    fun notifySkinFrame() = post("skin_fame_change")

    fun notifySpin() = post("on_spin_change")

    fun notifyCheckRemoveAdOffer() = post("on_check_show_remove_ad_event")

    fun notifyImageBuy(imageId: String) = post("image_buy", imageId)

    fun notifyThemeBuy(atlasId: String) = post("theme_buy", atlasId)

    fun notifyThemeCollect(atlasId: String) = post("theme_collect", atlasId)

    fun notifyPvpPlay() = post("on_pvp_play_change")

    fun notifyPvpPlayAgain() = post("on_pvp_play_again")

    fun notifyGameOpen() = post("game_open")

    /** The content settings changed: the home screen reloads the config. */
    fun notifyMaterial() = post("on_material_change")

    fun notifyLastPlayView(show: Boolean) = post("on_last_play_view_change", show)

    fun notifyImageDelete(imageId: String?, playCode: String?) =
        post("image_delete", PuzzleSettings().apply { title = imageId; subtitle = playCode })

    fun notifyImportImageDelete(imageId: String?) =
        post("import_image_delete", PuzzleSettings().apply { title = imageId })

    /** A game was saved: [progress] 1 means done. */
    fun notifyPlayChange(imageId: String?, playCode: String?, progress: Float, grid: Int) =
        post("image_play_change", PuzzleSettings().apply {
            title = imageId
            subtitle = playCode
            ratio = progress
            gridSize = grid
        })
}
