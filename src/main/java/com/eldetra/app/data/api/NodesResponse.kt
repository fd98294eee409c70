/*
 * Serializable wrapper for the backend's node list; an absent nodes field decodes as an empty
 * list.
 */
package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

@Serializable
data class NodesResponse(
    val nodes: List<NodeDto> = emptyList(),
)
