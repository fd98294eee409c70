/*
 * Registers one connectivity callback that turns each capability update into a transport code (1
 * Wi-Fi, 0 cellular, -1 other) plus a validated flag. It passes these to NetworkTransitionGate,
 * which decides when onTransition fires. start replaces any earlier registration. stop unregisters
 * it and clears the gate, so the next update only seeds state.
 */
package com.eldetra.app.jipjip.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

/**
 * Tracks the active transport in [gate] and fires onTransition when it really
 * changes or the network becomes validated. Callback registration and
 * unregistration failures are swallowed via runCatching.
 */
class NetworkChangeMonitor(context: Context) {
    private val cm = context.getSystemService(ConnectivityManager::class.java)
    private val gate = NetworkTransitionGate()
    private var callback: ConnectivityManager.NetworkCallback? = null

    fun start(onTransition: () -> Unit) {
        val m = cm ?: return
        // Unregistering first keeps a single callback active and resets the gate, so the first
        // event after a restart never triggers onTransition.
        stop()
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                val t = when {
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 1
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 0
                    else -> -1
                }
                val validated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                if (gate.onTransport(t, validated)) onTransition()
            }
        }
        callback = cb
        // From API N (24) the callback follows the default network. Before that it follows any
        // network that has the internet capability.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            runCatching { m.registerDefaultNetworkCallback(cb) }
        } else {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            runCatching { m.registerNetworkCallback(req, cb) }
        }
    }

    fun stop() {
        callback?.let { cb -> runCatching { cm?.unregisterNetworkCallback(cb) } }
        callback = null
        gate.reset()
    }
}
