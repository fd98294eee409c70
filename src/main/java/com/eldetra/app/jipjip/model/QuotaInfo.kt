package com.eldetra.app.jipjip.model

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Quota status snapshot. All sizes are bytes.
 *
 * `limitBytes` / `remainingBytes` are null and `unlimited` is true when the
 * plan has no cap. Otherwise usage is measured against the cap.
 *
 * Thresholds: nearing the limit at 80%, almost out at 95%.
 */
data class QuotaInfo(
    val usedBytes: Long,
    val uploadBytes: Long,
    val downloadBytes: Long,
    val limitBytes: Long?,
    val remainingBytes: Long?,
    val unlimited: Boolean,
    val exhausted: Boolean,
    val resetAtEpoch: Long,
    val periodEnd: String,
) {
    /** Fraction of the cap consumed, or 0 when there is no usable cap. */
    val usageFraction: Float
        get() = when {
            // A null or non-positive cap gives 0, so the division never sees zero. Overuse is
            // clamped, e.g. 25e9 used of 20e9 gives 1.0.
            limitBytes == null || limitBytes <= 0L -> 0f
            else -> (usedBytes.toDouble() / limitBytes).coerceIn(0.0, 1.0).toFloat()
        }

    /**
     * Both flags stay false once unlimited or exhausted. almostOut implies nearingLimit because
     * 0.95 is above 0.80.
     */
    val nearingLimit: Boolean get() = !unlimited && !exhausted && usageFraction >= NEAR_80
    val almostOut: Boolean get() = !unlimited && !exhausted && usageFraction >= NEAR_95

    /** Plan limit expressed in GB (1 GB = 1e9 bytes). */
    val limitGb: String?
        get() = limitBytes?.let { formatGb(it) }

    val usedGb: String get() = formatGb(usedBytes)

    val remainingGb: String?
        get() = remainingBytes?.let { formatGb(it) }

    /** Human "when it resets" date, e.g. "June 22, 2026". */
    fun resetDate(): String = formatResetDate(resetAtEpoch)

    companion object {
        private const val NEAR_80 = 0.80f
        private const val NEAR_95 = 0.95f
        private const val BYTES_PER_GB = 1_000_000_000.0

        /** Renders a byte count as cap-consistent GB text (e.g. 20 GB, not 18.6 GiB). */
        fun formatGb(bytes: Long): String {
            val gb = bytes / BYTES_PER_GB
            // Whole values drop the decimal: 20e9 bytes prints "20 GB", 18_640_000_000 prints
            // "18.6 GB".
            return if (gb == Math.floor(gb) && !gb.isInfinite()) {
                "${gb.toLong()} GB"
            } else {
                "${String.format(Locale.US, "%.1f", gb)} GB"
            }
        }

        fun formatResetDate(epochSeconds: Long): String {
            // A non-positive epoch means no reset time and yields an empty string. Seconds are
            // scaled to milliseconds, in the device time zone.
            if (epochSeconds <= 0L) return ""
            val formatter = SimpleDateFormat("MMMM d, yyyy", Locale.US)
            return formatter.format(Date(epochSeconds * 1000L))
        }
    }
}
