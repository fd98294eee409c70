/*
 * Process-wide mutable flows that any code may write; AndroidVpnServiceEngine resets
 * reconnectCount and moves status through connect and disconnect.
 */
package com.eldetra.app.jipjip.vpn

import com.eldetra.app.jipjip.model.ConnectionStatus
import kotlinx.coroutines.flow.MutableStateFlow

/** Live tunnel observables for the UI. */
object JipJipTunnelState {
    val status = MutableStateFlow(ConnectionStatus.DISCONNECTED)
    val reconnectCount = MutableStateFlow(0)
    val lastErrorText = MutableStateFlow<String?>(null)
}
