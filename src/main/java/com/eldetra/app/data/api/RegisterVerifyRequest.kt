/*
 * Serializable body pairing an email with a code; both fields are required, with no defaults.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterVerifyRequest(val email: String, val code: String)
