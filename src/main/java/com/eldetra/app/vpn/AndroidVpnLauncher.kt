package com.eldetra.app.vpn

import android.content.Context
import android.net.VpnService
import android.util.Log

/** Real [VpnLauncher]: checks `VpnService.prepare` consent, then starts [EldeTraService]. */
class AndroidVpnLauncher(context: Context) : VpnLauncher {

    /**
     * The application context is held so the launcher never keeps an Activity alive.
     */
    private val appContext = context.applicationContext

    override fun connect(config: TunnelConfig) {
        // If the user has not yet granted VPN consent, prepare() returns an intent that must be
        // started to ask for it. A non-null intent means we cannot proceed silently — log and fail
        // the connect rather than start blind.
        val consent = VpnService.prepare(appContext)
        if (consent != null) {
            Log.i(TAG, "VPN consent required before connecting")
            throw IllegalStateException("VPN consent required")
        }
        EldeTraService.start(appContext, config)
    }

    /**
     * The stop goes through the service itself, so it closes its tunnel before stopping.
     */
    override fun disconnect() {
        EldeTraService.stop(appContext)
    }

    private companion object {
        const val TAG = "AndroidVpnLauncher"
    }
}
