package com.eldetra.app.vpn

/**
 * Abstraction over the device-side tunnel transport, kept narrow so the Android [android.net.VpnService]
 * is decoupled from the concrete VPN implementation driven through it.
 *
 * [PlaceholderVpnTunnel] is the current (no-op) implementation; see
 * `com.eldetra.app.vpn.EldeTraService` for where the tunnel is used.
 */
interface VpnTunnel {
    /** Bring the tunnel up using [config]. Returns whether the tunnel is considered open. */
    fun open(config: TunnelConfig): Boolean

    /** Tear the tunnel down and release any resources. Safe to call when not open. */
    fun close()
}
