package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

/** Body of the logout request. */
@Serializable
data class LogoutRequest(val refresh_token: String)
