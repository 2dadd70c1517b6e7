package com.callevex.ai.puzzle.ui.activity

import android.net.ConnectivityManager
import android.net.Network

class NetworkStateCallback(private val activity: PvpGameActivity) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        activity.networkOk = true
    }

    /**
     * The connected flag is cleared before showNetError runs on the main thread.
     */
    override fun onLost(network: Network) {
        activity.networkOk = false
        activity.runOnUiThread { activity.showNetError() }
    }
}
