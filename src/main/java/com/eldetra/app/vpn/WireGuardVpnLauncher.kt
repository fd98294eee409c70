package com.eldetra.app.vpn

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors

/**
 * [VpnLauncher] that drives the WireGuard tunnel up/down on a background thread.
 *
 * Blank server key/address/dns fields of the incoming config are replaced with
 * fallback values before the tunnel is opened.
 */
class WireGuardVpnLauncher(
    context: Context,
    keyStore: WireGuardKeyStore,
) : VpnLauncher {

    private val tunnel = WireGuardTunnelAdapter(context.applicationContext, keyStore)
    private val worker = Executors.newSingleThreadExecutor()

    override fun connect(config: TunnelConfig) {
        // Because blanks are filled here, the factory's own address default is never reached from
        // this path.
        val effectiveConfig = config.copy(
            serverPublicKey = config.serverPublicKey.ifBlank { SERVER_PUBLIC_KEY },
            assignedAddress = config.assignedAddress.ifBlank { ASSIGNED_ADDRESS },
            dns = config.dns.ifBlank { SERVER_DNS },
        )
        // Opening runs off the caller's thread; the result is only logged, never returned.
        worker.execute {
            val ok = tunnel.open(effectiveConfig)
            Log.i(TAG, "connect ${effectiveConfig.nodeName} (${effectiveConfig.host}:${effectiveConfig.port}) -> open=$ok")
        }
    }

    override fun disconnect() {
        // The one worker thread runs close after any pending open.
        worker.execute {
            tunnel.close()
            Log.i(TAG, "disconnect")
        }
    }

    private companion object {
        const val TAG = "WireGuardVpnLauncher"
        // Fallbacks used only when the config leaves the field blank.
        const val SERVER_PUBLIC_KEY = "bp8eJ0BUNHvL8z4gHgqAwjXpcIFA/H0Wq26Gm2z5MgY="
        const val ASSIGNED_ADDRESS = "10.8.0.5/32"
        const val SERVER_DNS = "1.1.1.1"
    }
}
