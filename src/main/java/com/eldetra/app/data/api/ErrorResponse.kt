package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * Structured error payload. `code` is a machine identifier alongside the
 * human-readable `error` message.
 */
@Serializable
data class ErrorResponse(
    val error: String = "",
    val code: String = "",
)
