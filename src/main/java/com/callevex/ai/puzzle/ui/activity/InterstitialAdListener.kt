/*
 * Once the interstitial ad closes, notifies ConfigUpdater to run its check for the remove-ad
 * offer.
 */
package com.callevex.ai.puzzle.ui.activity

import com.zaldelia.lib.ad.listener.AdListener
import com.zaldelia.lib.ad.model.AdInfo
import app.config.ConfigUpdater

private class InterstitialAdListener : AdListener() {
    override fun onAdClosed(adInfo: AdInfo?) {
        super.onAdClosed(adInfo)
        ConfigUpdater.notifyCheckRemoveAdOffer()
    }
}
