package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.Entitlement
import com.eldetra.app.jipjip.model.Plan
import kotlinx.serialization.Serializable

/**
 * The last backend-confirmed account and entitlement, kept so the next start can show the plan
 * before the refresh returns. Non-secret fields only.
 */
@Serializable
data class CachedEntitlement(
    val email: String,
    val accountStatus: String,
    val plan: Plan,
    /** Epoch seconds; null when no expiry is known. */
    val expiresAtEpochSeconds: Long?,
    val maxDevices: Int,
    val maxDownloadMbps: Int,
    val rateLimited: Boolean,
    /** Epoch millis this snapshot was written. */
    val savedAtEpochMs: Long,
) {
    /** A paid plan whose expiry has passed reads as EXPIRED. */
    private fun planAt(nowEpochMs: Long): Plan =
        if (plan == Plan.PREMIUM && expiresAtEpochSeconds != null && nowEpochMs / 1000 >= expiresAtEpochSeconds) {
            Plan.EXPIRED
        } else {
            plan
        }

    fun toAccountOrNull(nowEpochMs: Long): Account? =
        if (email.isBlank()) null else Account(email, email, planAt(nowEpochMs), accountStatus)

    fun toEntitlement(nowEpochMs: Long): Entitlement =
        Entitlement(planAt(nowEpochMs), expiresAtEpochSeconds, maxDevices, maxDownloadMbps, rateLimited)

    /** Same guard as [CachedNodeConfig.looksSecretBearing]: no UUID-like token in a stored text. */
    fun looksSecretBearing(): Boolean {
        val uuidLike = Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
        return listOf(email, accountStatus).any { it.contains(uuidLike) }
    }

    companion object {
        /** Null for a guest (not-loaded) account, which has nothing worth caching. */
        fun of(account: Account, entitlement: Entitlement, nowEpochMs: Long): CachedEntitlement? {
            if (!account.isLoaded) return null
            return CachedEntitlement(
                account.emailOrId, account.status, entitlement.plan, entitlement.expiresAtEpochSeconds,
                entitlement.maxDevices, entitlement.maxDownloadMbps, entitlement.rateLimited, nowEpochMs,
            )
        }
    }
}
