package com.eldetra.app.jipjip.net

/**
 * Connect configuration for a backend node — the data the connection core
 * needs to build a client profile.
 */
data class BackendConnectConfig(
    val nodeId: String,
    val transport: String,
    val entryDomain: String,
    val port: Int,
    val tlsServerName: String,
    val wsHost: String,
    val wsPath: String,
    val uuid: String,
    val configVersion: Int,
    val expiresAtIso: String,
    val fallbackEntry: BackendFallbackEntry? = null,
    val reality: BackendReality? = null,
)
