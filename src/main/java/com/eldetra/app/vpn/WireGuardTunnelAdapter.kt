/*
 * Brings a single WireGuard tunnel up and down through the Go backend. Opening loads the device
 * private key (creating one if none is stored), builds a Config from it and sets the tunnel UP.
 * Closing sets the same tunnel DOWN. Both log failures instead of throwing.
 */
package com.eldetra.app.vpn

import android.content.Context
import android.util.Log
import com.wireguard.android.backend.Backend
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

/**
 * [VpnTunnel] backed by wireguard-android [GoBackend].
 */
class WireGuardTunnelAdapter(
    context: Context,
    private val keyStore: WireGuardKeyStore,
) : VpnTunnel {

    private val backend: Backend = GoBackend(context.applicationContext)
    /**
     * The same tunnel object is reused, so close acts on the tunnel that open raised.
     */
    private val tunnel: Tunnel = NamedTunnel(TUNNEL_NAME)

    /**
     * Returns false when key loading, config parsing or the backend call fails.
     */
    override fun open(config: TunnelConfig): Boolean =
        runCatching {
            val privateKey = keyStore.getOrCreate().privateKey.toBase64()
            val wgConfig: Config = WireGuardConfigFactory.build(config, privateKey)
            backend.setState(tunnel, Tunnel.State.UP, wgConfig)
            true
        }.onFailure {
            Log.w(TAG, "wireguard tunnel up failed: ${it.message}")
        }.getOrDefault(false)

    override fun close() {
        // No config is needed to bring the tunnel down.
        runCatching { backend.setState(tunnel, Tunnel.State.DOWN, null) }
            .onFailure { Log.w(TAG, "wireguard tunnel down failed: ${it.message}") }
    }

    private class NamedTunnel(private val tunnelName: String) : Tunnel {
        override fun getName(): String = tunnelName
        override fun onStateChange(newState: Tunnel.State) {
            Log.i(TAG, "tunnel state -> $newState")
        }
    }

    private companion object {
        const val TAG = "WireGuardTunnel"
        const val TUNNEL_NAME = "eldetra"
    }
}
