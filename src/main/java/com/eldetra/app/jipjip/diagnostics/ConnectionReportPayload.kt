/*
 * Turns a connection report into a snake_case JSON object and checks a finished object for
 * secret-looking content. build writes most fields every time and adds the optional ones only when
 * they are non-null. looksSecretBearing scans the object's top-level keys and primitive values and
 * returns true on the first hit.
 */
package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.jipjip.model.ConnectionReport
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Builds a wire-friendly JSON object for a report and double-checks it carries nothing secret.
 */
object ConnectionReportPayload {

    // Keys that must never appear in a payload; matched exactly after lowercasing.
    private val FORBIDDEN_KEYS = setOf(
        "uuid", "ws_path", "wspath", "token", "connect_token", "access_token",
        "refresh_token", "password", "connect_config", "credential", "secret",
    )
    /**
     * Matches five hyphen-separated hex groups of 8, 4, 4, 4 and 12 digits anywhere in a value.
     */
    private val UUID_REGEX =
        Regex("[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}")
    /**
     * Matches a slash followed by at least six letters, digits, underscores or hyphens, so a value
     * such as "/abcdef" is flagged.
     */
    private val WS_PATH_REGEX = Regex("/[A-Za-z0-9_-]{6,}")
    private val JWT_REGEX = Regex("eyJ[A-Za-z0-9_-]{6,}\\.[A-Za-z0-9_-]{6,}\\.")

    /** Wire shape (snake_case) of a report. */
    fun build(r: ConnectionReport): JsonObject = buildJsonObject {
        put("attempt_id", r.attemptId); put("device_id", r.deviceId); put("node_id", r.nodeId)
        put("app_version", r.appVersion); put("engine", r.engine); put("transport", r.transport.name)
        r.networkType?.let { put("network_type", it) }
        put("started_at", r.startTimeEpochMs); put("ended_at", r.endTimeEpochMs)
        put("result", r.result.name); put("failure_stage", r.failureStage.name)
        put("exit_ip_redacted", r.exitIpRedacted ?: "")
        put("reconnect_count", r.reconnectCount)
        r.exceptionClass?.let { put("exception_class", it) }
        r.redactedMessage?.let { put("redacted_message", it) }
        put("selected_node_id", r.selectedNodeId)
        putJsonArray("attempted_node_ids") { r.attemptedNodeIds.forEach { add(it) } }
        // Repeats redactedMessage under a second key, so both keys appear together or not at all.
        r.redactedMessage?.let { put("failure_reason", it) }
        // redacted verified exit IP
        r.verifyExitIpRedacted?.let { put("verify_exit_ip", it) }
        // app_version_code carried separately from app_version.
        r.appVersionCode?.let { put("app_version_code", it) }
        r.deviceAbi?.let { put("device_abi", it) }
        r.androidVersion?.let { put("android_version", it) }
        r.diagnosticCategory?.let { put("diagnostic_category", it.name) }
        r.connectionMode?.let { put("connection_mode", it) }
        put("used_fallback_entry", r.usedFallbackEntry)
        put("entry_mode", r.entryMode)
        // active_transport uses wireName, while transport above uses the enum name.
        r.activeTransport?.let { put("active_transport", it.wireName) }
    }

    /** true if the payload contains a forbidden key or a UUID/path/token-like value. */
    fun looksSecretBearing(payload: JsonObject): Boolean {
        for (k in payload.keys) {
            // Lowercasing lets "Token" match, but the match is exact, so a key such as
            // "user_token" passes.
            if (k.lowercase() in FORBIDDEN_KEYS) return true
        }
        for (v in payload.values) {
            // jsonPrimitive throws for arrays and objects, so values like attempted_node_ids are
            // skipped rather than scanned.
            val text = try { v.jsonPrimitive.content } catch (e: Throwable) { null } ?: continue
            if (UUID_REGEX.containsMatchIn(text) || WS_PATH_REGEX.containsMatchIn(text) ||
                JWT_REGEX.containsMatchIn(text)
            ) return true
        }
        return false
    }
}
