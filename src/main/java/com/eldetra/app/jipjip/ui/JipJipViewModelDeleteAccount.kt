/*
 * Deletes the account through the auth gateway and updates the view model's state; sign-out
 * follows only a successful deletion, and every outcome clears deleteBusy.
 */
package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.WrongPasswordException

internal suspend fun JipJipViewModel.runDeleteAccount(auth: JipJipAuthGateway, password: String) {
    try {
        auth.deleteAccount(password)
        _state.value = _state.value.copy(showDeleteAccount = false, deleteBusy = false, deleteError = null)
        signOut()
    } catch (e: WrongPasswordException) {
        // This catch comes before the general Exception handler, so a wrong password maps to
        // WRONG_PASSWORD rather than FAILED.
        _state.value = _state.value.copy(deleteBusy = false, deleteError = DeleteError.WRONG_PASSWORD)
    } catch (e: Exception) {
        _state.value = _state.value.copy(deleteBusy = false, deleteError = DeleteError.FAILED)
    }
}
