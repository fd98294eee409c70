/*
 * Asks the auth gateway for a password-reset email and records the outcome in the view model's
 * state, clearing resetBusy on every path.
 */
package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.VerificationUnsupportedException

internal suspend fun JipJipViewModel.runRequestPasswordReset(auth: JipJipAuthGateway, address: String) {
    try {
        auth.requestPasswordReset(address)
        // On success, any error left from an earlier attempt is cleared.
        _state.value = _state.value.copy(
            resetBusy = false,
            pendingResetEmail = address,
            resetError = null
        )
    } catch (e: VerificationUnsupportedException) {
        // This handler must precede the general Exception catch, or an unsupported server would
        // get the generic connection message instead.
        _state.value =
            _state.value.copy(
                resetBusy = false,
                resetError = "This server doesn't support password reset by email yet."
            )
    } catch (e: Exception) {
        _state.value =
            _state.value.copy(
                resetBusy = false,
                resetError = "Couldn't reach JipJip. Check your connection and try again."
            )
    }
}
