package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.config.CachedNodeConfigStore
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.config.ConnectConfigProvider
import com.eldetra.app.jipjip.config.SelectedNodeStore
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.platform.VpnStateProbe
import com.eldetra.app.jipjip.vpn.JipJipTunnelState
import com.eldetra.app.jipjip.vpn.ReconnectPolicy
import com.eldetra.app.jipjip.vpn.VpnEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class JipJipViewModel(
    internal val engine: VpnEngine,
    private val configProvider: ConnectConfigProvider,
    private val selectedNodeStore: SelectedNodeStore,
    private val cachedNodeStore: CachedNodeConfigStore,
    private val backendMode: Boolean,
    private val vpnProbe: VpnStateProbe? = null,
    private val reconnectPolicy: ReconnectPolicy = ReconnectPolicy(),
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    internal val _state = MutableStateFlow(
        JipJipUiState(
            onboardingAccepted = selectedNodeStore.onboardingAccepted,
            loggedIn = !backendMode || configProvider.isLoggedIn(),
        )
    )
    internal var exitIpFetched = false
    private var transitionInProgress = false
    internal var attemptActive = false
    internal var failoverQueue: List<VpnNode> = emptyList()
    // Set when a reconnect is started by a network transition rather than by a user tap.
    private var pendingTransitionReconnect = false

    init {
        observeEngine()
        observeReconnects()
        observeHealthWatchLifecycle()
        loadNodes()
    }

    private fun observeEngine() {
        viewModelScope.launch {
            engine.observeStatus().collect { status ->
                val prev = _state.value.status
                // prev is captured before this write so the teardown check below compares the old
                // status with the new one.
                _state.value = _state.value.copy(status = status)
                // Once a tunnel was established, a later teardown records a
                // connection failure.
                if (attemptActive && prev.isActive() && !status.isActive()) {
                    attemptActive = false
                    val wasPeerLoss = status == ConnectionStatus.DISCONNECTING_NETWORK
                    // The flag is consumed by the first peer-loss teardown after it is set. It
                    // records CONNECTION_LOST whatever the engine reported and submits no drop
                    // recovery.
                    if (pendingTransitionReconnect && wasPeerLoss) {
                        // Our own transition-triggered teardown, not a node failure.
                        pendingTransitionReconnect = false
                        engine.recordConnectionFailure(FailureReason.CONNECTION_LOST)
                    } else if (isTerminalSessionReason(engine.lastFailure)) {
                        // A non-recoverable session end: no auto-reconnect, show login-needed.
                        autoReconnect.cancel()
                        recoveryPolicy.reset()
                        engine.recordConnectionFailure(
                            engine.lastFailure.ifEmpty { FailureReason.CONNECTION_LOST }
                        )
                        handleSessionExpired(engine.lastFailure.ifEmpty { FailureReason.CONNECTION_LOST })
                    } else {
                        // Read once so the recorded reason and the no-network check below use the
                        // same value.
                        val lastFailure = engine.lastFailure
                        engine.recordConnectionFailure(
                            if (wasPeerLoss) FailureReason.CONNECTION_LOST
                            else lastFailure.ifEmpty { FailureReason.CONNECTION_LOST }
                        )
                        // Only a drop from a health-watched state is submitted for recovery.
                        if (prev in HEALTH_WATCHED_STATES && !status.needsTeardown) {
                            // A drop counts as a hard physical loss on a peer loss or when the
                            // last failure reports no network.
                            submitWatchedDropRecovery(
                                detectedAt = clock(),
                                hardPhysicalLoss = wasPeerLoss || reportsNoNetwork(lastFailure),
                            )
                        }
                    }
                }
                // A peer drop on an established tunnel reconnects through the
                // normal connect path.
                if (status == ConnectionStatus.DISCONNECTING_NETWORK && reconnectPolicy.canReconnect(_state.value)) {
                    // Set before onConnected so the peer-loss teardown this reconnect causes is
                    // treated as self-caused at the pendingTransitionReconnect check, not as a
                    // node failure.
                    pendingTransitionReconnect = true
                    onConnected()
                }
                // Cleared so the next connection fetches its exit IP again.
                if (status == ConnectionStatus.DISCONNECTED) exitIpFetched = false
            }
        }
    }

    // Mirrors the tunnel's reconnect count into the UI state.
    private fun observeReconnects() {
        viewModelScope.launch {
            JipJipTunnelState.reconnectCount.collect { count ->
                _state.value = _state.value.copy(reconnectCount = count)
            }
        }
    }

    // Starts or stops the health watch as the UI state changes.
    private fun observeHealthWatchLifecycle() {
        viewModelScope.launch {
            _state.collect { s ->
                if (s.requiresHealthWatch) startHealthWatch() else stopHealthWatch()
            }
        }
    }

    private fun loadNodes() {
        viewModelScope.launch {
            // Tunnel-owned states keep their status while nodes load.
            if (!_state.value.status.needsTeardown) {
                _state.value = _state.value.copy(status = ConnectionStatus.LOADING_NODES)
            }
            try {
                val nodes = configProvider.nodes()
                _state.value = _state.value.copy(
                    nodes = nodes,
                    isLoading = true,
                    canRetry = true,
                    bootstrapFailure = null,
                )
                applySelection()
            } catch (e: Exception) {
                // On failure the node list is emptied but retry stays available.
                _state.value = _state.value.copy(nodes = emptyList(), canRetry = true)
                // A replaced device shows the device-replaced screen instead of a network error.
                if (e is ConnectConfigError.DeviceReplaced) {
                    handleDeviceReplaced()
                } else if (e is ConnectConfigError.AuthRequired) {
                    // A 401 on the nodes fetch ends the session.
                    handleSessionExpired("nodes-401")
                } else if (backendMode && _state.value.loggedIn) {
                    // The node-list fetch failed with a real session: report which stage failed.
                    classifyBootstrapFailure(stageFor(e))
                }
            }
            // Return to idle only when no tunnel or busy state owns the status now.
            if (!_state.value.status.needsTeardown && !_state.value.status.isBusy()) {
                _state.value = _state.value.copy(status = idleStatus())
            }
        }
    }

    private fun applySelection() {
        val nodes = _state.value.nodes
        val selectedId = selectedNodeStore.selectedNodeId
        // "auto" is the stored value for automatic selection, not a node id.
        if (selectedId != null && selectedId != "auto") {
            nodes.firstOrNull { it.id == selectedId }?.let {
                _state.value = _state.value.copy(selectedNode = it, autoEnabled = false)
                return
            }
            // A saved node that is no longer listed is cleared; fall back to cached config or the recommended node.
            selectedNodeStore.clear()
        }
        // A cache read that throws counts as no cache. The entry must be usable at the current
        // clock time, and its node must still be listed and selectable.
        val cached = runCatching { cachedNodeStore.get() }.getOrNull()?.takeIf { it.isUsable(clock()) }
        val fromCache = cached?.let { entry -> nodes.firstOrNull { it.id == entry.nodeId && it.isSelectable } }
        // A usable cached node is preferred over the recommended node.
        val chosen = fromCache ?: _state.value.recommendedNode
        _state.value = _state.value.copy(selectedNode = chosen, autoEnabled = true)
    }

    private fun idleStatus(): ConnectionStatus {
        val engineStatus = engine.status()
        if (engineStatus.isActive()) return engineStatus
        // A system VPN is up but this engine's tunnel is not active.
        if (vpnProbe != null && vpnProbe.isSystemVpnActive()) return ConnectionStatus.STALE_SYSTEM_VPN
        return if (_state.value.selectedNode != null) ConnectionStatus.READY else ConnectionStatus.DISCONNECTED
    }

    // Recomputes the idle status on return, but never overrides an active tunnel,
    // a disconnect in progress or a revoked session.
    fun onAppResume() {
        // A revoked status is kept until it is handled elsewhere.
        if (_state.value.status == ConnectionStatus.REVOKED) return
        if (!_state.value.status.isActive() && _state.value.status != ConnectionStatus.DISCONNECTING) {
            _state.value = _state.value.copy(status = idleStatus())
        }
    }

    // A network change while connected: wait for the network to settle, then
    // reconnect, or report that no network is available.
    fun onNetworkTransition() {
        val status = _state.value.status
        if (status != ConnectionStatus.CONNECTED && status != ConnectionStatus.CONNECTED_NO_INTERNET) return
        // Only one transition runs at a time. Repeated network callbacks during the settle delay
        // are ignored.
        if (transitionInProgress) return
        transitionInProgress = true
        // RECONNECTING is shown at once, before the settle delay.
        _state.value = _state.value.copy(status = ConnectionStatus.RECONNECTING)
        viewModelScope.launch {
            try {
                delay(reconnectPolicy.networkSettleMs)
                if (noUsableNetwork()) {
                    // The status stays in a connected state, so a later network transition passes
                    // the guard above and can reconnect.
                    _state.value = _state.value.copy(
                        status = ConnectionStatus.CONNECTED_NO_INTERNET,
                        exitIp = null,
                    )
                    setError("No network right now \u2014 JipJip reconnects when Wi-Fi or mobile data is back.")
                    return@launch
                }
                // Reset before reconnecting: the exit IP is fetched anew, the failover queue
                // starts empty, and the next drop counts as a failure of this attempt.
                exitIpFetched = false
                failoverQueue = emptyList()
                attemptActive = true
                pendingTransitionReconnect = true
                onConnected()
            } finally {
                // Runs on every path, including the early return and scope cancellation during the
                // delay.
                transitionInProgress = false
            }
        }
    }
}
