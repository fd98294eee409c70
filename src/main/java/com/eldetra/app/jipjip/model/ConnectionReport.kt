/*
 * Captures one connection attempt's diagnostics as an immutable record: identifiers, timing,
 * outcome, failure stage and redacted network details. Only the first fifteen parameters lack
 * defaults, so callers may pass just those. Two computed properties give read-only views of nodeId
 * and usedFallbackEntry.
 */
package com.eldetra.app.jipjip.model

/** Diagnostics record for a single connection attempt. */
data class ConnectionReport(
    val attemptId: String,
    val deviceId: String,
    val appVersion: String,
    val engine: String,
    val transport: Transport,
    val nodeId: String,                 // == selectedNodeId
    val networkType: String?,
    val startTimeEpochMs: Long,
    val endTimeEpochMs: Long?,
    val result: AttemptResult,
    val failureStage: FailureStage,
    val exitIpRedacted: String?,
    val reconnectCount: Int,
    val exceptionClass: String?,
    val redactedMessage: String?,
    val attemptedNodeIds: List<String> = emptyList(),
    val verifyExitIpRedacted: String? = null,
    val appVersionCode: Int? = null,
    val deviceAbi: String? = null,
    val androidVersion: String? = null,
    val diagnosticCategory: DiagnosticCategory? = null,
    val connectionMode: String? = null,
    val usedFallbackEntry: Boolean = false,
    val activeTransport: Transport? = null
) {
    /**
     * Alias of nodeId under the selected-node name. It is declared in the body rather than the
     * constructor, so equals and copy ignore it.
     */
    val selectedNodeId: String get() = nodeId
    /** Which entry point the tunnel used. */
    val entryMode: String get() = if (usedFallbackEntry) "backup" else "primary"
}
