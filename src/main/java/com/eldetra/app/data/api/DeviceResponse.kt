/*
 * Serializable envelope whose only property, device, holds the DeviceDto decoded from the payload.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class DeviceResponse(val device: DeviceDto)
