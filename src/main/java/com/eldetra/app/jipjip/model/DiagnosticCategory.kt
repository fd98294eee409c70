package com.eldetra.app.jipjip.model

/**
 * The root-cause diagnosis the app shows the user. Every failure maps to one of
 * these so the UI can tell apart "this carrier is blocking secure connections"
 * (CARRIER_TLS_BLOCKED) from an app/API problem (API_UNREACHABLE) instead of a
 * single vague "connection lost".
 */
enum class DiagnosticCategory(val userMessage: String) {
    HEALTHY("Connected"),
    NO_INTERNET("This network has no internet right now"),
    DNS_FAILED("DNS isn't resolving on this network"),
    TCP_FAILED("Can't reach the server (connection blocked)"),
    TLS_HANDSHAKE_FAILED("The secure connection was blocked"),
    API_UNREACHABLE("Can't reach JipJip right now — please try again"),
    /**
     * The classifier picks this only when the control-plane HTTPS probe is explicitly false. An
     * unknown probe never yields it.
     */
    CARRIER_TLS_BLOCKED(
        "Your network is blocking secure connections right now — try Wi-Fi or another network"
    ),
    /**
     * The classifier also shows this for auth, entitlement, connect-token and config failures, not
     * only missing nodes.
     */
    NODE_UNAVAILABLE("That server is unavailable — trying another"),
    /**
     * Produced from the DNS, ROUTING and DNS_LEAK stages.
     */
    TUNNEL_CONNECTED_NO_INTERNET("Connected, but traffic isn't flowing on this network"),
    VERIFY_FAILED("Couldn't verify the connection — retrying"),
    UNKNOWN("Connection failed");

    /** True when the root cause is the carrier/network path, not the app or server. */
    val isCarrierPath: Boolean
        get() = this == CARRIER_TLS_BLOCKED || this == NO_INTERNET || this == DNS_FAILED || this == TCP_FAILED
}
