package com.eldetra.app.jipjip.auth

import com.eldetra.app.jipjip.model.QuotaInfo

/** Subscription tier + device slot summary for the signed-in account. */
data class JipJipEntitlementInfo(
    val tier: String,
    val active: Boolean,
    /** Unix seconds, or null. */
    val expiresAtEpochSeconds: Long?,
    val maxDevices: Int,
    val maxDownloadMbps: Int = 0,
    val rateLimited: Boolean = true,
    val quota: QuotaInfo? = null,
)
