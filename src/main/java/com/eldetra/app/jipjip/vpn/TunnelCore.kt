package com.eldetra.app.jipjip.vpn

import com.eldetra.app.jipjip.config.RuntimeConnectConfig

/**
 * Bridges the VPN service to the tunnel core. The core drives the tun itself and asks for the
 * tun fd through [TunnelHost.establishTun].
 */
interface TunnelCore {
    /** Whether this core drives the real tunnel. */
    fun isReal(): Boolean

    /** Start the tunnel. Returns false if the start fails. */
    fun start(host: TunnelHost, config: RuntimeConnectConfig): Boolean

    /** Stop the tunnel. */
    fun stop()
}
