package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.config.CachedNodeConfig
import com.eldetra.app.jipjip.config.CachedNodeConfigStore
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.diagnostics.ConnectionReporter
import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.CarrierProbe
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.DiagnosticClassifier
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.platform.NetworkTypeProvider
import com.eldetra.app.jipjip.platform.NetworkUsabilityProvider
import com.eldetra.app.jipjip.vpn.VpnEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * App-scoped connect/connection state machine. Drives the engine
 * and reflects real engine results into the UI.
 */
class JipJipViewModel(
    private val sources: () -> List<NodeMetadataSource>,
    /** Node-metadata refresh attempt. */
    private val metadataRefresh: suspend () -> Unit = {},
    private val engine: VpnEngine,
    private val reporter: ConnectionReporter,
    private val preferences: ConnectPreferences,
    /** Platform cleanup, run on disconnect. */
    private val cleanupAction: () -> Unit,
    /** Carrier-HTTPS probe for bootstrap categories.
     *  Null = probe unavailable. */
    private val carrierProbe: CarrierProbe? = null,
    private val healthSink: VpnHealthSink? = null,
    private val exitIpProbe: ExitIpProbe? = null,
    /** Last-known-good node/config/endpoint cache. */
    private val cachedNodeStore: CachedNodeConfigStore = CachedNodeConfigStore(),
    private val cellularEvidenceProvider: CellularEvidenceProvider? = null,
    private val networkTypeProvider: NetworkTypeProvider? = null,
    private val networkUsability: NetworkUsabilityProvider? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private val _state = MutableStateFlow(JipJipUiState())

    private var attemptActive = false
    private var attemptConfig: RuntimeConnectConfig? = null
    private var attemptStartedAt: Long? = null
    private var attemptUsingFallback = false
    private var exitIpFetched = false
    private var failingOver = false
    private var failoverIndex = 0
    private var failoverQueue: List<VpnNode> = emptyList()
    private var lastFailureStage: FailureStage? = null

    internal fun failCurrentAttempt(
        node: VpnNode?,
        stage: FailureStage,
        excClass: String?,
        rawMsg: String?,
        uiMessage: String?,
    ) {
        // Only the first failure of an active attempt is handled. Later reports for the same
        // attempt, or reports arriving while a fallback is being set up, return here.
        if (!attemptActive) return
        attemptActive = false
        exitIpFetched = false
        lastFailureStage = stage
        // Recorded before the fallback decision, so the failure that triggers a fallback retry is
        // logged too.
        record(node, AttemptResult.FAILURE, stage, null, excClass, rawMsg)
        // Entry-path failures get one retry on the fallback entry config.
        val fallback = attemptConfig
            ?.takeIf { isEntryPathFailure(stage) }
            ?.toFallbackEntryConfig()
        if (node != null && fallback != null) {
            retryOnFallbackEntry(node, fallback)
            return
        }
        if (uiMessage != null) {
            setError(uiMessage)
        }
        // A null uiMessage leaves the current error in place; on exhaustion the generic text is
        // shown instead.
        advanceFailover(uiMessage)
    }

    // UNKNOWN counts as an entry-path stage, so unclassified failures also get the fallback entry.
    private fun isEntryPathFailure(stage: FailureStage) = when (stage) {
        FailureStage.DNS, FailureStage.TCP_443, FailureStage.TLS,
        FailureStage.WEBSOCKET, FailureStage.CORE_START,
        FailureStage.TUN_ESTABLISH, FailureStage.UNKNOWN -> true
        else -> false
    }

    private fun retryOnFallbackEntry(
        node: VpnNode,
        fallback: RuntimeConnectConfig,
    ) {
        attemptUsingFallback = true
        // Reset per-attempt flags so the fallback session starts clean.
        attemptConfig = fallback
        // Kept false through the teardown and 400 ms pause, so failures raised while the old
        // session stops hit the guard in failCurrentAttempt instead of being counted against the
        // fallback.
        attemptActive = false
        exitIpFetched = false
        failingOver = true
        _state.value = _state.value.copy(
            status = ConnectionStatus.CONNECTING, validated = false,
        )
        viewModelScope.launch {
            runCatching { engine.disconnect() }
            delay(400)
            failingOver = false
            // Re-armed just before connect, so a failure from the fallback session is recorded and
            // then moves failover on.
            attemptActive = true
            attemptStartedAt = clock()
            try {
                engine.connect(fallback)
            } catch (e: Exception) {
                // A connect exception goes through the same path as an engine-reported failure, so
                // it is recorded and failover advances.
                failCurrentAttempt(node, stageFor(e), e.javaClass.simpleName, e.message, message(e))
            }
        }
    }

    private fun advanceFailover(lastError: String?) {
        // Incremented before the bounds check. With an empty queue, or on the last node, this goes
        // straight to the exhausted branch.
        failoverIndex++
        if (failoverIndex < failoverQueue.size) {
            failingOver = false
            tryCurrentNode()
        } else {
            // Queue exhausted: show the real failure plus the
            // bootstrap-path category.
            failoverQueue = emptyList()
            failingOver = false
            attemptConfig = null
            attemptUsingFallback = false
            _state.value = _state.value.copy(
                status = ConnectionStatus.NODE_UNAVAILABLE,
            )
            setError(
                lastError
                    ?: "No node is reachable right now. Please try again later.",
            )
            classifyBootstrapFailure(lastFailureStage)
        }
    }

    /**
     * Categorize the bootstrap-path failure: uses the real failed stage
     * plus an actual carrier-HTTPS probe. Display-only — only the
     * diagnostic category is updated.
     */
    private fun classifyBootstrapFailure(stageEnum: FailureStage?) {
        viewModelScope.launch {
            // A null probe and a throwing probe both give null, which the classifier receives as
            // unknown.
            val carrierReachable = runCatching {
                carrierProbe?.controlHttpsReachable()
            }.getOrNull()
            // Real no-network check when the network providers are
            // wired; otherwise unknown (null).
            val networkAvailable =
                if (networkTypeProvider != null || networkUsability != null) !noUsableNetwork() else null
            val category = DiagnosticClassifier.classify(
                stage = stageEnum,
                networkAvailable = networkAvailable,
                carrierHttpsReachable = carrierReachable,
            )
            _state.value = _state.value.copy(diagnosticCategory = category)
        }
    }

    private fun rememberLastGood(node: VpnNode?) {
        if (node == null) return
        runCatching {
            // A cache write failure is swallowed so it never affects the connection state.
            cachedNodeStore.put(
                CachedNodeConfig(
                    node.id,
                    node.transport,
                    // Preserve the last-known-good endpoint for the
                    // fast-start path.
                    1,
                    node.entryDomain.ifBlank { node.wsHost },
                    node.egressRegion,
                    clock(),
                )
            )
        }
    }

    fun disconnect() {
        viewModelScope.launch {
            // A user Disconnect is never a silent success while any VPN
            // state can still be active.
            _state.value = _state.value.copy(
                status = ConnectionStatus.DISCONNECTING,
                error = null,
                usingFallbackEntry = false,
                healthSignal = null,
            )
            // Each step is wrapped so an engine or cleanup exception cannot skip the reconcile
            // loop or leave the status stuck at DISCONNECTING.
            runCatching { engine.disconnect() }
            runCatching { cleanupAction() }
            // Keep reconciling (bounded) until the engine no longer
            // reports an active VPN: never DISCONNECTED while one is
            // still active.
            val stillActive = run {
                var attempts = 0
                // Polls up to 14 times at 500 ms intervals, about 7 s plus cleanup time, before
                // giving up.
                while (engine.status().isActive && attempts < 14) {
                    delay(500)
                    runCatching { cleanupAction() }
                    attempts++
                }
                // Re-read after the loop, so a VPN that stops during the last wait still counts as
                // stopped.
                engine.status().isActive
            }
            _state.value = _state.value.let {
                if (stillActive) {
                    it.copy(
                        status = ConnectionStatus.STALE_SYSTEM_VPN,
                        exitIp = null,
                        error = "Could not fully stop VPN. Please try again.",
                    )
                } else {
                    // No node selected → DISCONNECTED rather than READY.
                    it.copy(
                        status = if (it.selectedNode != null) {
                            ConnectionStatus.READY
                        } else {
                            ConnectionStatus.DISCONNECTED
                        },
                        exitIp = null,
                        error = null,
                    )
                }
            }
            // Runs after the final status is set, and any failure is ignored, so reporting cannot
            // change the disconnect outcome.
            runCatching { reporter.flushPending() }
        }
    }
}
