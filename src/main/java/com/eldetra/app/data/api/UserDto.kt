/*
 * Serializable user record that kotlinx.serialization decodes from JSON.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * email_verified and status may be absent from input; defaults apply then.
 */
@Serializable data class UserDto(val id: String, val email: String, val email_verified: Boolean = false, val status: String = "")
