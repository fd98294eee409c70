/*
 * Decoded connect-token response; a missing expires_at key decodes as an empty string.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ConnectTokenResponse(
    val connect_token: String,
    val expires_at: String = "",
    val node: ConnectNodeDto,
)
