/*
 * Serializable registration payload: installation_id and platform are required, and the two
 * optional fields default to null.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegisterRequest(
    val installation_id: String,
    val platform: String,
    val app_version: String? = null,
    val device_name_optional: String? = null,
)
