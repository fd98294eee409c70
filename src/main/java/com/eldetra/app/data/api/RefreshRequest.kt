/*
 * Serializable body that sends the refresh token, keyed by its snake_case property name.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class RefreshRequest(val refresh_token: String)
