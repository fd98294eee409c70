/*
 * Answers whether any system network other than a VPN carries the platform's validated capability.
 * Null means the connectivity service was missing or the query threw.
 */
package com.eldetra.app.jipjip.platform

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Whether any platform-validated non-VPN network exists; null when unknown. */
class AndroidNetworkUsabilityProvider(
    private val context: Context,
) : NetworkUsabilityProvider {
    override fun isValidated(): Boolean? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return try {
            cm.allNetworks.any { network ->
                val caps = cm.getNetworkCapabilities(network) ?: return@any false
                // A validated VPN on its own gives false, and a network whose capabilities are
                // null counts as not validated.
                !caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } catch (e: Throwable) {
            null
        }
    }
}
