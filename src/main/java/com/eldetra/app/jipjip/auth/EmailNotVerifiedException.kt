package com.eldetra.app.jipjip.auth

/**
 * Login refused because the account's email has not been verified yet.
 * [email] is the address.
 */
class EmailNotVerifiedException(val email: String) : Exception("email_not_verified")
