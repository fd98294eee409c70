package com.eldetra.app.jipjip.vpn

import com.eldetra.app.jipjip.model.DiagnosticCategory

/**
 * Bounded automatic reconnects: how many attempts, the backoff between them, and how long a
 * changed network is left to settle before re-dialling.
 */
data class ReconnectPolicy(
    val maxAttempts: Int = 3,
    val baseDelayMs: Long = 1_000,
    val maxDelayMs: Long = 8_000,
    val networkSettleMs: Long = 1_500,
) {
    /** Attempt numbers start at 1; a network that blocks secure connections is not retried. */
    fun shouldRetry(attempt: Int, diagnostic: DiagnosticCategory?): Boolean =
        attempt in 1..maxAttempts && diagnostic != DiagnosticCategory.CARRIER_TLS_BLOCKED

    /** Doubles from [baseDelayMs] with each attempt, capped at [maxDelayMs]. */
    fun delayForAttempt(attempt: Int): Long =
        (baseDelayMs shl (attempt - 1).coerceIn(0, 20)).coerceAtMost(maxDelayMs)
}
