package com.eldetra.app.jipjip.config

/** A fallback entry: entry domain, port, TLS server name and WebSocket host. */
data class FallbackEntry(
    val entryDomain: String,
    val port: Int,
    val tlsServerName: String,
    val wsHost: String,
) {
    /**
     * Blank or whitespace-only domains and ports outside 1 to 65535 both fail.
     */
    fun isUsable(): Boolean = entryDomain.isNotBlank() && port in 1..65535
}
