package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.config.ConnectConfigProvider
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.config.VpnDisclosureStore
import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.NodeHealth
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.platform.AbiSupport
import com.eldetra.app.jipjip.vpn.JipJipTunnelState
import com.eldetra.app.jipjip.vpn.VpnEngine
import com.eldetra.app.jipjip.vpn.VpnError
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

// Wires the node catalogue and VPN engine to the UI and fails over across
// healthy nodes of the selected node's failoverGroup when an attempt fails.

class JipJipViewModel(
    private val engine: VpnEngine,
    private val configProvider: ConnectConfigProvider,
    private val deviceSupported: Boolean,
    private val disclosureStore: VpnDisclosureStore,
    private val clock: () -> Long = { System.currentTimeMillis() / 1000L },
) : ViewModel() {
    // The disclaimer counts as shown when consent was already stored, so a returning user does not
    // see it again.
    private val _state = MutableStateFlow(JipJipUiState(disclaimerShown = disclosureStore.isAccepted))

    // Holds the permission requester while the disclosure is on screen, so the connect can
    // continue after the user accepts.
    private var pendingConnect: (((Boolean) -> Unit) -> Unit)? = null
    // In-flight attempt state.
    private var attemptActive = false
    private var attemptConfig: RuntimeConnectConfig? = null
    private var attemptUsingFallback = false
    private var attemptStartedAt: Long? = null

    // Failover bookkeeping. The queue holds the selected node followed by the
    // healthy same-failoverGroup candidates; `attemptedNodeIds` records every node
    // actually tried. `failingOver` flags that a failover attempt is in progress.
    private var failoverQueue: List<VpnNode> = emptyList()
    private var failoverIndex = 0
    private var failingOver = false
    private val attemptedNodeIds: MutableList<String> = mutableListOf()
    // Whether the exit IP was already fetched for the current attempt.
    private var exitIpFetched = false
    // Why the last attempt failed; cleared at the start of each connect.
    private var lastFailureStage: FailureStage = FailureStage.UNKNOWN
    private var transitionReconnectAttempt = 0
    private var pendingTransitionReconnect = false

    // Moves a live tunnel to [node]: tears down the current tunnel, waits briefly,
    // then starts a fresh attempt on the new node.
    private fun switchLiveTunnelIfNeeded(node: VpnNode) {
        // Only a live tunnel on a different node is switched. A missing connected node, the same
        // node or an inactive status leaves everything untouched.
        val connectedNode = _state.value.connectedNode ?: return
        if (connectedNode.id == node.id) return
        if (!_state.value.status.isActive) return
        viewModelScope.launch {
            _state.value = _state.value.copy(
                status = ConnectionStatus.RECONNECTING,
                errorMessage = null,
                attemptedNodeIds = emptyList(),
                targetTransportLabel = null,
                exitIpVerified = false,
                exitIp = null,
            )
            // A failing disconnect must not stop the switch, so its error is dropped.
            runCatching { engine.disconnect() }
            // Gives the old tunnel 400 ms to go down before the new attempt starts.
            delay(400L)
            // Resets all failover bookkeeping the same way a manual connect does, so the new node
            // gets a clean history.
            failoverQueue = failoverCandidates(node)
            failoverIndex = 0
            failingOver = false
            attemptedNodeIds.clear()
            exitIpFetched = false
            attemptActive = false
            lastFailureStage = FailureStage.UNKNOWN
            transitionReconnectAttempt = 0
            pendingTransitionReconnect = false
            tryCurrentNode()
        }
    }

    fun navigate(screen: JipJipScreen) {
        _state.value = _state.value.copy(screen = screen)
    }

    // Re-derives the idle status, unless a tunnel still needs teardown or an
    // attempt is busy.
    private fun reDeriveIdleStatus() {
        // Overwriting the status here would hide a tunnel that still has to be torn down, or an
        // attempt in progress.
        if (_state.value.status.needsTeardown || _state.value.status.isBusy) return
        _state.value = _state.value.copy(status = idleStatus())
    }

    fun dismissError() {
        _state.value = _state.value.copy(errorMessage = null)
    }

    // Starts a connect to the selected node once consent and VPN permission are in place.
    fun connect(requestPermission: (((Boolean) -> Unit) -> Unit)) {
        val node = _state.value.selectedNode
        if (node == null) {
            setError("Please choose a node first.")
            return
        }
        if (!deviceSupported) {
            setError("This device's processor (${AbiSupport.getDeviceAbis()}) is not supported yet.")
            return
        }
        // Region pin is hard-honored: if the pinned region is unavailable, refuse
        // before requesting VPN permission.
        if (_state.value.pinnedRegionUnavailable) {
            setError("This region is currently unavailable. Use Auto Recommended.")
            return
        }
        if (!disclosureStore.isAccepted) {
            // No consent yet: show the disclosure and keep the connect request.
            pendingConnect = requestPermission
            _state.value = _state.value.copy(showDisclaimer = true)
            return
        }
        // Consent present: request VPN permission; a grant starts the attempt.
        requestPermission { granted ->
            if (!granted) {
                // Plain-English error and a recorded permission failure.
                setError(
                    "Android did not grant VPN permission, so the tunnel was not started. " +
                        "You can tap the orb to try again — Android will ask once more.",
                )
                // No config, transport or timing exists yet, so those fields are recorded as null.
                record(node, AttemptResult.FAILURE, FailureStage.VPN_PERMISSION, null, null, null)
                return@requestPermission
            }
            // A fresh manual connect starts a fresh failover history.
            failoverQueue = failoverCandidates(node)
            failoverIndex = 0
            failingOver = false
            attemptedNodeIds.clear()
            lastFailureStage = FailureStage.UNKNOWN
            transitionReconnectAttempt = 0
            // Clearing the shared error text is best effort; a failure there must not block the
            // connect.
            runCatching { JipJipTunnelState.lastErrorText.value = null }
            _state.value = _state.value.copy(
                errorMessage = null,
                attemptedNodeIds = emptyList(),
                targetTransportLabel = null,
                exitIpVerified = false,
                exitIp = null,
            )

            tryCurrentNode()
        }
    }

    // The selected node first, then healthy, enabled, non-maintenance nodes of the
    // same failoverGroup (same country unless Auto Recommended is active).
    private fun failoverCandidates(selected: VpnNode): List<VpnNode> {
        val autoSelected = _state.value.autoSelected
        val candidates = _state.value.nodes.filter { node ->
            node.id != selected.id &&
                node.failoverGroup == selected.failoverGroup &&
                node.enabled &&
                !node.maintenance &&
                node.health == NodeHealth.HEALTHY &&
                (autoSelected || node.country == selected.country)
        }.sortedBy { it.priority }
        // The selected node always comes first, even if it is unhealthy. The others follow by
        // ascending priority, so a lower number is tried sooner.
        return listOf(selected) + candidates
    }

    // Attempts the current node of the queue. If there is none, surface
    // "No node reachable".
    private fun tryCurrentNode() {
        // The node is looked up by selectedNodeId among the nodes that pass the planner filter at
        // the current clock. It is null when that node is filtered out.
        val node = activeNode() ?: run {
            failoverQueue = emptyList()
            attemptActive = false
            _state.value = _state.value.copy(status = ConnectionStatus.NODE_UNAVAILABLE)
            // An error already on screen is kept, because it is more specific than this generic
            // one.
            if (_state.value.errorMessage == null) {
                setError("No node is reachable right now. Please try again later.")
            }
            return
        }
        // A node retried during failover stays listed only once, in first-try order.
        if (!attemptedNodeIds.contains(node.id)) attemptedNodeIds.add(node.id)
        attemptActive = true
        failingOver = false
        // Each attempt starts without a config from a previous node.
        attemptConfig = null
        attemptUsingFallback = false
        _state.value = _state.value.copy(
            status = ConnectionStatus.CONNECTING,
            attemptedNodeIds = attemptedNodeIds.toList(),
        )
        viewModelScope.launch {
            attemptStartedAt = clock()
            // The specific config errors are caught before Exception, which would otherwise
            // swallow them and start a failover.
            try {
                val config: RuntimeConnectConfig = configProvider.connectConfig(node)
                    ?: throw VpnError.NoUsableConfig
                // Expiry is checked again after the fetch, using the same clock as the config,
                // which is seconds by default.
                if (config.isExpired(clock())) throw VpnError.ConfigExpired
                attemptConfig = config
                engine.connect(config)
            } catch (expired: ConnectConfigError.AuthRequired) {
                // A 401: the session expired. Return to a clean disconnected state
                // without failing over.
                attemptActive = false
                failingOver = false
                failoverQueue = emptyList()
                attemptConfig = null
                attemptUsingFallback = false
                handleSessionExpired("connect-401")
                // Set after the handler so the attempt ends as DISCONNECTED, whatever status the
                // handler left.
                _state.value = _state.value.copy(status = ConnectionStatus.DISCONNECTED)
            } catch (replaced: ConnectConfigError.DeviceReplaced) {
                // Another device took over this device identity. Return to a clean
                // disconnected state without failing over.
                attemptActive = false
                failingOver = false
                failoverQueue = emptyList()
                attemptConfig = null
                attemptUsingFallback = false
                handleDeviceReplaced()
                _state.value = _state.value.copy(status = ConnectionStatus.DISCONNECTED)
            } catch (error: Exception) {
                // Passes the failure stage, the error class name, the raw message and a
                // user-facing message.
                failCurrentAttempt(
                    node,
                    stageFor(error),
                    error.javaClass.simpleName,
                    error.message,
                    message(error),
                )
            }
        }
    }

    private fun idleStatus(): ConnectionStatus =
        when {
            // An unsupported device stays Unsupported regardless of node availability.
            !deviceSupported -> ConnectionStatus.UNSUPPORTED_DEVICE
            // Unsupported device is checked first, so it wins over an unavailable pinned region.
            _state.value.pinnedRegionUnavailable -> ConnectionStatus.PINNED_UNAVAILABLE
            else -> ConnectionStatus.DISCONNECTED
        }

    // Resolves the node for the current attempt.
    private fun activeNode(): VpnNode? =
        JipJipPlanner.filterNodes(
            state = _state.value,
            clockSeconds = clock(),
        ).firstOrNull { it.id == _state.value.selectedNodeId }

    private companion object {
        // Statuses in which node-health changes are watched.
        val HEALTH_WATCHED_STATES = setOf(
            ConnectionStatus.NODE_UNAVAILABLE,
            ConnectionStatus.ACTIVE_MAINTENANCE,
            ConnectionStatus.PINNED_UNAVAILABLE,
            ConnectionStatus.RECONNECTING,
            ConnectionStatus.DISCONNECTED,
        )
    }
}
