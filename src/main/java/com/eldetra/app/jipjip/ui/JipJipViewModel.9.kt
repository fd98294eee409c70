package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.net.ExitIpProvider
import com.eldetra.app.jipjip.vpn.ReconnectTrigger
import com.eldetra.app.jipjip.vpn.TunnelHealthPolicy
import com.eldetra.app.jipjip.vpn.VpnEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class JipJipViewModel(
    private val engine: VpnEngine,
    private val exitIpProvider: ExitIpProvider,
    // Health watching only runs when an auth gateway is present.
    private val authGateway: JipJipAuthGateway?,
    // Supplies the interval between tunnel health checks.
    private val tunnelHealthPolicy: TunnelHealthPolicy,
) : ViewModel() {

    private val _state = MutableStateFlow(JipJipUiState())

    private var attemptActive = false
    private var attemptUsingFallback = false
    private var attemptConfig: RuntimeConnectConfig? = null
    private var exitIpFetched = false

    // Consecutive failed health probes; reset when the health watch stops.
    private var consecutiveProbeFailures = 0
    private var failingOver = false
    private var pendingTransitionReconnect = false
    private var transitionReconnectAttempt = 0

    // ── Auto-failover queue ──────────────────────────────────────────────────
    // Nodes to try in turn after a failed attempt, and the position in that list.
    private var failoverQueue: List<VpnNode> = emptyList()
    private var failoverIndex = 0
    private var healthJob: Job? = null

    /**
     * Transport is connected. Internet is not claimed until the exit-IP check
     * confirms traffic through the tunnel; a null exit IP is treated as
     * "unknown", never as success.
     */
    internal fun onConnected() {
        if (exitIpFetched) return // duplicate engine event: keep the first result
        exitIpFetched = true
        // Captured before launching, so this attempt is recorded against the node it started on
        // even if the state changes during the lookups.
        val probedNode = activeNode() ?: _state.value.connectedNode ?: _state.value.selectedNode
        viewModelScope.launch {
            // Transport is connected; internet is verified before showing Connected.
            _state.value = _state.value.copy(status = ConnectionStatus.VERIFYING, busy = true)
            // Retry the exit-IP lookup a few times before declaring traffic dead;
            // a transient lookup failure must not read as a dead tunnel.
            var exitIp: String? = null
            // At most three lookups, with 2.5 s waits before the second and third, so about 5 s
            // plus lookup time. Once an IP arrives, the remaining iterations do nothing.
            repeat(3) {
                if (exitIp.isNullOrBlank()) {
                    if (it > 0) kotlinx.coroutines.delay(2500)
                    exitIp = exitIpProvider.currentExitIp()
                }
            }
            if (!exitIp.isNullOrBlank()) {
                // Clearing this makes any later failure path for the same attempt return at its
                // attemptActive check.
                attemptActive = false
                transitionReconnectAttempt = 0
                pendingTransitionReconnect = false
                // Exit IP visible means traffic flows through the tunnel: Connected.
                _state.value = _state.value.copy(
                    status = ConnectionStatus.CONNECTED,
                    exitIp = exitIp,
                    busy = false,
                    error = null,
                    failoverNotice = null,
                    connectedViaFallback = attemptUsingFallback,
                    connectedNode = probedNode,
                )
                record(
                    probedNode,
                    AttemptResult.SUCCESS,
                    FailureStage.NONE,
                    exitIp = exitIp,
                    exceptionClass = null,
                    rawMessage = null,
                )
                rememberLastGood(probedNode)
                failoverQueue = emptyList()
                failingOver = false
            } else {
                // No exit IP after retries: probe without DNS to tell a DNS
                // failure from a routing failure.
                if (!attemptActive) return@launch
                // Cleared before the suspending probe, so this failure is handled only once.
                attemptActive = false
                val noDnsIp = exitIpProvider.probeExitIpNoDns()
                // If the probe that skips DNS still gets an exit IP, routing works and name
                // resolution is at fault.
                val stage = if (noDnsIp.isNullOrBlank()) FailureStage.ROUTING else FailureStage.DNS
                record(
                    probedNode,
                    AttemptResult.FAILURE,
                    stage,
                    exitIp = noDnsIp,
                    exceptionClass = null,
                    rawMessage = "connected_no_internet",
                )
                // Retry on the fallback entry first, if there is one; otherwise
                // advance the failover queue.
                val selectedSnapshot = attemptConfig?.toFallbackEntryConfig()
                // Retrying on the fallback entry takes priority over both the failover queue and a
                // pending transition reconnect.
                if (probedNode != null && selectedSnapshot != null) {
                    retryOnFallbackEntry(probedNode, selectedSnapshot)
                    return@launch
                }
                // Advance only if another node remains. With size 3, index 1 moves on to 2, but
                // index 2 falls through.
                if (failoverQueue.isNotEmpty() && failoverIndex + 1 < failoverQueue.size) {
                    // Tear the dead attempt down before the next node attaches.
                    failingOver = true
                    exitIpFetched = false // allow the next attempt to be verified
                    _state.value = _state.value.copy(
                        status = ConnectionStatus.RECONNECTING,
                        busy = false,
                    )
                    // A failing disconnect must not stop failover from moving on.
                    runCatching { engine.disconnect() }
                    kotlinx.coroutines.delay(400)
                    advanceFailover(lastError = null)
                } else if (pendingTransitionReconnect) {
                    // Cleared first so the transition reconnect fires only once.
                    pendingTransitionReconnect = false
                    autoReconnect(ReconnectTrigger.NETWORK_TRANSITION)
                } else {
                    val message = if (stage == FailureStage.DNS)
                        "Connected, but DNS isn't resolving on this network."
                    else
                        "Connected, but traffic isn't routing on this network."
                    _state.value = _state.value.copy(
                        status = ConnectionStatus.CONNECTED_NO_INTERNET,
                        exitIp = noDnsIp,
                        busy = false,
                    )
                    setError(message)
                    // Nothing further fails over from this attempt.
                    failoverQueue = emptyList()
                }
            }
        }
    }

    // ── Health check ─────────────────────────────────────────────────────────

    /** Starts the periodic tunnel health check, if not already running and an auth gateway is present. */
    internal fun startHealthWatch() {
        // Only one watch loop may run at a time.
        if (healthJob?.isActive == true) return
        authGateway ?: return
        healthJob = viewModelScope.launch {
            while (true) {
                // The wait comes first, so the first check runs one interval after start.
                delay(tunnelHealthPolicy.intervalMs)
                val status = _state.value.status
                // The loop ends by itself when the status leaves the watched set. The job is then
                // inactive, so a later start launches a new loop.
                if (status !in HEALTH_WATCHED_STATES) return@launch
                if (status == ConnectionStatus.CONNECTED) runHealthCheck() else runRecoveryCheck()
            }
        }
    }

    /** Stops the periodic tunnel health check. */
    internal fun stopHealthWatch() {
        healthJob?.cancel()
        healthJob = null
        // The next watch starts counting failures from zero.
        consecutiveProbeFailures = 0
    }

}
