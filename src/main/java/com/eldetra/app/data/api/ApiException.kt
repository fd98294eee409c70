package com.eldetra.app.data.api

import java.io.IOException

/**
 * A non-2xx API response surfaced as an exception. Carries the HTTP status and
 * the backend's error [code], if any.
 */
class ApiException(
  val status: Int,
  message: String,
  val code: String? = null,
) : IOException(message)
