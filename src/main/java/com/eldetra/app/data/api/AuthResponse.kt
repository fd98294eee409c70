/*
 * Decodes a reply carrying a user, a token and an optional refresh token.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * refresh_token defaults to null, so replies that omit it still decode.
 */
@Serializable
data class AuthResponse(
  val user: UserDto,
  val token: String,
  val refresh_token: String? = null,
)
