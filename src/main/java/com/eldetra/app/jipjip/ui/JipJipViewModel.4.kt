package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.JipJipRegisterOutcome
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.Entitlement
import com.eldetra.app.jipjip.model.Plan
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class JipJipViewModel(
    private val authGateway: JipJipAuthGateway? = null,
) : ViewModel() {
    private val _state = MutableStateFlow(JipJipUiState())

    // Refreshes the signed-in account (/me) and its entitlement so the account
    // surfaces mirror server-side changes within the session.
    fun refreshAccount() {
        // Without a gateway, every auth action here does nothing.
        val gateway = authGateway ?: return
        if (!_state.value.loggedIn) return
        viewModelScope.launch {
            _state.value = _state.value.copy(authSubmitting = true, degradedBanner = null)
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
                    _state.value = _state.value.copy(authSubmitting = false)
                    return@launch
                }

                val accountModel = Account(
                    displayName = me.email,
                    email = me.email,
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
                    authSubmitting = false,
                    degradedBanner = null,
                    entitlementConfirmed = true,
                    entitlementUnconfirmed = false,
                )
                // A 0 (no cap supplied) is ignored.
                if (ent.maxDevices > 0) {
                    _state.value = _state.value.copy(maxDevices = ent.maxDevices)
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
                    authSubmitting = false,
                    degradedBanner = if (_state.value.entitlementConfirmed) {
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
            _state.value = _state.value.copy(registerError = error)
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(
                registerSubmitting = true,
                registerError = null,
                verificationResent = false,
            )
            try {
                when (gateway.register(trimmedEmail, password)) {
                    JipJipRegisterOutcome.VerificationSent -> enterPendingVerify(trimmedEmail, null)
                    JipJipRegisterOutcome.SignedIn -> completeSignedInSession()
                }
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    registerSubmitting = false,
                    registerError = registerErrorMessage(e),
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
        if (trimmedCode.length < 6) {
            _state.value = _state.value.copy(verifyError = "Enter the 6-digit code from your email.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(verifySubmitting = true, verifyError = null)
            try {
                gateway.verifyRegister(pendingEmail, trimmedCode)
                completeSignedInSession()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    verifySubmitting = false,
                    verifyError = verifyErrorMessage(e),
                )
            }
        }
    }
}
