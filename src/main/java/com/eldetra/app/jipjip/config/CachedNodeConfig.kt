package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.Transport
import kotlinx.serialization.Serializable

/**
 * A last-known-good node payload kept in storage.
 *
 * Fields here are the *non-secret* subset of a node's connect data — node id,
 * transport family, a versioned reference, entry domain, region — each with an
 * explicit freshness (TTL).
 */
@Serializable
data class CachedNodeConfig(
    val nodeId: String,
    val transport: Transport,
    /** Versioned reference to runtime material. */
    val configVersion: Int,
    val entryDomain: String,
    val region: String,
    /** Epoch millis this payload was last verified. */
    val lastVerifiedEpochMs: Long,
    /** Time-to-live in millis from [lastVerifiedEpochMs]. */
    val ttlMs: Long = DEFAULT_TTL_MS,
) {
    /**
     * A ttlMs near Long.MAX_VALUE overflows this sum and wraps negative, so isExpired then reports
     * true.
     */
    fun expiresAtEpochMs(): Long = lastVerifiedEpochMs + ttlMs

    /**
     * Expiry is inclusive: verified at 1_000 with ttl 500 counts as expired from 1_500 onward.
     */
    fun isExpired(nowEpochMs: Long): Boolean = nowEpochMs >= expiresAtEpochMs()

    /**
     * Whether this cached config is fresh and structurally sound enough to
     * use: not expired, non-blank node id and entry domain, positive TTL and
     * verification time, and nothing that looks like an inline secret.
     */
    fun isUsable(nowEpochMs: Long): Boolean =
        !isExpired(nowEpochMs) &&
            nodeId.isNotBlank() &&
            entryDomain.isNotBlank() &&
            ttlMs > 0 &&
            lastVerifiedEpochMs > 0 &&
            !looksSecretBearing()

    /**
     * Defense-in-depth guard: reports whether any stored value contains a
     * UUID-like token or a "/".
     */
    fun looksSecretBearing(): Boolean {
        // This regex is rebuilt on every call.
        val uuidLike = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        val candidates = listOf(nodeId, entryDomain, region)
        // Only these three fields are checked; configVersion and the timestamps are not.
        return candidates.any { it.contains(uuidLike) || it.contains("/") }
    }

    /**
     * 24 * 60 * 60 * 1000 = 86_400_000 ms.
     */
    companion object {
        /** One day by default. */
        const val DEFAULT_TTL_MS: Long = 24L * 60 * 60 * 1000
    }
}
