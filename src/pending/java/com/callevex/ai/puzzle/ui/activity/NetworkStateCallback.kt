package com.callevex.ai.puzzle.ui.activity

import android.net.ConnectivityManager
import android.net.Network

class NetworkStateCallback(private val activity: PvpGameActivity) : ConnectivityManager.NetworkCallback() {

    override fun onAvailable(network: Network) {
        activity.setNetworkConnected(true)
    }

    /**
     * The connected flag is cleared before onNetworkLost runs.
     */
    override fun onLost(network: Network) {
        activity.setNetworkConnected(false)
        activity.onNetworkLost()
    }
}
