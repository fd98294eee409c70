package com.eldetra.app.jipjip.vpn

import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.model.ConnectionStatus
import kotlinx.coroutines.flow.StateFlow

interface VpnEngine {
    /** Synchronous; returns the currently held status. */
    fun status(): ConnectionStatus
    /**
     * StateFlow hands new collectors the current status immediately.
     */
    fun observeStatus(): StateFlow<ConnectionStatus>

    /** Must run before the first tunnel session on a device. */
    suspend fun prepare()

    @Throws(VpnError.ConfigExpired::class, VpnError.Failed::class, VpnError.NoUsableConfig::class)
    suspend fun connect(config: RuntimeConnectConfig)
    suspend fun disconnect()
}
