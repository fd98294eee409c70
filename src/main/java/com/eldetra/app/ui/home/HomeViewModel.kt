/*
 * Drives the home screen by publishing one HomeUiState flow: load fills in entitlement and nodes,
 * and connect and disconnect run the VPN flow through the repository and launcher. Each action
 * updates the state at once, and a viewModelScope coroutine then writes the outcome, turning
 * failures into an error message or FAILED status. connectJob ties a running connect to
 * disconnect, which cancels it before stopping the tunnel.
 */
package com.eldetra.app.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.data.HomeRepository
import com.eldetra.app.data.VpnRepository
import com.eldetra.app.data.api.NodeDto
import com.eldetra.app.vpn.TunnelConfig
import com.eldetra.app.vpn.VpnLauncher
import com.eldetra.app.vpn.VpnStatus
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(
    private val home: HomeRepository,
    private val vpn: VpnRepository,
    private val launcher: VpnLauncher,
) : ViewModel() {

    private val _state = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = _state.asStateFlow()
    private var connectJob: Job? = null

    /** Load entitlement + node catalog together; surface any failure as an error state. */
    fun load() {
        // Copying keeps any previously loaded entitlement and nodes visible during a reload while
        // clearing an old error.
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching {
                // The two calls run one after the other; if either throws, neither result is kept
                // and only the error message reaches the state.
                val entitlement = home.loadEntitlement()
                val nodes = home.loadNodes()
                entitlement to nodes
            }.onSuccess { (entitlement, nodes) ->
                _state.value = _state.value.copy(
                    loading = false,
                    entitlement = entitlement,
                    nodes = nodes,
                )
            }.onFailure { error ->
                _state.value = _state.value.copy(loading = false, error = error.message ?: "Could not load")
            }
        }
    }

    /** Request a connect token for [node] and hand it to the VPN launcher to start the tunnel. */
    fun connect(node: NodeDto) {
        _state.value = _state.value.copy(connection = VpnStatus.CONNECTING, connectedNodeName = node.name)
        connectJob = viewModelScope.launch {
            runCatching {
                val token = vpn.connectToken(node.id)
                // Exceptions from the launcher, such as AndroidVpnLauncher's IllegalStateException
                // when VPN consent is missing, land in onFailure and mark the attempt FAILED.
                launcher.connect(
                    TunnelConfig(
                        host = token.node.host,
                        port = token.node.port,
                        token = token.connect_token,
                        nodeName = node.name,
                    )
                )
            }.onSuccess {
                _state.value = _state.value.copy(connection = VpnStatus.CONNECTED)
            }.onFailure {
                // A connect cancelled by disconnect leaves the state that disconnect set.
                if (it is CancellationException) throw it
                _state.value = _state.value.copy(connection = VpnStatus.FAILED, connectedNodeName = null)
            }
        }
    }

    fun disconnect() {
        // Cancelling first means a connect still waiting for its token never reaches
        // launcher.connect after the tunnel has been stopped.
        connectJob?.cancel()
        launcher.disconnect()
        _state.value = _state.value.copy(connection = VpnStatus.DISCONNECTED, connectedNodeName = null)
    }
}
