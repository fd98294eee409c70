package com.eldetra.app.data.api

/**
 * The REST API origin.
 *
 * [BASE_URL] is HTTPS-only; every endpoint is a path appended to this origin.
 * The JVM system property `eldetra.backend.url` (e.g. `http://127.0.0.1:8080`) points every
 * server address of the app at one server on this machine; unset, each address stays as given.
 */
object ApiConfig {
  /** The local server from `eldetra.backend.url`, or null when the property is unset or blank. */
  val LOCAL_URL: String? get() = System.getProperty("eldetra.backend.url")?.trimEnd('/')?.takeIf { it.isNotBlank() }

  /**
   * No trailing slash here, so appended endpoint paths must begin with "/".
   */
  val BASE_URL get() = local("https://api.vpn-service.example")

  /** [url] with its scheme and host swapped for [LOCAL_URL] (path kept), or [url] unchanged when unset. */
  fun local(url: String): String = LOCAL_URL?.let { it + java.net.URI(url).rawPath.orEmpty() } ?: url
}
