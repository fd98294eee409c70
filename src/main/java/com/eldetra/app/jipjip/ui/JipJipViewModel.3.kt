package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.EmailNotVerifiedException
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.config.CachedEntitlement
import com.eldetra.app.jipjip.config.CachedEntitlementStore
import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.Entitlement
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.platform.NetworkTypeProvider
import com.eldetra.app.jipjip.platform.NetworkUsabilityProvider
import com.eldetra.app.jipjip.vpn.ReconnectPolicy
import com.eldetra.app.jipjip.vpn.ReconnectTrigger
import com.eldetra.app.jipjip.vpn.VpnEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

@Suppress("LongParameterList") class JipJipViewModel(
    private val engine: VpnEngine,
    private val authGateway: JipJipAuthGateway?,
    private val cleanupAction: () -> Unit,
    private val cachedEntitlementStore: CachedEntitlementStore,
    // Supplies the retry decision and the backoff delay for automatic reconnects.
    private val reconnectPolicy: ReconnectPolicy,
    // Probes the current default-network transport; null disables this check.
    private val networkTypeProvider: NetworkTypeProvider?,
    // Reports whether the default network is validated; null disables this check.
    private val networkUsability: NetworkUsabilityProvider?,
    private val clock: () -> Long,
) : ViewModel() {
    private val _state = MutableStateFlow(JipJipUiState())

    private var exitIpFetched = false

    private var attemptActive = false
    private var failoverIndex = 0

    // Ordered failover chain walked during a recovery; empty until one is built.
    private var failoverQueue: List<VpnNode> = emptyList()

    // True while a failover reconnect is in flight.
    private var failingOver = false

    // Consecutive reconnect attempts since the last loss, for the bounded backoff.
    private var transitionReconnectAttempt = 0

    /** True when there is no current network or the current one is known to be unvalidated. */
    private fun noUsableNetwork(): Boolean {
        // A null provider skips this check, so only a known transport and a validated network keep
        // this false.
        val noTransport = networkTypeProvider != null && networkTypeProvider.current() == null
        // A null provider yields null, not false, so a missing usability probe never marks the
        // network unusable.
        val notValidated = networkUsability?.isValidated() == false
        return noTransport || notValidated
    }

    private fun wasActiveSession(): Boolean =
        _state.value.status == ConnectionStatus.CONNECTED ||
            _state.value.status == ConnectionStatus.CONNECTED_NO_INTERNET

    /**
     * Reconnect to the selected node with backoff while the policy allows it; otherwise
     * give up, keep the tunnel marked as connected without internet and show an error.
     */
    private fun autoReconnect(trigger: ReconnectTrigger) {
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
        } else if (!_state.value.status.isActive()) {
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
            _state.value = _state.value.copy(signingIn = true, authError = null, awaitingVerification = false)
            try {
                // Only the email is trimmed; the password is passed exactly as entered.
                auth.login(email.trim(), password)
                _state.value = _state.value.copy(isSignedIn = true, signingIn = false)
                refreshAccount()
                loadNodes()
            } catch (e: EmailNotVerifiedException) {
                enterPendingVerify(
                    e.email.ifBlank { email.trim() },
                    "This account isn't verified yet \u2014 we've emailed you a new code.",
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(signingIn = false, authError = signInErrorMessage(e))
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
                entitlementConfirmed = true,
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
}
