package com.eldetra.app.vpn

/**
 * No-op placeholder [VpnTunnel]. It performs NO real tunneling, NO TUN interface, NO packet routing.
 *
 * It only tracks whether [open] has been called, so [EldeTraService] has a tunnel to drive.
 */
class PlaceholderVpnTunnel : VpnTunnel {

    /** Whether [open] has been called without a subsequent [close]. */
    @Volatile
    var isOpen: Boolean = false
        /**
         * Volatile, so a read from another thread sees the latest open or close.
         */
        private set

    override fun open(config: TunnelConfig): Boolean {
        isOpen = true
        // This always reports success and ignores the config.
        return true
    }

    override fun close() {
        isOpen = false
    }
}
