package com.eldetra.app.jipjip.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.EmailAlreadyRegisteredException
import com.eldetra.app.jipjip.auth.EmailNotVerifiedException
import com.eldetra.app.jipjip.auth.InvalidVerificationCodeException
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.JipJipDeviceInfo
import com.eldetra.app.jipjip.auth.JipJipRegisterOutcome
import com.eldetra.app.jipjip.auth.VerificationResendThrottledException
import com.eldetra.app.jipjip.auth.VerificationUnsupportedException
import com.eldetra.app.jipjip.config.CachedEntitlement
import com.eldetra.app.jipjip.config.CachedEntitlementStore
import com.eldetra.app.jipjip.config.CachedNodeConfig
import com.eldetra.app.jipjip.config.CachedNodeConfigStore
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.config.ConnectConfigProvider
import com.eldetra.app.jipjip.config.ConsentStore
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.config.SelectedNodeStore
import com.eldetra.app.jipjip.config.VpnDisclosureStore
import com.eldetra.app.jipjip.diagnostics.ConnectionReporter
import com.eldetra.app.jipjip.diagnostics.Redaction
import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.CarrierProbe
import com.eldetra.app.jipjip.model.ConnectionReport
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.DiagnosticClassifier
import com.eldetra.app.jipjip.model.Entitlement
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.NodeHealth
import com.eldetra.app.jipjip.model.Plan
import com.eldetra.app.jipjip.model.QuotaInfo
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.net.ExitIpProvider
import com.eldetra.app.jipjip.platform.AbiSupport
import com.eldetra.app.jipjip.platform.NetworkChangeMonitor
import com.eldetra.app.jipjip.platform.NetworkTypeProvider
import com.eldetra.app.jipjip.platform.NetworkUsabilityProvider
import com.eldetra.app.jipjip.platform.VpnStateProbe
import com.eldetra.app.jipjip.vpn.JipJipTunnelState
import com.eldetra.app.jipjip.vpn.ReconnectPolicy
import com.eldetra.app.jipjip.vpn.ReconnectTrigger
import com.eldetra.app.jipjip.vpn.SessionAuthority
import com.eldetra.app.jipjip.vpn.TunnelHealth
import com.eldetra.app.jipjip.vpn.TunnelHealthDiagnosis
import com.eldetra.app.jipjip.vpn.TunnelHealthPolicy
import com.eldetra.app.jipjip.vpn.VpnEngine
import com.eldetra.app.jipjip.vpn.VpnError
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Holds the VPN screen state; nullable collaborators switch their feature off when null.
 *
 * App-scoped connect/connection state machine. Drives the engine
 * and reflects real engine results into the UI.
 *
 * Wires the node catalogue and VPN engine to the UI and fails over across
 * healthy nodes of the selected node's failoverGroup when an attempt fails.
 *
 * A null authGateway turns resend, delete and gateway logout into no-ops, so the view model also
 * works without an auth backend.
 */
