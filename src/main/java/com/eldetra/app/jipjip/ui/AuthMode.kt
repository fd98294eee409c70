package com.eldetra.app.jipjip.ui

/** Authentication mode: sign in to an existing account or register a new one. */
enum class AuthMode { SIGN_IN, REGISTER }
