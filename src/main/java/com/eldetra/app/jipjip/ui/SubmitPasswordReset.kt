/*
 * Passes the trimmed code and new password to the auth gateway and maps the outcome onto the view
 * model's state. Success and every handled failure clear resetBusy, and each failure kind gets its
 * own fixed message.
 */
package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.auth.InvalidVerificationCodeException
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.VerificationResendThrottledException
import kotlinx.coroutines.CancellationException

/**
 * Complete the signed-out password-reset action. On success the UI falls back
 * to the sign-in screen in a signed-out state.
 */
internal suspend fun submitPasswordReset(
    model: JipJipViewModel,
    auth: JipJipAuthGateway,
    email: String,
    code: String,
    newPassword: String,
) {
    try {
        // Only the code is trimmed; the email and password are passed as given.
        auth.resetPassword(email, code.trim(), newPassword)
        model._state.value = model._state.value.copy(
            loggedIn = false,
            authMode = AuthMode.SIGN_IN,
            pendingResetEmail = null,
            resetBusy = false,
            resetError = null,
            resetNotice = "Your password has been changed. Sign in with the new one.",
        )
    } catch (_: InvalidVerificationCodeException) {
        model._state.value = model._state.value.copy(resetBusy = false, resetError = "That code is wrong or has expired.")
    } catch (_: VerificationResendThrottledException) {
        model._state.value = model._state.value.copy(resetBusy = false, resetError = "Too many attempts. Please wait and try again.")
    } catch (_: IllegalArgumentException) {
        // Any IllegalArgumentException from the gateway is shown as the minimum-length password
        // message.
        model._state.value = model._state.value.copy(resetBusy = false, resetError = "Choose a password of at least 8 characters.")
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation is not caught by the generic Exception handler
        // below.
        throw e
    } catch (_: Exception) {
        model._state.value = model._state.value.copy(resetBusy = false, resetError = "Couldn't change the password. Try again.")
    }
}
