package com.eldetra.app.jipjip.vpn

/**
 * Sealed, so a when over VpnError must handle every subtype listed here.
 */
sealed class VpnError(message: String) : Exception(message) {
    /** VPN permission not yet granted. */
    object NotPrepared : VpnError("VPN permission not granted")

    /**
     * The detail doubles as the exception message.
     */
    data class Failed(val detail: String) : VpnError(detail)

    object NoUsableConfig : VpnError("No usable runtime config for this node")
    object ConfigExpired : VpnError("Connect config has expired")

    /** The tunnel core is not available in this build. */
    data class CoreUnavailable(val detail: String) :
        VpnError("Tunnel core not available: $detail")
}