@Suppress("LongParameterList") class JipJipViewModel(
    internal val engine: VpnEngine,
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
    /** Session port; null when no endpoint is configured. */
    private val authGateway: JipJipAuthGateway? = null,
    private val backendMode: Boolean = false,
    private val vpnProbe: VpnStateProbe? = null,
    private val selectedNodeStore: SelectedNodeStore = SelectedNodeStore.None,
    /** Platform cleanup, run on disconnect. */
    internal val cleanupAction: () -> Unit = {},
    private val appVersionCode: Int = 0,
    private val deviceAbi: String? = null,
    private val androidVersion: String? = null,
    /** Carrier-HTTPS probe for bootstrap categories.
     *  Null = probe unavailable. */
    private val carrierProbe: CarrierProbe? = null,
    /** Last-known-good node/config/endpoint cache. */
    private val cachedNodeStore: CachedNodeConfigStore = CachedNodeConfigStore.None,
    private val cachedEntitlementStore: CachedEntitlementStore = CachedEntitlementStore.None,
    // Supplies the retry decision and the backoff delay for automatic reconnects.
    private val reconnectPolicy: ReconnectPolicy = ReconnectPolicy(),
    /** Notifies of network changes; null leaves network transitions unobserved. */
    private val networkMonitor: NetworkChangeMonitor? = null,
    /** Maps the device's active network to a network type. */
    // Probes the current default-network transport; null disables this check.
    private val networkTypeProvider: NetworkTypeProvider? = null,
    /** Tells whether the current network is usable. */
    // Reports whether the default network is validated; null disables this check.
    private val networkUsability: NetworkUsabilityProvider? = null,
    internal val engineErrorText: () -> String? = { JipJipTunnelState.lastErrorText.value },
    // Supplies the interval between tunnel health checks.
    private val tunnelHealthPolicy: TunnelHealthPolicy = TunnelHealthPolicy(),
    private val protectedAuthorityProbe: (suspend () -> SessionAuthority)? = null,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ViewModel() {

    // In-flight attempt state.
    internal var attemptActive = false
    private var attemptConfig: RuntimeConnectConfig? = null
    // Consecutive failed health probes; reset when the health watch stops.
    private var consecutiveProbeFailures = 0
    // Whether the exit IP was already fetched for the current attempt.
    internal var exitIpFetched = false
    // True while a failover reconnect is in flight.
    internal var failingOver = false
    private var healthJob: Job? = null
    // Holds a connect action that takes a Boolean callback; null when no connect is waiting.
    /** Connect request held back until the VPN disclosure is answered. */
    private var pendingConnect: (((Boolean) -> Unit) -> Unit)? = null
    // Set when a reconnect is started by a network transition rather than by a user tap.
    private var pendingTransitionReconnect = false
    private var resendCountdownJob: Job? = null
    /** Whether the last server authority signal was REPLACED; selects the revocation message. */
    private var revokedByReplacement = false
    internal var revoking = false
    private var transitionInProgress = false
    // Consecutive reconnect attempts since the last loss, for the bounded backoff.
    private var transitionReconnectAttempt = 0

    internal val _state = MutableStateFlow(
        JipJipUiState(
            engineMode = engineMode,
            deviceSupported = deviceSupported,
            backendMode = backendMode,
            loggedIn = authGateway?.isLoggedIn() ?: false,
            termsAccepted = consentStore.termsAccepted,
        ),
    )
    val state: StateFlow<JipJipUiState> = _state.asStateFlow()

    // Failover bookkeeping. The queue holds the selected node followed by the
    // healthy same-failoverGroup candidates; `attemptedNodeIds` records every node
    // actually tried. `failingOver` flags that a failover attempt is in progress.
    // ── Auto-failover queue ──────────────────────────────────────────────────
    // Nodes to try in turn after a failed attempt, and the position in that list.
    internal var failoverQueue: List<VpnNode> = emptyList()
    private var failoverIndex = 0
    private val attemptedNodeIds = mutableListOf<String>()
    private var attemptUsingFallback = false
    // Null until an attempt records its start time from clock.
    private var attemptStartedAt: Long? = null
    // Stage of the most recent failure.
    // Why the last attempt failed; cleared at the start of each connect.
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
                _state.value = _state.value.copy(deviceLimit = allowed)
            }
        }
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
    // Resolves the node for the current attempt.
    internal fun activeNode(): VpnNode? = failoverQueue.getOrNull(failoverIndex)

    public override fun onCleared() {
        // Network callbacks stop first, so a network change during teardown starts no re-dial.
        networkMonitor?.stop()
        // Stop the health watch and the resend countdown so neither outlives
        // the ViewModel.
        stopHealthWatch()
        cancelResendCountdown()
        super.onCleared()
    }

    // Maps the engine's status changes onto the UI state.
    private fun observeEngine() {
        viewModelScope.launch {
            engine.observeStatus().collect(JipJipViewModelEngineCollector(this@JipJipViewModel))
        }
    }

    // Mirrors the tunnel's reconnect count into the UI state.
    private fun observeReconnects() {
        viewModelScope.launch {
            JipJipTunnelState.reconnectCount.collect(JipJipViewModelReconnectCollector(this@JipJipViewModel))
        }
    }

    // Starts or stops the health watch as the UI state changes.
    private fun observeHealthWatchLifecycle() {
        viewModelScope.launch {
            _state.collect(JipJipViewModelHealthWatchCollector(this@JipJipViewModel))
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
                    nodesLoaded = true,
                    nodesAttempted = true,
                    diagnostic = null,
                )
                applySelection()
            } catch (e: Exception) {
                // On failure the node list is emptied but retry stays available.
                _state.value = _state.value.copy(nodes = emptyList(), nodesLoaded = false, nodesAttempted = true)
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
            if (!_state.value.status.needsTeardown && !_state.value.status.isBusy) {
                _state.value = _state.value.copy(status = idleStatus())
            }
            // The first node load, done or failed, ends the start-up restore.
            _state.value = _state.value.copy(booting = false)
        }
    }

    private fun applySelection() {
        val nodes = _state.value.nodes
        val selectedId = selectedNodeStore.selectedNodeId
        // "auto" is the stored value for automatic selection, not a node id.
        if (selectedId != null && selectedId != AUTO_ID) {
            nodes.firstOrNull { it.id == selectedId }?.let {
                _state.value = _state.value.copy(selectedNode = it, autoSelected = false)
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
        _state.value = _state.value.copy(selectedNode = chosen, autoSelected = true)
    }

    private fun idleStatus(): ConnectionStatus {
        val engineStatus = engine.status()
        if (engineStatus.isActive) return engineStatus
        // A system VPN is up but this engine's tunnel is not active.
        if (vpnProbe != null && vpnProbe.isSystemVpnActive()) return ConnectionStatus.STALE_SYSTEM_VPN
        return when {
            // An unsupported device stays Unsupported regardless of node availability.
            !deviceSupported -> ConnectionStatus.DISCONNECTED
            // Unsupported device is checked first, so it wins over an unavailable pinned region.
            _state.value.pinnedRegionUnavailable -> ConnectionStatus.NODE_UNAVAILABLE
            _state.value.selectedNode != null -> ConnectionStatus.READY
            else -> ConnectionStatus.DISCONNECTED
        }
    }

    // Recomputes the idle status on return, but never overrides an active tunnel,
    // a disconnect in progress or a revoked session.
    fun onAppResume() {
        // A revoked status is kept until it is handled elsewhere.
        if (_state.value.status == ConnectionStatus.REVOKED) return
        if (!_state.value.status.isActive && _state.value.status != ConnectionStatus.DISCONNECTING) {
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

    /** True when there is no current network or the current one is known to be unvalidated. */
    internal fun noUsableNetwork(): Boolean {
        // A null provider skips this check, so only a known transport and a validated network keep
        // this false.
        val noTransport = networkTypeProvider != null && networkTypeProvider.current() == null
        // A null provider yields null, not false, so a missing usability probe never marks the
        // network unusable.
        val notValidated = networkUsability?.isValidated() == false
        return noTransport || notValidated
    }

    internal fun wasActiveSession(): Boolean =
        _state.value.status == ConnectionStatus.CONNECTED ||
            _state.value.status == ConnectionStatus.CONNECTED_NO_INTERNET

    /**
     * Reconnect to the selected node with backoff while the policy allows it; otherwise
     * give up, keep the tunnel marked as connected without internet and show an error.
     */
    internal fun autoReconnect(trigger: ReconnectTrigger) {
        val node = _state.value.selectedNode
        // Pre-increment makes the first attempt number 1; the counter returns to 0 only when the
        // policy gives up.
        val attempt = ++transitionReconnectAttempt
        if (node != null && reconnectPolicy.shouldRetry(attempt, _state.value.diagnostic)) {
            viewModelScope.launch {
                _state.value = _state.value.copy(status = ConnectionStatus.RECONNECTING)
                // Any old tunnel is torn down before the backoff wait; a teardown failure does not
                // stop the reconnect.
                runCatching { engine.disconnect() }
                delay(reconnectPolicy.delayForAttempt(transitionReconnectAttempt))
                // Fresh failover chain starting from the selected node.
                failoverQueue = failoverCandidates(node)
                failoverIndex = 0
                failingOver = false
                exitIpFetched = false
                tryCurrentNode()
            }
            // Returning here keeps the give-up path below from running while a reconnect is
            // scheduled.
            return
        }
        // Resetting lets a later loss start its backoff again from attempt 1.
        transitionReconnectAttempt = 0
        _state.value = _state.value.copy(status = ConnectionStatus.CONNECTED_NO_INTERNET, exitIp = null)
        setError("Lost the connection and couldn't reconnect on this network. Tap Retry or switch network.")
    }

    /** Tear down the tunnel, run the cleanup action and return to the idle status. */
    fun cleanup() {
        viewModelScope.launch {
            _state.value = _state.value.copy(status = ConnectionStatus.DISCONNECTING, errorMessage = null)
            // Engine teardown first, then the cleanup action; failures of either are ignored.
            runCatching { engine.disconnect() }
            runCatching { cleanupAction() }
            // The DISCONNECTING status stays visible for at least 600 ms before the idle status is
            // shown.
            delay(600)
            _state.value = _state.value.copy(status = idleStatus(), exitIp = null)
        }
    }

    fun refreshNodes() {
        _state.value = _state.value.copy(errorMessage = null)
        loadNodes()
    }

    fun retry(requestPermission: (((Boolean) -> Unit) -> Unit)) {
        // A revoked tunnel is never restarted from here.
        if (_state.value.status == ConnectionStatus.REVOKED) return
        if (_state.value.status == ConnectionStatus.CONNECTED_NO_INTERNET) {
            // Tunnel is still up: re-run the post-connect checks on it.
            exitIpFetched = false
            // Any old failover chain is dropped because the tunnel is still up.
            failoverQueue = emptyList()
            attemptActive = true
            onConnected()
        } else if (!_state.value.status.isActive) {
            connect(requestPermission)
        }
    }

    /** Switch the pre-login surface between SIGN IN and CREATE ACCOUNT. */
    fun setAuthMode(mode: AuthMode) {
        _state.value = _state.value.copy(authError = null, authMode = mode)
    }

    fun signIn(email: String, password: String) {
        // Without an auth gateway, sign-in is a no-op.
        val auth = authGateway ?: return
        viewModelScope.launch {
            _state.value = _state.value.copy(authBusy = true, authError = null, pendingVerifyEmail = null)
            try {
                // Only the email is trimmed; the password is passed exactly as entered.
                auth.login(email.trim(), password)
                _state.value = _state.value.copy(loggedIn = true, authBusy = false)
                refreshAccount()
                loadNodes()
            } catch (e: EmailNotVerifiedException) {
                enterPendingVerify(
                    e.email.ifBlank { email.trim() },
                    "This account isn't verified yet \u2014 we've emailed you a new code.",
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(authBusy = false, authError = signInErrorMessage(e))
            }
        }
    }

    /** Seed UI state from the persisted entitlement; no-op once the entitlement is confirmed. */
    private fun seedFromCachedEntitlement() {
        if (_state.value.entitlementConfirmed) return
        // A store that throws or holds nothing counts as no cache, and the state is left
        // unchanged.
        val cached = runCatching { cachedEntitlementStore.get() }.getOrNull() ?: return
        val now = clock()
        _state.value =
            _state.value.copy(
                account = cached.toAccountOrNull(now) ?: _state.value.account,
                entitlement = cached.toEntitlement(now),
                entitlementFromCache = true,
            )
    }

    /** Persist the just-confirmed entitlement so the next process start can seed from it. */
    private fun persistEntitlement(
        account: Account,
        entitlement: Entitlement,
    ) {
        // Nothing is stored when of() returns null, and store failures are ignored.
        runCatching { CachedEntitlement.of(account, entitlement, clock())?.let { cachedEntitlementStore.put(it) } }
    }

    // Refreshes the signed-in account (/me) and its entitlement so the account
    // surfaces mirror server-side changes within the session.
    fun refreshAccount() {
        // Without a gateway, every auth action here does nothing.
        val gateway = authGateway ?: return
        if (!_state.value.loggedIn) return
        viewModelScope.launch {
            _state.value = _state.value.copy(accountRefreshing = true, accountRefreshError = null)
            try {
                val me = gateway.fetchAccount()
                val ent = gateway.fetchEntitlement()
                // The plan comes from both the tier and the active flag, and the account and the
                // entitlement share it.
                val plan = Plan.fromTier(ent.tier, ent.active)
                // The session may have ended while the requests were in flight;
                // drop the whole snapshot instead of repopulating cleared state.
                if (!_state.value.loggedIn) {
                    // The fetched snapshot is dropped here, so nothing is persisted for a session
                    // that has ended.
                    _state.value = _state.value.copy(accountRefreshing = false)
                    return@launch
                }

                val accountModel = Account(
                    displayName = me.email,
                    emailOrId = me.email,
                    plan = plan,
                    status = me.status,
                )
                val entitlement = Entitlement(
                    plan = plan,
                    expiresAtEpochSeconds = ent.expiresAtEpochSeconds,
                    maxDevices = ent.maxDevices,
                    maxDownloadMbps = ent.maxDownloadMbps,
                    rateLimited = ent.rateLimited,
                    quota = ent.quota,
                )
                // Confirmed and unconfirmed are set together so the two flags never both read true
                // after a successful refresh.
                _state.value = _state.value.copy(
                    account = accountModel,
                    entitlement = entitlement,
                    accountRefreshing = false,
                    accountRefreshError = null,
                    entitlementConfirmed = true,
                    entitlementFromCache = false,
                )
                // A 0 (no cap supplied) is ignored.
                if (ent.maxDevices > 0) {
                    _state.value = _state.value.copy(deviceLimit = ent.maxDevices)
                }
                // Runs only after the state is published, and only when both fetches succeed.
                persistEntitlement(accountModel, entitlement)
            } catch (e: ConnectConfigError.DeviceReplaced) {
                handleDeviceReplaced()
            } catch (e: ConnectConfigError.AuthRequired) {
                handleSessionExpired(reason = "account-refresh-401")
            } catch (e: Exception) {
                // Keep the cached account and show a degraded banner instead.
                _state.value = _state.value.copy(
                    accountRefreshing = false,
                    accountRefreshError = if (_state.value.entitlementConfirmed) {
                        "Account status could not be refreshed."
                    } else {
                        "Account status is temporarily unavailable."
                    },
                )
            }
        }
    }

    fun register(email: String, password: String, confirmPassword: String) {
        val gateway = authGateway ?: return
        val trimmedEmail = email.trim()
        val error = when {
            // A minimal shape check: "a@b" passes.
            !trimmedEmail.contains('@') || trimmedEmail.length < 3 -> "Enter a valid email address."
            // The length is measured on the untrimmed password, so spaces count.
            password.length < 8 -> "Password must be at least 8 characters."
            password != confirmPassword -> "Passwords don't match."
            else -> null
        }
        if (error != null) {
            // A validation failure sets only the error and never reaches the server.
            _state.value = _state.value.copy(authError = error)
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                authBusy = true,
                authError = null,
            )
            try {
                when (gateway.register(trimmedEmail, password)) {
                    JipJipRegisterOutcome.VerificationSent -> enterPendingVerify(trimmedEmail, null)
                    JipJipRegisterOutcome.SignedIn -> completeSignedInSession()
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    authBusy = false,
                    authError = registerErrorMessage(e),
                )
            }
        }
    }

    // Confirms the code sent to the email that is waiting for verification.
    fun verifyCode(code: String) {
        val gateway = authGateway ?: return
        // Verification needs an email left by an earlier register step; without one, the call does
        // nothing.
        val pendingEmail = _state.value.pendingVerifyEmail ?: return
        val trimmedCode = code.trim()
        // Only the length is checked, so a longer or non-numeric code is still sent to the server.
        if (trimmedCode.length < VERIFY_CODE_MIN_LEN) {
            _state.value = _state.value.copy(verifyError = "Enter the 6-digit code from your email.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(verifyBusy = true, verifyError = null)
            try {
                gateway.verifyRegister(pendingEmail, trimmedCode)
                completeSignedInSession()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    verifyBusy = false,
                    verifyError = verifyErrorMessage(e),
                )
            }
        }
    }

    fun resendCode() {
        val gateway = authGateway ?: return
        val email = _state.value.pendingVerifyEmail ?: return
        // No resend while the cooldown is running. This guard and the countdown together limit
        // requests to one per 60 seconds.
        if (_state.value.resendSecondsLeft > 0) return

        viewModelScope.launch {
            _state.value = _state.value.copy(
                verifyError = null,
            )
            try {
                gateway.resendCode(email)
                // The cooldown starts only after a successful send. Other failures leave resend
                // available at once so the user can retry.
                startResendCountdown()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    verifyError = resendErrorMessage(e),
                )
                // A throttled resend still starts the cooldown.
                if (e is VerificationResendThrottledException) {
                    startResendCountdown()
                }
            }
        }
    }

    fun changeEmail() {
        // Resend state is cleared along with the email so the next verification starts with a
        // fresh cooldown.
        cancelResendCountdown()
        _state.value = _state.value.copy(
            authError = null,
            authMode = AuthMode.REGISTER,
            pendingVerifyEmail = null,
            verifyError = null,
            resendSecondsLeft = 0,
        )
    }

    private fun completeSignedInSession() {
        cancelResendCountdown()
        _state.value = _state.value.copy(
            loggedIn = true,
            authBusy = false,
            verifyBusy = false,
            authError = null,
            authMode = AuthMode.SIGN_IN,
            pendingVerifyEmail = null,
            verifyError = null,
            resendSecondsLeft = 0,
            sessionExpired = false,
        )
        // Runs after loggedIn is set, so account and node loading see the signed-in state.
        refreshAccount()
        loadNodes()
    }

    private fun enterPendingVerify(email: String, message: String?) {
        _state.value = _state.value.copy(
            authBusy = false,
            authError = null,
            pendingVerifyEmail = email,
            verifyError = message,
        )
        // Entering verification starts the cooldown right away because a code has just been sent.
        startResendCountdown()
    }

    private fun startResendCountdown() {
        // Cancel the previous loop first. Two loops would each take a second off, so the count
        // would drop twice as fast.
        resendCountdownJob?.cancel()
        // 60 seconds, counted down once per second. The floor at 0 keeps the count from going
        // negative if it is reset while the loop is waiting.
        _state.value = _state.value.copy(resendSecondsLeft = RESEND_COOLDOWN_SECONDS)
        resendCountdownJob = viewModelScope.launch {
            while (_state.value.resendSecondsLeft > 0) {
                delay(1_000L)
                _state.value = _state.value.copy(
                    resendSecondsLeft = (_state.value.resendSecondsLeft - 1).coerceAtLeast(0),
                )
            }
        }
    }

    private fun cancelResendCountdown() {
        resendCountdownJob?.cancel()
        resendCountdownJob = null
    }

    private fun signInErrorMessage(e: Exception): String {
        // The first match wins. A message containing both "invalid" and "timeout" is reported as
        // bad credentials.
        val msg = (e.message ?: "").lowercase()
        return when {
            "invalid" in msg || "401" in msg || "password" in msg ->
                "Incorrect email or password."
            "network" in msg || "timeout" in msg || "unreachable" in msg || "host" in msg ->
                "Can't reach JipJip right now — check your connection and try again."
            else -> "Sign in failed. Please try again."
        }
    }

    private fun registerErrorMessage(e: Exception): String {
        // Typed exceptions are checked before the message text is matched.
        if (e is EmailAlreadyRegisteredException) {
            return "This email is already registered. Sign in instead."
        }
        val msg = (e.message ?: "").lowercase()
        // Order matters: "email_taken" must be tested before the bare "email" branch. "password"
        // is tested before "email", so a message naming both is shown as a password problem.
        return when {
            "email_taken" in msg || "already" in msg || "registered" in msg ||
                "409" in msg || "conflict" in msg ->
                "This email is already registered. Sign in instead."
            "password" in msg -> "Password must be at least 8 characters."
            "email" in msg -> "Enter a valid email address."
            "network" in msg || "timeout" in msg || "unreachable" in msg || "host" in msg ->
                "JipJip is temporarily unavailable. Try again."
            else -> "Could not create the account. Please try again."
        }
    }

    private fun verifyErrorMessage(e: Exception): String {
        if (e is InvalidVerificationCodeException) {
            return "That code is incorrect or has expired. Check your email and try again."
        }
        if (e is VerificationUnsupportedException) {
            return "This server doesn't use email codes. Your account may already be active — try signing in with your email and password."
        }
        val msg = (e.message ?: "").lowercase()
        return when {
            "invalid_code" in msg || "invalid" in msg || "expired" in msg || "401" in msg ->
                "That code is incorrect or has expired. Check your email and try again."
            "network" in msg || "timeout" in msg || "unreachable" in msg || "host" in msg ->
                "Can't reach JipJip right now — check your connection and try again."
            else -> "Could not verify the code. Please try again."
        }
    }

    private fun resendErrorMessage(e: Exception): String {
        if (e is VerificationResendThrottledException) {
            return "Please wait a moment before requesting another code."
        }
        if (e is VerificationUnsupportedException) {
            return "This server doesn't send email codes. Your account may already be active — try signing in with your email and password."
        }
        val msg = (e.message ?: "").lowercase()
        return when {
            "429" in msg || "throttle" in msg || "too many" in msg || "too frequent" in msg ->
                "Please wait a moment before requesting another code."
            "network" in msg || "timeout" in msg || "unreachable" in msg || "host" in msg ->
                "Can't reach JipJip right now — check your connection and try again."
            else -> "Could not resend the code. Please try again."
        }
    }

    /**
     * Ends this device's session after the account signed in on another device.
     */
    private fun handleDeviceReplaced() {
        Log.w(SESSION_LOG_TAG, "session ended: device replaced by a newer login")
        // Set on both paths, before the branch on connection status.
        revokedByReplacement = true
        // With a tunnel up, degraded or not, onSessionRevoked() takes over.
        if (_state.value.status in HEALTH_WATCHED_STATES) {
            onSessionRevoked()
            return
        }
        // This sets the generic "session expired" error. It must run first so the next step can
        // overwrite that error with the device-replaced message.
        handleSessionExpired("device-replaced")
        _state.value = _state.value.copy(
            authError = "This account has been signed in on another device. " +
                "Please sign in again.",
        )
    }

    /**
     * Signs out locally: logs out the gateway, clears the cached entitlement and
     * returns the UI to the guest state with the sign-in sheet open.
     */
    internal fun handleSessionExpired(reason: String) {
        Log.w(SESSION_LOG_TAG, "session ended: $reason")
        // Local state is reset even when there is no gateway to log out.
        authGateway?.logout()
        cancelResendCountdown()
        // A failure while clearing the cache must not stop the state reset below.
        runCatching { cachedEntitlementStore.clear() }
        _state.value = _state.value.copy(
            nodes = emptyList(),
            nodesLoaded = false,
            selectedNode = null,
            account = Account.GUEST,
            entitlement = Entitlement.FREE_DEFAULT,
            loggedIn = false,
            authError = "Your session expired. Please sign in again.",
            authMode = AuthMode.SIGN_IN,
            pendingVerifyEmail = null,
            verifyError = null,
            resendSecondsLeft = 0,
            sessionExpired = true,
            showDevices = false,
            devices = emptyList(),
            showDeleteAccount = false,
        )
    }

    fun deleteAccount(password: String) {
        val gateway = authGateway ?: return
        _state.value = _state.value.copy(deleteBusy = true, deleteError = null)
        viewModelScope.launch {
            runDeleteAccount(gateway, password)
        }
    }

    fun openDeleteAccount() {
        _state.value = _state.value.copy(showDeleteAccount = true, deleteError = null)
    }

    fun dismissDeleteAccount() {
        _state.value = _state.value.copy(showDeleteAccount = false, deleteError = null)
    }

    fun acceptTerms() {
        consentStore.acceptTerms()
        _state.value = _state.value.copy(termsAccepted = true)
    }

    fun declineTerms() {
        // Declining only changes UI state; nothing is written to consentStore.
        _state.value = _state.value.copy(termsDeclined = true)
    }

    /**
     * Records acceptance of the VPN disclosure, hides it and resumes a connect attempt that was
     * waiting on it.
     */
    fun acceptVpnDisclosure() {
        disclosureStore.accept()
        consentStore.acceptVpnNotice()
        _state.value = _state.value.copy(showVpnDisclosure = false)
        // Taken and cleared before connect() runs, so a held request resumes at most once, and a
        // connect that waits on the disclosure again can store itself anew.
        val pending = pendingConnect
        pendingConnect = null
        if (pending != null) { connect(pending) }
    }

    fun dismissVpnDisclosure() {
        // Dismissing drops the held request, so a later accept does not start it.
        pendingConnect = null
        _state.value = _state.value.copy(showVpnDisclosure = false)
    }

    // ── Account actions ──────────────────────────────────────────────────────

    /**
     * Clears the signed-in state and returns to sign-in.
     */
    fun signOut() {
        // With no gateway, local state is still cleared.
        authGateway?.logout()
        selectedNodeStore.clear()
        cancelResendCountdown()
        // Failures clearing the cached entitlement are ignored.
        runCatching { cachedEntitlementStore.clear() }
        // This returns to sign-in with a guest account and the default free entitlement, and drops
        // the node list and choice.
        _state.value = _state.value.copy(
            status = idleStatus(),
            nodes = emptyList(),
            selectedNode = null,
            account = Account.GUEST,
            entitlement = Entitlement.FREE_DEFAULT,
            loggedIn = false,
            accountRefreshing = false,
            authError = null,
            authMode = AuthMode.SIGN_IN,
            resetNotice = null,
            authBusy = false,
            pendingVerifyEmail = null,
            resendSecondsLeft = 0,
            showDevices = false,
        )
    }

    /**
     * Send a password-reset code to [email] via [JipJipAuthGateway.requestPasswordReset].
     * The address is trimmed and lower-cased first.
     */
    fun requestPasswordReset(email: String) {
        // With no gateway, the request is dropped and no error is shown.
        val gw = authGateway ?: return
        val normalized = email.trim().lowercase()
        // This only checks for an "@" that is not first or last: "a@b" passes, while "@b", "a@"
        // and "ab" fail.
        if (!normalized.contains("@") || normalized.startsWith("@") || normalized.endsWith("@")) {
            _state.value = _state.value.copy(resetError = "Enter the email address for your account.")
            return
        }
        _state.value = _state.value.copy(authError = null, resetBusy = true, resetError = null)
        viewModelScope.launch {
            runRequestPasswordReset(gw, normalized)
        }
    }

    /**
     * Submits the reset code + new password to [JipJipAuthGateway.resetPassword].
     * Client-side: new password >= 8 chars; new password + confirm match.
     */
    fun submitPasswordReset(code: String, newPassword: String, confirm: String) {
        val gw = authGateway ?: return
        // Without a pending email from requestPasswordReset, this does nothing.
        val email = _state.value.pendingResetEmail ?: return

        // The match is checked before the length, so a mismatch is reported first.
        if (newPassword != confirm) {
            _state.value = _state.value.copy(resetError = "The two passwords do not match.")
            return
        }
        if (newPassword.length < 8) {
            _state.value = _state.value.copy(resetError = "Choose a password of at least 8 characters.")
            return
        }

        _state.value = _state.value.copy(resetBusy = true, resetError = null)
        viewModelScope.launch {
            submitPasswordReset(this@JipJipViewModel, gw, email, code, newPassword)
        }
    }

    /** Resend the reset code for the pending email — re-uses [requestPasswordReset]. */
    fun resendPasswordResetCode() {
        val email = _state.value.pendingResetEmail ?: return
        // The stored address is already normalized, so normalizing it again leaves it unchanged.
        requestPasswordReset(email)
    }

    /** Leaves the reset flow and clears its state. */
    fun cancelPasswordReset() {
        _state.value = _state.value.copy(
            pendingResetEmail = null,
            resetBusy = false,
            resetError = null,
        )
    }

    /** Dismiss the success notice shown after a password reset completes. */
    fun dismissResetNotice() {
        _state.value = _state.value.copy(resetNotice = null)
    }

    /** Shows the device list and refreshes it together with the account. */
    fun openDevices() {
        _state.value = _state.value.copy(
            showDevices = true,
            devicesError = null,
            devicesNotice = null,
        )
        // Earlier error and action messages are cleared above, so a fresh load starts with no
        // stale text.
        loadDevices()
        refreshAccount()
    }

    /** Hides the device list. */
    fun closeDevices() {
        _state.value = _state.value.copy(
            showDevices = false,
            devicesError = null,
            devicesNotice = null,
        )
    }

    /**
     * Fetches the account's devices into [JipJipUiState.devices].
     * A rejected session ends the session; other failures show an error.
     */
    fun loadDevices() {
        val gw = authGateway ?: return
        viewModelScope.launch {
            // The loading flag is set inside the coroutine, so it is raised again on each reload,
            // including the one after a revoke.
            _state.value = _state.value.copy(devicesLoading = true, devicesError = null)
            try {
                val devices = gw.fetchDevices()
                _state.value = _state.value.copy(
                    devices = devices,
                    devicesLoading = false,
                )
            } catch (e: ConnectConfigError.AuthRequired) {
                _state.value = _state.value.copy(devicesLoading = false)
                handleSessionExpired("devices-list-401")
            } catch (_: Exception) {
                _state.value = _state.value.copy(
                    devicesLoading = false,
                    devicesError = "Couldn't load your devices. Check your connection and try again.",
                )
            }
        }
    }

    /** Revokes [device]; ignored while another revoke is running. */
    fun revokeDevice(device: JipJipDeviceInfo) {
        val gw = authGateway ?: return
        // Only one revoke runs at a time; a second call while revokingDeviceId is set does
        // nothing.
        if (_state.value.revokingDeviceId != null) return
        _state.value = _state.value.copy(
            devicesError = null,
            revokingDeviceId = device.id,
            devicesNotice = null,
        )
        viewModelScope.launch {
            revokeDeviceAndRefresh(this@JipJipViewModel, gw, device)
        }
    }

    fun selectNode(node: VpnNode) {
        // The choice is stored first and then the idle status is re-derived, before any live
        // tunnel is switched.
        selectedNodeStore.setSelectedNodeId(node.id)
        _state.value = _state.value.copy(selectedNode = node, autoSelected = false)
        reDeriveIdleStatus()
        switchLiveTunnelIfNeeded(node)
    }

    /** Forgets the manual choice and follows the recommended node. */
    fun selectAuto() {
        // If there is no recommended node, selectedNode becomes null and no tunnel switch is
        // tried.
        selectedNodeStore.clear()
        val recommended = _state.value.recommendedNode
        _state.value = _state.value.copy(selectedNode = recommended, autoSelected = true)
        reDeriveIdleStatus()
        if (recommended != null) {
            switchLiveTunnelIfNeeded(recommended)
        }
    }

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
                exitIp = null,
            )
            // A failing disconnect must not stop the switch, so its error is dropped.
            runCatching { engine.disconnect() }
            // Gives the old tunnel 400 ms to go down before the new attempt starts.
            delay(FAILOVER_TEARDOWN_MS)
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
        if (!disclosureStore.isAccepted()) {
            // No consent yet: show the disclosure and keep the connect request.
            pendingConnect = requestPermission
            _state.value = _state.value.copy(showVpnDisclosure = true)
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
        }.sortedWith(JipJipViewModelFailoverComparator())
        // The selected node always comes first, even if it is unhealthy. The others follow by
        // ascending priority, so a lower number is tried sooner.
        return listOf(selected) + candidates
    }

    // Attempts the current node of the queue. If there is none, surface
    // "No node reachable".
    private fun tryCurrentNode() {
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
                // Expiry is checked again after the fetch, using the same clock as the config.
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
            status = ConnectionStatus.CONNECTING,
        )
        viewModelScope.launch {
            runCatching { engine.disconnect() }
            delay(FAILOVER_TEARDOWN_MS)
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
    private fun classifyBootstrapFailure(stageEnum: FailureStage) {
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
                deviceOnline = networkAvailable,
                controlHttpsReachable = carrierReachable,
            )
            _state.value = _state.value.copy(diagnostic = category)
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
                errorMessage = null,
                connectedViaBackupEntry = false,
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
                while (engine.status().isActive && attempts < DISCONNECT_SETTLE_TRIES) {
                    delay(DISCONNECT_SETTLE_MS)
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
                        errorMessage = "Could not fully stop VPN. Please try again.",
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
                        errorMessage = null,
                    )
                }
            }
            // Runs after the final status is set, and any failure is ignored, so reporting cannot
            // change the disconnect outcome.
            runCatching { reporter.flushPending() }
        }
    }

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
            _state.value = _state.value.copy(status = ConnectionStatus.VERIFYING, checkingExitIp = true)
            // Retry the exit-IP lookup a few times before declaring traffic dead;
            // a transient lookup failure must not read as a dead tunnel.
            var exitIp: String? = null
            // At most three lookups, with 2.5 s waits before the second and third, so about 5 s
            // plus lookup time. Once an IP arrives, the remaining iterations do nothing.
            repeat(EXIT_IP_ATTEMPTS) {
                if (exitIp.isNullOrBlank()) {
                    if (it > 0) delay(EXIT_IP_RETRY_MS)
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
                    checkingExitIp = false,
                    errorMessage = null,
                    connectedViaBackupEntry = attemptUsingFallback,
                    connectedNode = probedNode,
                )
                record(
                    probedNode,
                    AttemptResult.SUCCESS,
                    FailureStage.NONE,
                    connectedExitIp = exitIp,
                    errorType = null,
                    errorMessage = null,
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
                    connectedExitIp = noDnsIp,
                    errorType = null,
                    errorMessage = "connected_no_internet",
                )
                // Retry on the fallback entry first, if there is one; otherwise
                // advance the failover queue.
                val fallback = attemptConfig?.toFallbackEntryConfig()
                // Retrying on the fallback entry takes priority over both the failover queue and a
                // pending transition reconnect.
                if (probedNode != null && fallback != null) {
                    retryOnFallbackEntry(probedNode, fallback)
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
                        checkingExitIp = false,
                    )
                    // A failing disconnect must not stop failover from moving on.
                    runCatching { engine.disconnect() }
                    delay(FAILOVER_TEARDOWN_MS)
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
                        checkingExitIp = false,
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

    private suspend fun runHealthCheck() {
        val exitIp = runCatching { exitIpProvider.currentExitIp() }.getOrNull()
        if (!exitIp.isNullOrBlank()) {
            consecutiveProbeFailures = 0
            // Writes only on change, so a steady exit IP emits no new state.
            if (_state.value.exitIp != exitIp) {
                _state.value = _state.value.copy(exitIp = exitIp)
            }
            return
        }

        consecutiveProbeFailures++
        val hasNetwork = !noUsableNetwork()
        // Without a network the server is never asked, and NOT_ASKED cannot skip the failure threshold
        // below.
        val authority = if (hasNetwork) askAuthority() else SessionAuthority.NOT_ASKED
        // Set on every failed probe, so the revocation message follows the latest server signal rather
        // than an earlier one.
        revokedByReplacement = authority == SessionAuthority.REPLACED
        // A server verdict acts at once; otherwise wait for enough consecutive probe failures.
        if (authority != SessionAuthority.REJECTED && authority != SessionAuthority.REPLACED &&
            consecutiveProbeFailures < tunnelHealthPolicy.failuresBeforeAction
        ) {
            return
        }

        // The first argument is false because the exit-IP probe has just failed.
        when (TunnelHealthDiagnosis.classify(false, hasNetwork, authority)) {
            TunnelHealth.HEALTHY -> Unit
            TunnelHealth.NO_NETWORK -> {
                consecutiveProbeFailures = 0
                _state.value = _state.value.copy(
                    status = ConnectionStatus.CONNECTED_NO_INTERNET,
                    exitIp = null
                )
                setError("No network right now — JipJip reconnects when Wi-Fi or mobile data is back.")
            }
            TunnelHealth.REVOKED -> onSessionRevoked()
            TunnelHealth.BROKEN_RECOVERABLE -> {
                consecutiveProbeFailures = 0
                stopHealthWatch()
                autoReconnect(ReconnectTrigger.CORE_FAILURE)
            }
            TunnelHealth.UNDETERMINED -> {
                consecutiveProbeFailures = 0
                _state.value = _state.value.copy(
                    status = ConnectionStatus.CONNECTION_UNAVAILABLE,
                    exitIp = null
                )
                setError("Connection unavailable. Tap Retry, or sign in again if this continues.")
            }
        }
    }

    private suspend fun runRecoveryCheck() {
        val exitIp = runCatching { exitIpProvider.currentExitIp() }.getOrNull()
        if (!exitIp.isNullOrBlank()) {
            consecutiveProbeFailures = 0
            transitionReconnectAttempt = 0
            _state.value = _state.value.copy(
                status = ConnectionStatus.CONNECTED,
                exitIp = exitIp,
                errorMessage = null
            )
            return
        }
        // Losing the network does not count toward the failure threshold; recovery simply waits.
        if (noUsableNetwork()) return
        // With a threshold of 3, only the third consecutive failure gets past here; the counter then
        // restarts, so another round needs three more.
        if (++consecutiveProbeFailures < tunnelHealthPolicy.failuresBeforeAction) return
        consecutiveProbeFailures = 0

        when (askAuthority()) {
            SessionAuthority.REJECTED -> onSessionRevoked()
            SessionAuthority.REPLACED -> {
                revokedByReplacement = true
                onSessionRevoked()
            }
            else -> {
                stopHealthWatch()
                autoReconnect(ReconnectTrigger.NETWORK_TRANSITION)
            }
        }
    }

    private suspend fun askAuthority(): SessionAuthority {
        // The protected probe takes precedence over the auth gateway.
        protectedAuthorityProbe?.let { probe ->
            return runCatching { probe() }.getOrDefault(SessionAuthority.UNREACHABLE)
        }
        val gateway = authGateway ?: return SessionAuthority.NOT_ASKED
        return try {
            gateway.fetchEntitlement()
            SessionAuthority.AUTHORIZED
        } catch (e: ConnectConfigError.AuthRequired) {
            SessionAuthority.REJECTED
        } catch (e: ConnectConfigError.DeviceReplaced) {
            SessionAuthority.REPLACED
        } catch (e: Exception) {
            SessionAuthority.UNREACHABLE
        }
    }

    private fun onSessionRevoked() {
        // Flags are cleared synchronously, before the launched coroutine runs, so no failover or
        // transition reconnect continues from the revoked session.
        revoking = true
        stopHealthWatch()
        failoverQueue = emptyList()
        attemptActive = false
        pendingTransitionReconnect = false
        transitionReconnectAttempt = 0

        viewModelScope.launch {
            // A failing disconnect is ignored so the state still ends as REVOKED.
            runCatching {
                engine.disconnect()
            }
            handleSessionExpired("session-revoked-by-server")
            _state.value = _state.value.copy(
                status = ConnectionStatus.REVOKED,
                exitIp = null,
                errorMessage = if (revokedByReplacement) {
                    "This account has been signed in on another device, so JipJip stopped the VPN here. Sign in again on this device to reconnect."
                } else {
                    "You are no longer protected. This device's access was ended, so JipJip stopped the VPN. Sign in again to reconnect."
                },
            )
            // revoking stays true until the REVOKED state has been published.
            revoking = false
        }
    }

    internal fun onFailed() {
        val node = _state.value.selectedNode
        // A non-null start time means this attempt has not been reported yet. record() clears it,
        // so a repeated failure callback does not send a second report.
        if (attemptStartedAt != null && node != null) {
            record(node, AttemptResult.FAILURE, FailureStage.UNKNOWN)
        }
        // Keep any more specific message already set for this failure instead of replacing it with
        // the generic one.
        if (_state.value.errorMessage == null) {
            setError("Connection failed. See Diagnostics for details.")
        }
    }

    internal fun setError(text: String) {
        _state.value = _state.value.copy(errorMessage = text)
    }

    /** Build and send one redacted report for the current attempt, then clear its start time. */
    private fun record(
        node: VpnNode?,
        result: AttemptResult,
        stage: FailureStage,
        connectedExitIp: String? = null,
        errorType: String? = null,
        errorMessage: String? = null,
    ) {
        // With no node there is no report, and the start time is left in place.
        node ?: return
        // Without a start time the attempt is stamped now, so its reported duration is close to
        // zero.
        val startedAt = attemptStartedAt ?: clock()
        reporter.report(
            ConnectionReport(
                "$startedAt-${node.id}",
                deviceId,
                appVersion,
                engineMode,
                node.transport,
                node.id,
                runCatching { networkTypeProvider?.current() }.getOrNull(),
                startedAt,
                clock(),
                result,
                stage,
                Redaction.redactIp(connectedExitIp),
                _state.value.reconnectCount,
                errorType,
                Redaction.redactMessage(errorMessage),
                attemptedNodeIds.toList(),
                Redaction.redactIp(connectedExitIp),
                appVersionCode.takeIf { it > 0 },
                deviceAbi,
                androidVersion,
                _state.value.diagnostic,
                if (_state.value.autoSelected) "auto" else "pinned",
                attemptUsingFallback,
                attemptConfig?.transport,
            ),
        )
        // Clearing the start time ends the attempt, so later calls to onFailed() report nothing
        // until a new start time is set.
        attemptStartedAt = null
    }

    /**
     * The QuotaExhausted branch comes first because `when` takes the first matching branch. It
     * builds its text from the quota reset time.
     */
    private fun message(e: Throwable): String = when (e) {
        is ConnectConfigError.QuotaExhausted ->
            JipJipCopy.quotaExhausted(QuotaInfo.formatResetDate(e.resetAtEpoch))
        is ConnectConfigError -> e.message ?: "Could not get connect config."
        is VpnError.NoUsableConfig -> "This node has no usable config yet (add debug config or wire the backend)."
        is VpnError.ConfigExpired -> "Your connection config has expired. Please try again."
        is VpnError.CoreUnavailable -> "Tunnel core not integrated: ${e.detail}"
        is VpnError.NotPrepared -> "VPN permission is required."
        else -> e.message ?: "Something went wrong."
    }

    /**
     * Config errors carry their own stage. Unmapped throwables are reported as UNKNOWN.
     */
    private fun stageFor(e: Throwable): FailureStage = when (e) {
        is ConnectConfigError -> e.stage
        is VpnError.NoUsableConfig -> FailureStage.CONFIG_MISSING
        is VpnError.ConfigExpired -> FailureStage.CONFIG_EXPIRED
        is VpnError.NotPrepared -> FailureStage.VPN_PERMISSION
        is VpnError.CoreUnavailable -> FailureStage.CORE_LOAD
        else -> FailureStage.UNKNOWN
    }

    internal companion object {
        const val AUTO_ID = "auto"

        private const val SESSION_LOG_TAG = "JipJipSession"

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
         * They also route a device replacement to onSessionRevoked().
         */
        val HEALTH_WATCHED_STATES = setOf(
            ConnectionStatus.CONNECTED,
            ConnectionStatus.CONNECTED_NO_INTERNET,
            ConnectionStatus.CONNECTION_UNAVAILABLE,
        )
    }
}
