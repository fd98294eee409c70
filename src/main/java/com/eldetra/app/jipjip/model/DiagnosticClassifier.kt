package com.eldetra.app.jipjip.model

/**
 * Classifies a [FailureStage] into a user-facing [DiagnosticCategory], and
 * specifically detects the carrier-TLS-block case: a secure connection to the
 * JipJip backend is being blocked on the current network.
 *
 * Pure — no Android dependencies.
 */
object DiagnosticClassifier {

    /**
     * @param stage the staged connection failure (NONE when there was no failure)
     * @param controlHttpsReachable true = HTTPS to the backend works;
     *   false = our secure TLS to the backend was blocked; null = unknown / not probed
     * @param deviceOnline result of a loose Android-network internet-capability check
     */
    fun classify(
        stage: FailureStage,
        controlHttpsReachable: Boolean?,
        deviceOnline: Boolean? = null
    ): DiagnosticCategory {
        // Device itself has no network at all → not something the app can fix.
        if (deviceOnline == false && stage.isNetworkPath) return DiagnosticCategory.NO_INTERNET

        // The carrier-blocks-secure-tunnel fingerprint: secure HTTPS to the
        // control plane was blocked as well.
        val controlBlocked = controlHttpsReachable == false
        // A null probe counts as not blocked. If deviceOnline is false, non-network stages such as
        // CONFIG_EXPIRED still reach this when, because the early return only covers
        // isNetworkPath.
        return when (stage) {
            // NONE is not a network-path stage, so it is HEALTHY even when deviceOnline is false.
            FailureStage.NONE -> DiagnosticCategory.HEALTHY
            // Backend, TLS/websocket and TCP failures become CARRIER_TLS_BLOCKED when the
            // control-plane probe also failed.
            FailureStage.BACKEND_UNAVAILABLE ->
                if (controlBlocked) DiagnosticCategory.CARRIER_TLS_BLOCKED
                else DiagnosticCategory.API_UNREACHABLE
            FailureStage.TLS, FailureStage.WEBSOCKET ->
                if (controlBlocked) DiagnosticCategory.CARRIER_TLS_BLOCKED
                else DiagnosticCategory.TLS_HANDSHAKE_FAILED
            FailureStage.TCP_443 ->
                if (controlBlocked) DiagnosticCategory.CARRIER_TLS_BLOCKED
                else DiagnosticCategory.TCP_FAILED
            FailureStage.NODE_UNAVAILABLE,
            FailureStage.CONNECT_TOKEN_FAILED,
            FailureStage.ENTITLEMENT_DENIED,
            FailureStage.AUTH_REQUIRED,
            FailureStage.CONFIG_MISSING,
            FailureStage.CONFIG_EXPIRED -> DiagnosticCategory.NODE_UNAVAILABLE
            // These stages come after the tunnel is up, so the user sees "connected but no
            // traffic".
            FailureStage.DNS, FailureStage.ROUTING, FailureStage.DNS_LEAK ->
                DiagnosticCategory.TUNNEL_CONNECTED_NO_INTERNET
            FailureStage.EXIT_IP_MISMATCH -> DiagnosticCategory.VERIFY_FAILED
            // Every stage not named above, e.g. QUOTA_EXHAUSTED, AUTH or CORE_START, falls through
            // to UNKNOWN.
            else -> DiagnosticCategory.UNKNOWN
        }
    }
}
