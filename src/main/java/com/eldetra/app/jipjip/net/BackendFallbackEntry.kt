/*
 * Groups an entry domain and port with a TLS server name and wsHost.
 */
package com.eldetra.app.jipjip.net

data class BackendFallbackEntry(
    val entryDomain: String,
    val port: Int,
    val tlsServerName: String,
    val wsHost: String,
)
