package com.eldetra.app.jipjip.platform

/** Whether a VPN transport network is currently active on the system. */
interface VpnStateProbe {
    /**
     * Not nullable: a failed check looks the same as no VPN.
     */
    fun isSystemVpnActive(): Boolean
}
