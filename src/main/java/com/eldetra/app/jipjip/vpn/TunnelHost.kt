package com.eldetra.app.jipjip.vpn

import android.content.Context

/**
 * The small host seam a [TunnelCore] drives while it owns the tun. Implemented by the VPN service.
 */
interface TunnelHost {
    /** Exclude a core-owned socket fd from the tun so it stays on the underlay. */
    fun protectSocket(fd: Int): Boolean

    /** Establish the virtual tun from [spec] and return its fd for the core. */
    fun establishTun(spec: TunSpec): Int

    /** Shared context for the core. */
    fun systemContext(): Context

    /** The core has stopped on this service's tun. */
    fun onCoreStopped(reason: String)
}
