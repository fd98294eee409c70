package com.eldetra.app.vpn

/**
 * The thin "hand a connect request to the VPN service" seam, so the home UI can start/stop a tunnel
 * without depending on [EldeTraService] directly.
 *
 * The real implementation, [AndroidVpnLauncher], checks system VPN consent via `VpnService.prepare`
 * and starts the [EldeTraService] VPN service.
 */
interface VpnLauncher {
    /** Ask the host to start the tunnel described by [config]. */
    fun connect(config: TunnelConfig)

    /** Ask the host to tear the tunnel down. */
    fun disconnect()
}
