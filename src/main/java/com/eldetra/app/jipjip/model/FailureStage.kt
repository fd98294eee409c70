package com.eldetra.app.jipjip.model

/**
 * The staged failure taxonomy the connection pipeline reports, so a "can't
 * connect" error shows WHERE it broke (app vs backend vs data path) instead of a
 * single vague message. Used by the diagnostics classifier and the user-facing
 * error copy.
 */
enum class FailureStage {
    // ── App / platform ────────────────────────────────────────────────
    VPN_PERMISSION,        // Android TUN consent denied / revoked

    // ── Backend / control plane ────────────────────────────────────────
    BACKEND_UNAVAILABLE,   // control plane unreachable
    AUTH_REQUIRED,         // device not registered / 401
    ENTITLEMENT_DENIED,    // free/expired/over-device-cap
    NODE_UNAVAILABLE,      // no node available
    CONNECT_TOKEN_FAILED,  // connect token rejected or malformed
    /**
     * The classifier has no branch for this, so it maps to the UNKNOWN category.
     */
    QUOTA_EXHAUSTED,       // data allowance used up

    // ── Config ─────────────────────────────────────────────────────────
    CONFIG_MISSING,        // config not available
    CONFIG_EXPIRED,        // downloaded config past its expiry

    // ── Core / tunnel ──────────────────────────────────────────────────
    CORE_LOAD,             // bundled core missing / failed to load
    /**
     * CORE_LOAD, CORE_START and TUN_ESTABLISH are not network-path stages and classify as UNKNOWN.
     */
    CORE_START,            // core failed to launch
    TUN_ESTABLISH,         // VpnService.Builder.establish() failed

    // ── Data path ──────────────────────────────────────────────────────
    DNS,                   // DNS resolution failed
    /**
     * FailureStageMapper also files generic timeouts here, not just failures on port 443.
     */
    TCP_443,               // can't reach the node on :443
    TLS,                   // TLS handshake blocked
    WEBSOCKET,             // WS upgrade / VLESS handshake failed
    /**
     * This is separate from AUTH_REQUIRED. It classifies as UNKNOWN, while AUTH_REQUIRED maps to
     * NODE_UNAVAILABLE.
     */
    AUTH,                  // VLESS auth rejected
    ROUTING,               // connected but egress IP wrong / no traffic

    // ── Verification / safety ──────────────────────────────────────────
    DNS_LEAK,              // resolver detected off-tunnel
    EXIT_IP_MISMATCH,      // egress IP doesn't match the expected one

    /**
     * UNKNOWN counts as a network path, so with the device offline it classifies as NO_INTERNET.
     */
    UNKNOWN,
    /**
     * Means no failure occurred. The classifier returns HEALTHY for it.
     */
    NONE;

    /**
     * True when the failure may lie on the network path (backend reachability,
     * DNS, TCP, TLS, websocket, or unknown).
     */
    val isNetworkPath: Boolean
        get() = this == BACKEND_UNAVAILABLE || this == TCP_443 || this == TLS ||
            this == WEBSOCKET || this == DNS || this == UNKNOWN
}
