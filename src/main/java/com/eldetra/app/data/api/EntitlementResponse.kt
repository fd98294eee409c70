/*
 * Serializable envelope whose only property, entitlement, holds the decoded EntitlementDto.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class EntitlementResponse(val entitlement: EntitlementDto)
