package com.eldetra.app.jipjip.diagnostics

import kotlinx.serialization.json.JsonObject

/**
 * Retry queue for report payloads that have not been delivered yet.
 */
interface ReportSpool {
    /** Append one payload, evicting oldest beyond the capacity bound. */
    fun add(payload: JsonObject)

    /** A snapshot of pending payloads, oldest first. */
    fun pending(): List<JsonObject>

    /** Remove previously-pending payloads that were just delivered. */
    fun delivered(payloads: List<JsonObject>)

    /** Drop everything. */
    fun clear()

    /** Stores nothing. */
    object None : ReportSpool {
        // Payloads are discarded, so pending() is always empty and nothing is ever retried.
        override fun add(payload: JsonObject) = Unit
        override fun pending(): List<JsonObject> = emptyList()
        override fun delivered(payloads: List<JsonObject>) = Unit
        override fun clear() = Unit
    }
}
