/*
 * Reports true when any current system network has a VPN transport. A missing connectivity service
 * or a thrown error gives false, not an unknown result.
 */
package com.eldetra.app.jipjip.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Detects only an actual current Android VPN transport; never guesses from app state. */
class AndroidVpnStateProbe(private val context: Context) : VpnStateProbe {
    override fun isSystemVpnActive(): Boolean {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
        return try {
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network)
                // A network without capabilities is treated as non-VPN.
                caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
            }
        } catch (e: Throwable) {
            false
        }
    }
}
