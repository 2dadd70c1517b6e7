package ads.manager

import com.callevex.ai.puzzle.utils.ImageUtils

/**
 * The "player sees no ads" gate: true for a VIP subscriber or after the remove-ads purchase.
 */
object AdRemoveManager {

    fun isAdRemoved(): Boolean = ImageUtils.shouldHideBannerAd()
}
