/*
 * Serializable device record; a missing platform decodes as empty and a missing app_version as
 * null.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDto(
    val id: String,
    val platform: String = "",
    val app_version: String? = null,
)
