/*
 * Holds an entitlement record, where activeUntilEpochSeconds may be null and quota defaults to
 * null when omitted.
 */
package com.eldetra.app.jipjip.net

import com.eldetra.app.jipjip.model.QuotaInfo

data class BackendEntitlement(
    val tier: String,
    val status: String,
    val active: Boolean,
    val activeUntilEpochSeconds: Long?,
    val maxDevices: Int,
    val maxDownloadMbps: Int,
    val rateLimited: Boolean,
    val quota: QuotaInfo? = null,
)
