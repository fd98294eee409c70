package com.eldetra.app.jipjip.vpn

/** Observed e2e state of the tunnel. */
enum class TunnelHealth {
    HEALTHY,
    NO_NETWORK,
    REVOKED,
    BROKEN_RECOVERABLE,
    /**
     * A failed probe with network, but authority neither authorized nor revoked.
     */
    UNDETERMINED,
}
