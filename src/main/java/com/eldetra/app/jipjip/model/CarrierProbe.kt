/*
 * Abstracts a suspending HTTPS reachability check whose nullable result gives callers a third,
 * null outcome.
 */
package com.eldetra.app.jipjip.model

interface CarrierProbe {
    suspend fun controlHttpsReachable(): Boolean?
}
