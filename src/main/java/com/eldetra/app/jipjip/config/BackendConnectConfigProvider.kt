package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.NodeHealth
import com.eldetra.app.jipjip.model.Transport
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.net.BackendNode
import com.eldetra.app.jipjip.net.JipJipBackendClient
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * Backend-backed provider: registers the device, lists nodes from the backend catalog and
 * turns per-node connect tokens into validated runtime configs.
 */
class BackendConnectConfigProvider(
    private val client: JipJipBackendClient,
    /** Non-secret app version for the registration record. */
    private val appVersion: String,
    /** Non-secret device descriptor for the registration record. */
    private val deviceModel: String,
    private val now: () -> Long = { System.currentTimeMillis() },
) : ConnectConfigProvider {

    override suspend fun nodes(): List<VpnNode> {
        // Best-effort register; a failed register does not block the node list.
        runCatching { client.registerDevice("android", appVersion, deviceModel) }
        // Unlike registration, a failed node fetch propagates to the caller.
        return client.fetchNodes().map { it.toVpnNode() }
    }

    override suspend fun connectConfig(node: VpnNode): RuntimeConnectConfig {
        val cfg = client.requestConnectToken(node.id)
        // Blank TLS server name and WebSocket host both default to the entry domain.
        val rc = RuntimeConnectConfig(
            nodeId = cfg.nodeId,
            transport = cfg.transport.toTransportOrFallback(),
            entryDomain = cfg.entryDomain,
            port = cfg.port,
            tlsServerName = cfg.tlsServerName.ifBlank { cfg.entryDomain },
            wsHost = cfg.wsHost.ifBlank { cfg.entryDomain },
            wsPath = cfg.wsPath,
            uuid = cfg.uuid,
            expiresAtEpochMs = parseIsoToEpochMs(cfg.expiresAtIso),
            configVersion = cfg.configVersion,
            fallbackEntry = cfg.fallbackEntry?.let { FallbackEntry(it.entryDomain, it.port, it.tlsServerName, it.wsHost) },
            reality = cfg.reality?.let { RealityParams.of(it.serverName, it.publicKey, it.shortId, it.fingerprint, it.flow) },
        )
        // Validate: expired or unusable material is rejected before it is returned.
        if (rc.isExpired(now())) throw ConnectConfigError.ConfigExpired
        // Expiry is checked first, so a token that is both expired and unusable reports
        // ConfigExpired.
        if (!rc.isUsable) throw ConnectConfigError.ConnectTokenFailed
        return rc
    }

    private fun BackendNode.toVpnNode(): VpnNode = VpnNode(
        id = id,
        name = name,
        country = region,
        // The catalog entry carries only display fields; the connect material is fetched
        // per node from the token endpoint.
        egressRegion = region,
        transport = protocol.toTransportOrFallback(),
        entryDomain = "",
        port = 443,
        tlsServerName = "",
        wsHost = "",
        wsPathRef = "<REDACTED-WS-PATH>",
        city = region,
        isFree = tier.equals("free", ignoreCase = true),
        priority = priority,
        health = health.toNodeHealthOrUnknown(),
        failoverGroup = failoverGroup,
    )
}

/**
 * Matching ignores case, and unrecognised transport names become FALLBACK instead of failing.
 */
private fun String.toTransportOrFallback(): Transport = when (lowercase()) {
    "wireguard", "direct_wireguard" -> Transport.DIRECT_WIREGUARD
    "cloudflare_ws", "cloudflare_websocket" -> Transport.CLOUDFLARE_WS
    "cloudflare_grpc" -> Transport.CLOUDFLARE_GRPC
    "reality", "direct_reality" -> Transport.DIRECT_REALITY
    else -> Transport.FALLBACK
}

/**
 * Unrecognised health strings become UNKNOWN.
 */
private fun String.toNodeHealthOrUnknown(): NodeHealth = when (lowercase()) {
    "healthy" -> NodeHealth.HEALTHY
    "degraded" -> NodeHealth.DEGRADED
    "offline" -> NodeHealth.OFFLINE
    else -> NodeHealth.UNKNOWN
}

/** ISO-8601 UTC ("yyyy-MM-ddTHH:mm:ssZ") -> epoch ms, or null on blank or unparseable. */
private fun parseIsoToEpochMs(iso: String): Long? {
    if (iso.isBlank()) return null
    return try {
        // Fractional seconds and the trailing Z are cut off, so "12:00:00.500Z" is parsed as
        // "12:00:00".
        val core = iso.substringBefore('.').removeSuffix("Z").trim()
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. Locale.US
        // keeps digit parsing independent of the device locale.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
        // The timestamp is read as UTC, not in the device's time zone.
        f.timeZone = TimeZone.getTimeZone("UTC")
        f.parse(core)?.time
    } catch (_: Exception) {
        // Any parse failure yields null rather than throwing, so a bad timestamp never aborts the
        // connect flow on its own.
        null
    }
}
