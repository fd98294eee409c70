/*
 * Lists the connection states and derives from each a busy flag, an active flag, a teardown flag
 * and a display label. Every flag is a fixed set of states, so adding a state means choosing its
 * flags.
 */
package com.eldetra.app.jipjip.model

/**
 * High-level connection state for UI and VPN service lifecycle.
 */
enum class ConnectionStatus {
    DISCONNECTED,
    LOADING_NODES,
    READY,
    PREPARING,
    CONNECTING,
    VERIFYING,
    CONNECTED,
    CONNECTED_NO_INTERNET,
    CONNECTION_UNAVAILABLE,
    RECONNECTING,
    DISCONNECTING,
    STALE_SYSTEM_VPN,
    REVOKED,
    NODE_UNAVAILABLE,
    FAILED;

    val isBusy: Boolean
        get() = this == PREPARING || this == CONNECTING || this == VERIFYING || this == RECONNECTING || this == DISCONNECTING

    /**
     * VERIFYING and RECONNECTING count as both busy and active.
     */
    val isActive: Boolean
        get() = this == CONNECTED || this == CONNECTED_NO_INTERNET || this == CONNECTION_UNAVAILABLE || this == VERIFYING || this == RECONNECTING

    /**
     * Active states plus STALE_SYSTEM_VPN and DISCONNECTING; REVOKED, FAILED and NODE_UNAVAILABLE
     * give false.
     */
    val needsTeardown: Boolean
        get() = isActive || this == STALE_SYSTEM_VPN || this == DISCONNECTING

    val displayName: String
        get() = when (this) {
            CONNECTED -> "Connected"
            CONNECTED_NO_INTERNET -> "Connected · No internet"
            CONNECTION_UNAVAILABLE -> "Connection unavailable"
            STALE_SYSTEM_VPN -> "VPN still active"
            RECONNECTING -> "Reconnecting"
            DISCONNECTED -> "Disconnected"
            LOADING_NODES -> "Loading…"
            READY -> "Ready"
            PREPARING -> "Preparing"
            CONNECTING -> "Connecting"
            VERIFYING -> "Verifying"
            DISCONNECTING -> "Disconnecting"
            REVOKED -> "Not protected"
            NODE_UNAVAILABLE -> "No node reachable"
            FAILED -> "Failed"
        }
}
