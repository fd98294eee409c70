package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.config.CachedEntitlementStore
import com.eldetra.app.jipjip.config.CachedNodeConfigStore
import com.eldetra.app.jipjip.config.ConnectConfigProvider
import com.eldetra.app.jipjip.config.ConsentStore
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.config.SelectedNodeStore
import com.eldetra.app.jipjip.config.VpnDisclosureStore
import com.eldetra.app.jipjip.diagnostics.ConnectionReporter
import com.eldetra.app.jipjip.model.CarrierProbe
import com.eldetra.app.jipjip.model.ConnectionReport
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.net.ExitIpProvider
import com.eldetra.app.jipjip.platform.AbiSupport
import com.eldetra.app.jipjip.platform.NetworkChangeMonitor
import com.eldetra.app.jipjip.platform.NetworkTypeProvider
import com.eldetra.app.jipjip.platform.NetworkUsabilityProvider
import com.eldetra.app.jipjip.platform.VpnStateProbe
import com.eldetra.app.jipjip.vpn.JipJipTunnelState
import com.eldetra.app.jipjip.vpn.ReconnectPolicy
import com.eldetra.app.jipjip.vpn.SessionAuthority
import com.eldetra.app.jipjip.vpn.TunnelHealthPolicy
import com.eldetra.app.jipjip.vpn.VpnEngine
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the VPN screen state; nullable collaborators switch their feature off when null.
 */
