/*
 * Holds a check interval and failure threshold; construction throws on a non-positive interval or
 * a threshold below one.
 */
package com.eldetra.app.jipjip.vpn

data class TunnelHealthPolicy(
    val intervalMs: Long = 90_000,
    val failuresBeforeAction: Int = 2,
) {
    init {
        require(intervalMs > 0) { "intervalMs must be positive" }
        require(failuresBeforeAction >= 1) { "failuresBeforeAction must be at least 1" }
    }
}
