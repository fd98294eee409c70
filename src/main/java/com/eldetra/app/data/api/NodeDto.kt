package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

/** One VPN node. */
@Serializable
data class NodeDto(
    val id: String,
    val name: String,
    val region: String = "",
    val tier: String = "",
    val protocol: String = "",
    val health: String = "",
)
