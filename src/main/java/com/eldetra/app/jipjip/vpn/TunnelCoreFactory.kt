package com.eldetra.app.jipjip.vpn

/** Creates the tunnel core through [RealCoreProvider]. */
object TunnelCoreFactory {
    /**
     * Nothing is cached here; every call goes through RealCoreProvider.create().
     */
    fun create(): TunnelCore = RealCoreProvider.create()
}
