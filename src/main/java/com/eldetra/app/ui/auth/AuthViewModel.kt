/*
 * Drives sign-in and registration for the auth screen and publishes one AuthUiState through a
 * read-only StateFlow. switchMode changes the form mode and clears any error. submit marks the
 * state as loading, then calls the repository inside viewModelScope. On success it tries to
 * register the device and then records the signed-in email.
 */
package com.eldetra.app.ui.auth

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.data.AuthRepository
import com.eldetra.app.data.DeviceRepository
import com.eldetra.app.jipjip.ui.AuthMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthViewModel(private val repo: AuthRepository, private val devices: DeviceRepository) : ViewModel() {
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()

    fun switchMode(mode: AuthMode) { _state.value = _state.value.copy(mode = mode, error = null) }

    fun submit(email: String, password: String) {
        // The mode is read before launching, so a switchMode call while the request runs does not
        // change which repository call is made.
        val mode = _state.value.mode
        _state.value = _state.value.copy(loading = true, error = null)
        viewModelScope.launch {
            runCatching {
                if (mode == AuthMode.REGISTER) repo.register(email, password).email
                else repo.login(email, password).email
            }.onSuccess { signedInEmail ->
                // Register this device (best-effort); a failure here does not fail the sign-in.
                runCatching { devices.registerThisDevice() }
                    .onFailure { Log.w("AuthViewModel", "device registration failed: ${it.message}") }
                _state.value = _state.value.copy(loading = false, email = signedInEmail)
            }.onFailure {
                // A failure with a null message still sets a fallback error text.
                _state.value = _state.value.copy(loading = false, error = it.message ?: "Something went wrong")
            }
        }
    }
}
