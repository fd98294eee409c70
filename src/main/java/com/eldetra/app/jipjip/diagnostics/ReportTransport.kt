package com.eldetra.app.jipjip.diagnostics

import kotlinx.serialization.json.JsonObject

/**
 * Sends one report payload.
 *
 * @return whether the payload was delivered.
 */
interface ReportTransport {
    /**
     * This suspends, so it can only be called from a coroutine.
     */
    suspend fun send(payload: JsonObject): Boolean
}
