package com.eldetra.app.jipjip.model

/**
 * Subscription entitlement: plan, expiry, device and download limits, and quota,
 * held for display and eligibility checks.
 */
data class Entitlement(
    val plan: Plan,
    /** Epoch seconds; null when no expiry is known. */
    val expiresAtEpochSeconds: Long?,
    val maxDevices: Int,
    /** Per-plan download cap in Mbps. 0 = no specific cap. */
    val maxDownloadMbps: Int = 0,
    /** True when a download cap is enforced. */
    val rateLimited: Boolean = true,
    val quota: QuotaInfo? = null
) {
    /** Derived: a plan is long-term when its expiry is at or beyond [LONG_TERM_EPOCH_THRESHOLD]. */
    val isLongTerm: Boolean get() = expiresAtEpochSeconds != null && expiresAtEpochSeconds >= LONG_TERM_EPOCH_THRESHOLD

    /** Short badge label shown on the subscription card (e.g. "Up to 12 Mbps", "No plan speed limit"). */
    val speedNote: String
        get() = when {
            // rateLimited is checked first, so any maxDownloadMbps is ignored when it is false.
            !rateLimited -> "No plan speed limit"
            // A cap of 0 or below falls through to the generic label, e.g. 12 → "Up to 12 Mbps".
            maxDownloadMbps > 0 -> "Up to $maxDownloadMbps Mbps"
            else -> "Speed-limited plan"
        }

    /** Longer display string for the speed row. */
    val speedDisplay: String
        get() = when {
            !rateLimited -> "No plan limit — real speed depends on your network."
            // As in speedNote, a zero cap on a rate-limited plan falls back to the fixed text
            // below.
            maxDownloadMbps > 0 -> "Up to $maxDownloadMbps Mbps"
            else -> "Up to about 2 Mbps"
        }

    companion object {
        /** Epoch seconds for 2099-01-01 UTC. */
        private const val LONG_TERM_EPOCH_THRESHOLD = 4_070_908_800L

        /**
         * With no expiry this is never long-term. Being rate-limited with cap 0, it shows
         * "Speed-limited plan" and "Up to about 2 Mbps".
         */
        val FREE_DEFAULT = Entitlement(
            plan = Plan.FREE,
            expiresAtEpochSeconds = null,
            maxDevices = 1,
            maxDownloadMbps = 0,
            rateLimited = true
        )
    }
}
