package com.eldetra.app.jipjip.vpn

/** Provides the tunnel core of this build: the sing-box core. */
object RealCoreProvider {
    fun create(): TunnelCore = SingBoxTunnelCore()
}
