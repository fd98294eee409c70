package com.eldetra.app.data.api

import kotlinx.serialization.Serializable

/**
 * One backend-served exit node. Every field but [id] is defaulted so a
 * response that omits them still decodes.
 */
@Serializable
data class ConnectNodeDto(
  val id: String,
  val name: String = "",
  val region: String = "",
  val tier: String = "",
  val protocol: String = "",
  val host: String = "",
  val port: Int = 0,
)
