/*
 * Decoded refresh reply: token is required, and an absent refresh_token decodes as null.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshResponse(
    val token: String,
    val refresh_token: String? = null,
)
