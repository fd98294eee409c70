package com.eldetra.app.jipjip.ui

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.EmailAlreadyRegisteredException
import com.eldetra.app.jipjip.auth.InvalidVerificationCodeException
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.VerificationResendThrottledException
import com.eldetra.app.jipjip.auth.VerificationUnsupportedException
import com.eldetra.app.jipjip.config.CachedEntitlementStore
import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.Entitlement
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * A null authGateway turns resend, delete and gateway logout into no-ops, so the view model also
 * works without an auth backend.
 */
class JipJipViewModel(
    private val authGateway: JipJipAuthGateway?,
    private val cachedEntitlementStore: CachedEntitlementStore,
) : ViewModel() {

    private val _state = MutableStateFlow(JipJipUiState())

    private var resendCountdownJob: Job? = null

    private var revokedByReplacement = false

    fun resendCode() {
        val gateway = authGateway ?: return
        val email = _state.value.pendingVerifyEmail ?: return
        // No resend while the cooldown is running. This guard and the countdown together limit
        // requests to one per 60 seconds.
        if (_state.value.resendSecondsLeft > 0) return

        viewModelScope.launch {
            _state.value = _state.value.copy(
                isResendingCode = true,
                authMessage = null,
            )
            try {
                gateway.resendCode(email)
                _state.value = _state.value.copy(isResendingCode = false)
                // The cooldown starts only after a successful send. Other failures leave resend
                // available at once so the user can retry.
                startResendCountdown()
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isResendingCode = false,
                    authMessage = resendErrorMessage(e),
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
            isResendingCode = false,
            authMessage = null,
            resendSecondsLeft = 0,
        )
    }

    private fun completeSignedInSession() {
        cancelResendCountdown()
        _state.value = _state.value.copy(
            isSignedIn = true,
            isAuthLoading = false,
            authError = null,
            authMode = AuthMode.SIGN_IN,
            pendingVerifyEmail = null,
            isResendingCode = false,
            authMessage = null,
            resendSecondsLeft = 0,
            isAuthSheetVisible = false,
        )
        // Runs after isSignedIn is set, so account and node loading see the signed-in state.
        refreshAccount()
        loadNodes()
    }

    private fun enterPendingVerify(email: String, message: String) {
        _state.value = _state.value.copy(
            isAuthLoading = false,
            authError = null,
            pendingVerifyEmail = email,
            isResendingCode = false,
            authMessage = message,
            isAuthSheetVisible = false,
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
        _state.value = _state.value.copy(resendSecondsLeft = 60)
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
        // With a tunnel up or changing state, onSessionRevoked() takes over.
        if (_state.value.status in HEALTH_WATCHED_STATES ||
            _state.value.status == ConnectionStatus.CONNECTED
        ) {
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
    private fun handleSessionExpired(reason: String) {
        Log.w(SESSION_LOG_TAG, "session ended: $reason")
        // Local state is reset even when there is no gateway to log out.
        authGateway?.logout()
        cancelResendCountdown()
        // A failure while clearing the cache must not stop the state reset below.
        runCatching { cachedEntitlementStore.clear() }
        _state.value = _state.value.copy(
            nodes = emptyList(),
            isLoadingNodes = false,
            hasLoadedNodes = false,
            selectedNode = null,
            account = Account.GUEST,
            entitlement = Entitlement.FREE_DEFAULT,
            isSignedIn = false,
            authError = "Your session expired. Please sign in again.",
            authMode = AuthMode.SIGN_IN,
            pendingVerifyEmail = null,
            isResendingCode = false,
            authMessage = null,
            resendSecondsLeft = 0,
            isAuthSheetVisible = true,
            isAccountScreenVisible = false,
            subscriptionInfo = null,
            isSubscriptionSheetVisible = false,
            isPurchasing = false,
            purchaseError = null,
        )
    }

    fun deleteAccount(password: String) {
        val gateway = authGateway ?: return
        _state.value = _state.value.copy(isDeletingAccount = true, deleteAccountError = null)
        viewModelScope.launch {
            try {
                gateway.deleteAccount(password)
                // The sign-out reset leaves the delete dialog flags alone, so they are cleared
                // afterwards.
                handleSessionExpired("account-deleted")
                _state.value = _state.value.copy(
                    isDeleteAccountVisible = false,
                    isDeletingAccount = false,
                )
            } catch (e: Exception) {
                // e.message may be null, which leaves deleteAccountError null.
                _state.value = _state.value.copy(isDeletingAccount = false, deleteAccountError = e.message)
            }
        }
    }

    fun openDeleteAccount() {
        _state.value = _state.value.copy(isDeleteAccountVisible = true, deleteAccountError = null)
    }

    fun dismissDeleteAccount() {
        _state.value = _state.value.copy(isDeleteAccountVisible = false, deleteAccountError = null)
    }

    companion object {
        private const val SESSION_LOG_TAG = "JipJipSession"

        /**
         * The transitional tunnel states; together with CONNECTED they route a device replacement
         * to onSessionRevoked().
         */
        val HEALTH_WATCHED_STATES: Set<ConnectionStatus> = setOf(
            ConnectionStatus.DISCONNECTING,
            ConnectionStatus.CONNECTING,
        )
    }
}
