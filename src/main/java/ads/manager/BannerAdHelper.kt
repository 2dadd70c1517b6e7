package ads.manager

import android.view.View
import android.view.ViewGroup

/**
 * Sizes a screen's banner slot (R.id.id_banner). BannerAd docks the banner itself over the bottom
 * of the activity's content; the slot keeps that strip clear of the screen's own views.
 */
object BannerAdHelper {

    private var offset = 0f

    /**
     * Pixels between the banner and the bottom edge; the slot covers them too.
     */
    fun setOffset(offset: Float) {
        this.offset = offset
    }

    /**
     * Visible: the slot takes the banner's height, which stays 0 until AdManager.init has run.
     * Otherwise the slot is gone. Callers check whether ads are removed before asking for it.
     */
    fun setBannerVisible(container: ViewGroup, visible: Boolean) {
        if (visible) {
            container.layoutParams?.let {
                it.height = (AdManager.getBannerHeight() + offset).toInt()
                container.layoutParams = it
            }
            container.visibility = View.VISIBLE
        } else {
            container.visibility = View.GONE
        }
    }
}
