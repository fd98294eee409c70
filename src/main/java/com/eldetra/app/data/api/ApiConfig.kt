package com.eldetra.app.data.api

/**
 * The REST API origin.
 *
 * [BASE_URL] is HTTPS-only; every endpoint is a path appended to this origin.
 */
object ApiConfig {
  /**
   * No trailing slash here, so appended endpoint paths must begin with "/".
   */
  val BASE_URL = "https://api.vpn-service.example"
}
