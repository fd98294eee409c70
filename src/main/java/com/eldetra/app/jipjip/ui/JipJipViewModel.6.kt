package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.JipJipDeviceInfo
import com.eldetra.app.jipjip.config.CachedEntitlementStore
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.config.ConsentStore
import com.eldetra.app.jipjip.config.SelectedNodeStore
import com.eldetra.app.jipjip.config.VpnDisclosureStore
import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.Entitlement
import com.eldetra.app.jipjip.model.VpnNode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class JipJipViewModel(
    private val disclosureStore: VpnDisclosureStore,
    private val consentStore: ConsentStore,
    /** Session port; null when no endpoint is configured. */
    private val authGateway: JipJipAuthGateway?,
    private val selectedNodeStore: SelectedNodeStore,
    private val cachedEntitlementStore: CachedEntitlementStore,
) : ViewModel() {

    private val _state = MutableStateFlow(JipJipUiState())

    fun acceptTerms() {
        consentStore.acceptTerms()
        _state.value = _state.value.copy(termsAccepted = true)
    }

    fun declineTerms() {
        // Declining only changes UI state; nothing is written to consentStore.
        _state.value = _state.value.copy(declinedTerms = true)
    }

    /**
     * Records acceptance of the VPN disclosure, hides it and resumes a connect attempt that was
     * waiting on it.
     */
    fun acceptVpnDisclosure() {
        disclosureStore.accept()
        consentStore.acceptVpnNotice()
        _state.value = _state.value.copy(shouldShowVpnDisclosure = false)
        // Taken and cleared before connect() runs, so a held request resumes at most once, and a
        // connect that waits on the disclosure again can store itself anew.
        val pending = pendingConnect
        pendingConnect = null
        if (pending != null) { connect(pending) }
    }

    fun dismissVpnDisclosure() {
        // Dismissing drops the held request, so a later accept does not start it.
        pendingConnect = null
        _state.value = _state.value.copy(shouldShowVpnDisclosure = false)
    }

    /** Connect request held back until the VPN disclosure is answered. */
    private var pendingConnect: (((Boolean) -> Unit) -> Unit)? = null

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
        kotlin.runCatching { cachedEntitlementStore.clear() }
        // This returns to sign-in with a guest account and the default free entitlement, and drops
        // the node list and choice.
        _state.value = _state.value.copy(
            connectionStatus = idleStatus(),
            nodes = emptyList(),
            nodesLoading = false,
            nodesRefreshing = false,
            selectedNode = null,
            account = Account.GUEST,
            entitlement = Entitlement.FREE_DEFAULT,
            accountLoading = false,
            authError = null,
            authMode = AuthMode.SIGN_IN,
            authNotice = null,
            authBusy = false,
            verificationEmail = null,
            resendCountdown = 0,
            needsVerification = false,
            passwordExpired = false,
            trialStartedAt = null,
            trialBusy = false,
            trialOffered = false,
            gatedFeature = null,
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
            // pendingResetEmail is set once this call returns, since its result is not inspected.
            gw.requestPasswordReset(normalized)
            _state.value = _state.value.copy(
                pendingResetEmail = normalized,
                resetBusy = false,
            )
        }
    }

    /**
     * Submits the reset code + new password to [JipJipAuthGateway.submitPasswordReset].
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
            when (val result = gw.submitPasswordReset(email, code, newPassword)) {
                is ResetPasswordResult.Success -> {
                    _state.value = _state.value.copy(
                        authMode = AuthMode.SIGN_IN,
                        resetBusy = false,
                        pendingResetEmail = null,
                        resetNotice = "Password updated. Sign in with your new password.",
                    )
                }
                is ResetPasswordResult.Failure -> {
                    _state.value = _state.value.copy(
                        resetBusy = false,
                        resetError = result.message,
                    )
                }
            }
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
            showDeviceRail = true,
            loadDeviceError = null,
            deviceActionMessage = null,
        )
        // Earlier error and action messages are cleared above, so a fresh load starts with no
        // stale text.
        loadDevices()
        refreshAccount()
    }

    /** Hides the device list. */
    fun closeDevices() {
        _state.value = _state.value.copy(
            showDeviceRail = false,
            loadDeviceError = null,
            deviceActionMessage = null,
        )
    }

    /**
     * Fetches the account's devices into [JipJipUiState.registeredDevices].
     * A rejected session ends the session; other failures show an error.
     */
    fun loadDevices() {
        val gw = authGateway ?: return
        viewModelScope.launch {
            // The loading flag is set inside the coroutine, so it is raised again on each reload,
            // including the one after a revoke.
            _state.value = _state.value.copy(deviceLoading = true, loadDeviceError = null)
            try {
                val devices = gw.fetchDevices()
                _state.value = _state.value.copy(
                    registeredDevices = devices,
                    deviceLoading = false,
                )
            } catch (e: ConnectConfigError.AuthRequired) {
                _state.value = _state.value.copy(deviceLoading = false)
                handleSessionExpired("devices-list-401")
            } catch (_: Exception) {
                _state.value = _state.value.copy(
                    deviceLoading = false,
                    loadDeviceError = "Couldn't load your devices. Check your connection and try again.",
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
            loadDeviceError = null,
            revokingDeviceId = device.id,
            deviceActionMessage = null,
        )
        viewModelScope.launch {
            // A failed revoke is ignored here; the reload that follows shows whether the device is
            // still listed.
            kotlin.runCatching { gw.revokeDevice(device.id) }
            _state.value = _state.value.copy(revokingDeviceId = null)
            loadDevices()
        }
    }

    fun selectNode(node: VpnNode) {
        // The choice is stored first and then the idle status is re-derived, before any live
        // tunnel is switched.
        selectedNodeStore.selectedNodeId = node.id
        _state.value = _state.value.copy(selectedNode = node, autoSelect = false)
        reDeriveIdleStatus()
        switchLiveTunnelIfNeeded(node)
    }

    /** Forgets the manual choice and follows the recommended node. */
    fun selectAuto() {
        // If there is no recommended node, selectedNode becomes null and no tunnel switch is
        // tried.
        selectedNodeStore.clear()
        val recommended = _state.value.recommendedNode
        _state.value = _state.value.copy(selectedNode = recommended, autoSelect = true)
        reDeriveIdleStatus()
        if (recommended != null) {
            switchLiveTunnelIfNeeded(recommended)
        }
    }
}
