/*
 * Serializable pair of email and password, encoded under keys of the same names.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class Credentials(
    val email: String,
    val password: String,
)
