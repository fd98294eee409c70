/*
 * Serializable request body that carries one node identifier under the JSON key node_id.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class ConnectTokenRequest(val node_id: String)
