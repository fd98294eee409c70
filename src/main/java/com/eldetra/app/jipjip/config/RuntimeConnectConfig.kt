package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.Transport

/**
 * The connection parameters for a node.
 *
 * The chosen transport is given by [transport]. [redactedSummary] gives a
 * loggable form that leaves out the uuid / ws path.
 */
data class RuntimeConnectConfig(
    val nodeId: String,
    val transport: Transport,
    /** Host or IP of the entry node. */
    val entryDomain: String,
    val port: Int,
    val tlsServerName: String,
    val wsHost: String,
    /** Secret — redacted in [redactedSummary]. */
    val wsPath: String,
    /** Secret — redacted in [redactedSummary]. */
    val uuid: String,
    val expiresAtEpochMs: Long?,
    val configVersion: Int,
    /** Backup entry. [usingFallbackEntry] = this config already points at it. */
    val fallbackEntry: FallbackEntry? = null,
    val usingFallbackEntry: Boolean = false,
    /** Reality parameters, only used with DIRECT_REALITY. */
    val reality: RealityParams? = null,
) {
    /**
     * Null unless the transport is DIRECT_REALITY and the params are usable, so Reality params set
     * on any other transport are ignored.
     */
    val activeReality: RealityParams? get() = reality?.takeIf { transport == Transport.DIRECT_REALITY && it.isUsable }

    /** True when every secret the chosen transport needs is present and not an unfilled placeholder. */
    val isUsable: Boolean get() = when (transport) {
        // Reality needs no wsPath; a leading "<" marks an unfilled placeholder secret.
        Transport.DIRECT_REALITY -> uuid.isNotBlank() &&
            !uuid.startsWith("<") &&
            activeReality != null

        else -> uuid.isNotBlank() && wsPath.isNotBlank() &&
            !uuid.startsWith("<") && !wsPath.startsWith("<")
    }

    /** A backup entry is present, usable, and we're not already on it. */
    val hasUsableFallbackEntry: Boolean get() = transport != Transport.DIRECT_REALITY && !usingFallbackEntry && fallbackEntry?.isUsable() == true

    /** A copy pointed at the backup entry, with no further backup. Null if there's no usable backup. The same uuid/wsPath are kept. */
    fun toFallbackEntryConfig(): RuntimeConnectConfig? {
        // DIRECT_REALITY never falls back, and a config already on the backup cannot fall back
        // again.
        if (!hasUsableFallbackEntry) return null
        // The check above already guarantees non-null; the elvis only gives a non-null local.
        val fb = fallbackEntry ?: return null
        // Clearing fallbackEntry and setting usingFallbackEntry stops a second hop. Blank backup
        // names default to its entry domain.
        return copy(
            entryDomain = fb.entryDomain,
            port = fb.port,
            tlsServerName = fb.tlsServerName.ifBlank { fb.entryDomain },
            wsHost = fb.wsHost.ifBlank { fb.entryDomain },
            fallbackEntry = null,
            usingFallbackEntry = true,
        )
    }

    /**
     * Inclusive: expired at exactly expiresAtEpochMs. Null means it never expires.
     */
    fun isExpired(nowEpochMs: Long): Boolean = expiresAtEpochMs != null && nowEpochMs >= expiresAtEpochMs

    /** A config whose secrets are unfilled "<...>" placeholders; [isUsable] is false for these. */
    companion object {
        /**
         * The uuid and wsPath start with "<", so isUsable is false for any transport.
         */
        fun placeholder(nodeId: String, transport: Transport, entryDomain: String) = RuntimeConnectConfig(
            nodeId = nodeId,
            transport = transport,
            entryDomain = entryDomain,
            port = 443,
            tlsServerName = entryDomain,
            wsHost = entryDomain,
            wsPath = "<REDACTED-WS-PATH>",
            uuid = "<REDACTED-UUID>",
            expiresAtEpochMs = null,
            configVersion = 0,
        )
    }

    /** Safe-to-log form: never includes uuid or wsPath. */
    fun redactedSummary(): String =
        "RuntimeConnectConfig(nodeId=$nodeId, transport=$transport, entry=$entryDomain:$port, entryMode=${if (usingFallbackEntry) "backup" else "primary"}, backupEntry=${fallbackEntry != null}, reality=${activeReality != null}, uuid=<redacted>, wsPath=<redacted>, expiresAt=$expiresAtEpochMs, v=$configVersion)"
}
