package com.eldetra.app.jipjip.vpn

import com.eldetra.app.jipjip.config.RuntimeConnectConfig

/** The in-memory config to use when the system starts the VpnService. */
object JipJipConnectRequest {
    /**
     * Volatile, so the value written by connect is visible on whichever thread the service reads
     * it.
     */
    @Volatile
    var current: RuntimeConnectConfig? = null
}
