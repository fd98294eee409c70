package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.model.QuotaInfo

/**
 * User-facing product copy.
 */
object JipJipCopy {
    const val REGION_UNAVAILABLE = "This region is currently unavailable. Use Auto Recommended."
    const val BACKUP_ENTRY_NOTICE = "Connected using the backup route."
    const val AUTO_SUBTITLE = "Best for your network"
    const val PRIMARY_SUBTITLE = "Recommended for Myanmar"
    const val AUTO_TITLE = "Auto Recommended"
    const val QUOTA_NO_CAP = "No plan data cap"
    const val QUOTA_NEARING = "You've used most of this cycle's data."
    const val QUOTA_ALMOST_OUT = "Almost out of data for this cycle."
    const val QUOTA_TITLE = "Data this cycle"
    const val QUOTA_USED = "Used"
    const val QUOTA_REMAINING = "Remaining"
    const val QUOTA_RESETS = "Resets"

    /**
     * Message for a fully used data cycle, naming the reset date when one is given.
     */
    fun quotaExhausted(resetDate: String) = if (resetDate.isNotBlank())
        "This cycle's data is used up. It resets on $resetDate."
    else
        "This cycle's data is used up. It resets at the start of the next cycle."

    /** The advisory to show a subscriber for their cycle, or null when quota is fine. */
    fun quotaNotice(quota: QuotaInfo): String? = when {
        // The most severe state is checked first, so a quota that sets several flags gets only the
        // strongest message.
        quota.exhausted -> quotaExhausted(quota.resetDate())
        quota.almostOut -> QUOTA_ALMOST_OUT
        quota.nearingLimit -> QUOTA_NEARING
        else -> null
    }

    /**
     * The device-limit advisory, or null when the limit is missing or below one.
     */
    fun deviceLimitNote(limit: Int?): String? = when {
        // Zero, negative or missing limits show no note instead of a count that makes no sense.
        limit == null || limit < 1 -> null
        limit == 1 ->
            "Only one device can be signed in to an account at a time. " +
                "Signing in on another device signs this one out."
        else ->
            "Up to $limit devices can be signed in to an account at a time. " +
                "Signing in on one more signs out whichever signed in first."
    }

}
