/*
 * Maps the active network's transport to a label (wifi, mobile, ethernet or other) for
 * NetworkTypeProvider, and returns null when the connectivity service or the active network's
 * capabilities are missing.
 */
package com.eldetra.app.jipjip.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Classifies the active network's transport; null when it cannot be determined. */
class AndroidNetworkTypeProvider(
    private val context: Context,
) : NetworkTypeProvider {
    override fun current(): String? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return try {
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return null
            // The checks run in order, so a network that reports both Wi-Fi and cellular
            // transports is labelled wifi.
            when {
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "mobile"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "other"
            }
        } catch (e: Throwable) {
            null
        }
    }
}