class JipJipViewModel(
    private val engine: VpnEngine,
    private val configProvider: ConnectConfigProvider,
    private val exitIpProvider: ExitIpProvider,
    private val reporter: ConnectionReporter,
    private val engineMode: String,
    private val appVersion: String,
    private val deviceId: String,
    val reports: StateFlow<List<ConnectionReport>> = MutableStateFlow(emptyList()),
    private val deviceSupported: Boolean = AbiSupport.isDeviceSupported(),
    private val disclosureStore: VpnDisclosureStore = VpnDisclosureStore.NONE,
    private val consentStore: ConsentStore = ConsentStore.NONE,
    private val authGateway: JipJipAuthGateway? = null,
    private val backendMode: Boolean = false,
    private val vpnProbe: VpnStateProbe? = null,
    private val selectedNodeStore: SelectedNodeStore = SelectedNodeStore.None,
    private val cleanupAction: () -> Unit = {},
    private val appVersionCode: Int = 0,
    private val deviceAbi: String? = null,
    private val androidVersion: String? = null,
    private val carrierProbe: CarrierProbe? = null,
    private val cachedNodeStore: CachedNodeConfigStore = CachedNodeConfigStore.None,
    private val cachedEntitlementStore: CachedEntitlementStore = CachedEntitlementStore.None,
    private val reconnectPolicy: ReconnectPolicy = ReconnectPolicy(),
    /** Notifies of network changes; null leaves network transitions unobserved. */
    private val networkMonitor: NetworkChangeMonitor? = null,
    /** Maps the device's active network to a network type. */
    private val networkTypeProvider: NetworkTypeProvider? = null,
    /** Tells whether the current network is usable. */
    private val networkUsability: NetworkUsabilityProvider? = null,
    private val engineErrorText: () -> String = { JipJipTunnelState.lastErrorText.value },
    private val tunnelHealthPolicy: TunnelHealthPolicy = TunnelHealthPolicy(),
    private val protectedAuthorityProbe: (suspend () -> SessionAuthority)? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    private var attemptActive = false
    private var attemptConfig: RuntimeConnectConfig? = null
    private var consecutiveProbeFailures = 0
    private var exitIpFetched = false
    private var failingOver = false
    private var healthJob: Job? = null
    // Holds a connect action that takes a Boolean callback; null when no connect is waiting.
    private var pendingConnect: (((Boolean) -> Unit) -> Unit)? = null
    private var pendingTransitionReconnect = false
    private var resendCountdownJob: Job? = null
    private var revokedByReplacement = false
    private var revoking = false
    private var transitionInProgress = false
    private var transitionReconnectAttempt = 0

    private val _state = MutableStateFlow(
        JipJipUiState(
            engineMode = engineMode,
            deviceSupported = deviceSupported,
            backendMode = backendMode,
            loggedIn = authGateway?.isLoggedIn() ?: false,
            termsAccepted = consentStore.termsAccepted,
        ),
    )
    val state: StateFlow<JipJipUiState> = _state.asStateFlow()

    private var failoverQueue: List<VpnNode> = emptyList()
    private var failoverIndex = 0
    private val attemptedNodeIds = mutableListOf<String>()
    private var attemptUsingFallback = false
    // Null until an attempt records its start time from clock.
    private var attemptStartedAt: Long? = null
    // Stage of the most recent failure.
    private var lastFailureStage: FailureStage = FailureStage.UNKNOWN

    init {
        // Both steps run in one coroutine, so loadNodes starts only after prepare returns.
        viewModelScope.launch {
            // Prepare the engine before loading the node catalog.
            engine.prepare()
            loadNodes()
        }
        // Signed in on launch: show the cached entitlement first, then refresh
        // from the backend.
        if (backendMode && authGateway?.isLoggedIn() == true) {
            seedFromCachedEntitlement()
            refreshAccount()
        }
        // Pull the per-plan device limits. Silent on failure; a plan missing
        // from the map falls back to the "free" limit.
        if (backendMode) {
            viewModelScope.launch {
                // Any failure, a null gateway or a null map ends the coroutine silently and leaves
                // devicesAllowed unchanged.
                val limits = runCatching { authGateway?.fetchDeviceLimits() }.getOrNull() ?: return@launch
                // Plan names are lowercased to match the map keys, e.g. a plan named PREMIUM is
                // looked up as "premium".
                val tier = _state.value.entitlement.plan.name.lowercase()
                val allowed = limits[tier] ?: limits["free"] ?: return@launch
                _state.value = _state.value.copy(devicesAllowed = allowed)
            }
        }
        // demoMode is always false once init finishes, whatever the initial state held.
        _state.value = _state.value.copy(
            demoMode = false,
        )
        observeEngine()
        // Auto-reconnect to the same node when the tunnel drops unintentionally.
        observeReconnects()
        // Start/stop the tunnel-health watch with the connection lifecycle.
        observeHealthWatchLifecycle()
        // Re-dial the tunnel when the active network changes.
        networkMonitor?.start { onNetworkTransition() }
        // Send any reports left pending from a prior session.
        runCatching { reporter.flushPending() }
    }

    // Null when the queue is empty or failoverIndex has run past its end.
    private fun activeNode(): VpnNode? = failoverQueue.getOrNull(failoverIndex)

    public override fun onCleared() {
        // Network callbacks stop first, so a network change during teardown starts no re-dial.
        networkMonitor?.stop()
        // Stop the health watch and the resend countdown so neither outlives
        // the ViewModel.
        stopHealthWatch()
        cancelResendCountdown()
        super.onCleared()
    }

    private companion object {
        const val AUTO_ID = "auto"

        /**
         * 500 ms per settle try over 14 tries gives at most 7,000 ms of waiting.
         */
        const val DISCONNECT_SETTLE_MS = 500L

        const val DISCONNECT_SETTLE_TRIES = 14

        /**
         * Three attempts spaced 2,500 ms apart span about 5 s of retry gaps.
         */
        const val EXIT_IP_ATTEMPTS = 3

        const val EXIT_IP_RETRY_MS = 2_500L

        const val FAILOVER_TEARDOWN_MS = 400L

        /**
         * Counted in seconds, unlike the other delays, which are milliseconds.
         */
        const val RESEND_COOLDOWN_SECONDS = 60

        const val VERIFY_CODE_MIN_LEN = 6

        /**
         * Connected states, including the degraded ones, in which the tunnel-health watch runs.
         */
        val HEALTH_WATCHED_STATES = setOf(
            ConnectionStatus.CONNECTED,
            ConnectionStatus.CONNECTED_NO_INTERNET,
            ConnectionStatus.CONNECTION_UNAVAILABLE,
        )
    }
}
