/*
 * Serializable entitlement record: only tier must be present, and any other missing field takes
 * its declared default.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EntitlementDto(
    val tier: String,
    val status: String = "",
    val active_until: String? = null,
    val max_devices: Int = 0,
)
