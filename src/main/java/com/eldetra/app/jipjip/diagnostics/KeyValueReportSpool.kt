package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.data.KeyValueStore
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * [ReportSpool] backed by a [KeyValueStore]: a bounded queue of report payloads
 * kept as a JSON array under one key. Oldest entries are evicted first once
 * [capacity] is exceeded.
 *
 * Thread-safe via a single monitor. Storage I/O failures are swallowed.
 */
class KeyValueReportSpool(private val store: KeyValueStore,
                          private val key: String = DEFAULT_KEY,
                          private val capacity: Int = DEFAULT_CAPACITY) : ReportSpool {

    private val json = Json { ignoreUnknownKeys = true }
    private val lock = Any()

    override fun add(payload: JsonObject) {
        // Payloads that look like they carry secrets are never stored.
        if (ConnectionReportPayload.looksSecretBearing(payload)) return
        synchronized(lock) {
            // The read, append, trim and write happen under one lock so concurrent adds can't drop
            // each other's entries. With 50 stored, a new payload evicts the oldest.
            write((read() + payload).takeLast(capacity))
        }
    }
    override fun pending(): List<JsonObject> = synchronized(lock) { read() }

    override fun delivered(payloads: List<JsonObject>) {
        if (payloads.isEmpty()) return
        synchronized(lock) {
            // Drop delivered entries by full equality; entries added since the
            // snapshot are kept.
            val delivered = payloads.toSet()
            // Matching is by value, so equal payloads are all removed even if only one copy was
            // delivered.
            write(read().filterNot { it in delivered })
        }
    }

    override fun clear() {
        synchronized(lock) { runCatching { store.remove(key) } }
    }

    /**
     * A missing, corrupt or non-array value reads as empty, and the next write replaces it.
     */
    private fun read(): List<JsonObject> = runCatching {
        val raw = store.getString(key) ?: return emptyList()
        (json.parseToJsonElement(raw) as JsonArray).map { it.jsonObject }
    }.getOrElse { emptyList() }

    private fun write(payloads: List<JsonObject>) {
        runCatching {
            // An empty queue removes the key instead of storing an empty array.
            if (payloads.isEmpty()) store.remove(key)
            else store.putString(key, JsonArray(payloads).toString())
        }
    }

    companion object {
        const val DEFAULT_KEY = "jipjip.reportSpool"
        const val DEFAULT_CAPACITY = 50
    }
}
