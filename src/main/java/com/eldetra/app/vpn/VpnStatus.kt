package com.eldetra.app.vpn

/** High-level VPN connection status surfaced to the UI. */
enum class VpnStatus {
    /** No tunnel; safe to connect. */
    DISCONNECTED,

    /** A connect has been issued but the tunnel is not yet up. */
    CONNECTING,

    /** The connect request was handed to the VPN launcher. */
    CONNECTED,

    /** The last connect attempt failed (e.g. the connect token request failed). */
    FAILED,
}
