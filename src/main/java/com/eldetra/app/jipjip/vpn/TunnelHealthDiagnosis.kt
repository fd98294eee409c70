/*
 * Turns one check's probe result, network availability and session authority into a TunnelHealth,
 * testing those inputs in a fixed priority order.
 */
package com.eldetra.app.jipjip.vpn

/**
 * Classifies one e2e check at a time.
 */
object TunnelHealthDiagnosis {
    fun classify(
        probeSucceeded: Boolean,
        hasUsableNetwork: Boolean,
        authority: SessionAuthority,
    ): TunnelHealth = when {
        probeSucceeded -> TunnelHealth.HEALTHY
        !hasUsableNetwork -> TunnelHealth.NO_NETWORK
        authority == SessionAuthority.REJECTED ||
            authority == SessionAuthority.REPLACED -> TunnelHealth.REVOKED
        // Any other authority value falls through to UNDETERMINED.
        authority == SessionAuthority.AUTHORIZED -> TunnelHealth.BROKEN_RECOVERABLE
        else -> TunnelHealth.UNDETERMINED
    }
}
