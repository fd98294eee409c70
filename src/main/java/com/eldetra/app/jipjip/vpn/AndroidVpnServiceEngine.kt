package com.eldetra.app.jipjip.vpn

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.model.ConnectionStatus
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [VpnEngine] backed by [JipJipVpnService]. `connect` returns once the
 * foreground service has been asked to start; the tunnel comes up
 * asynchronously and reports through [JipJipTunnelState].
 */
class AndroidVpnServiceEngine(context: Context) : VpnEngine {

    /**
     * The application context outlives any Activity, so keeping it here does not hold a screen in
     * memory.
     */
    private val appContext = context.applicationContext

    override suspend fun prepare() {
        // While isBusy reports true, the status is left alone, so preparing mid-connect or
        // mid-disconnect does not overwrite it with DISCONNECTED.
        if (JipJipTunnelState.status.value.isBusy) return
        JipJipTunnelState.status.value = ConnectionStatus.DISCONNECTED
    }

    override suspend fun connect(config: RuntimeConnectConfig) {
        if (!config.isUsable) {
            // FAILED is published before throwing, so observers see the failure instead of the
            // previous state.
            JipJipTunnelState.status.value = ConnectionStatus.FAILED
            throw VpnError.NoUsableConfig
        }
        if (config.isExpired(System.currentTimeMillis())) {
            JipJipTunnelState.status.value = ConnectionStatus.FAILED
            throw VpnError.ConfigExpired
        }
        // Set only after both checks pass, so a rejected config is never handed to the service. It
        // must be stored before the service is started, because the service reads it from here.
        JipJipConnectRequest.current = config

        // Each new connect request starts counting reconnects from zero.
        JipJipTunnelState.reconnectCount.value = 0
        JipJipTunnelState.status.value = ConnectionStatus.CONNECTING
        // On Android 8 and later the started service must call startForeground promptly.
        // ContextCompat falls back to startService on older versions.
        ContextCompat.startForegroundService(
            appContext,
            Intent(appContext, JipJipVpnService::class.java).setAction("com.eldetra.app.jipjip.CONNECT"),
        )
    }

    override suspend fun disconnect() {
        // DISCONNECTING is set before the service is asked to stop, so the UI reflects the request
        // at once.
        JipJipTunnelState.status.value = ConnectionStatus.DISCONNECTING
        JipJipVpnService.startDisconnect(appContext)
    }

    override fun status(): ConnectionStatus = JipJipTunnelState.status.value

    /**
     * Exposes the shared status read-only, so changes made by the service also reach this engine's
     * observers.
     */
    override fun observeStatus(): StateFlow<ConnectionStatus> = JipJipTunnelState.status.asStateFlow()
}
