/*
 * Serializable body with one required email; unlike RegisterAck, a missing email fails decoding.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RegisterResendRequest(val email: String)
