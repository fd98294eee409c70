package com.eldetra.app.ui.auth

import com.eldetra.app.jipjip.ui.AuthMode

/** Auth form state: [email] is the signed-in (or registered) address once a submit succeeds. */
data class AuthUiState(
    val mode: AuthMode = AuthMode.SIGN_IN,
    val loading: Boolean = false,
    val error: String? = null,
    val email: String? = null,
)
