package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.config.RuntimeConnectConfig
import com.eldetra.app.jipjip.diagnostics.ConnectionReporter
import com.eldetra.app.jipjip.diagnostics.Redaction
import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.ConnectionReport
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.QuotaInfo
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.platform.NetworkTypeProvider
import com.eldetra.app.jipjip.vpn.VpnError
import kotlinx.coroutines.flow.MutableStateFlow

class JipJipViewModel(
    private val reporter: ConnectionReporter,
    private val engineMode: String,
    private val appVersion: String,
    private val deviceId: String,
    private val appVersionCode: Int = 0,
    private val deviceAbi: String = "",
    private val androidVersion: String = "",
    private val networkTypeProvider: NetworkTypeProvider? = null,
    private val clock: () -> Long = System::currentTimeMillis,
) : ViewModel() {

    internal val _state = MutableStateFlow(JipJipUiState())
    private val attemptedNodeIds = mutableListOf<String>()
    private var attemptUsingFallback = false
    private var attemptConfig: RuntimeConnectConfig? = null
    private var attemptStartedAt: Long? = null

    internal fun onFailed() {
        val node = _state.value.selectedNode
        // A non-null start time means this attempt has not been reported yet. record() clears it,
        // so a repeated failure callback does not send a second report.
        if (attemptStartedAt != null && node != null) {
            record(node, AttemptResult.FAILURE, FailureStage.UNKNOWN)
        }
        // Keep any more specific message already set for this failure instead of replacing it with
        // the generic one.
        if (_state.value.errorMessage == null) {
            setError("Connection failed. See Diagnostics for details.")
        }
    }

    internal fun setError(text: String) {
        _state.value = _state.value.copy(errorMessage = text)
    }

    /** Build and send one redacted report for the current attempt, then clear its start time. */
    private fun record(
        node: VpnNode?,
        result: AttemptResult,
        stage: FailureStage,
        connectedExitIp: String? = null,
        errorType: String? = null,
        errorMessage: String? = null,
    ) {
        // With no node there is no report, and the start time is left in place.
        node ?: return
        // Without a start time the attempt is stamped now, so its reported duration is close to
        // zero.
        val startedAt = attemptStartedAt ?: clock()
        reporter.report(
            ConnectionReport(
                "$startedAt-${node.id}",
                deviceId,
                appVersion,
                engineMode,
                node.transport,
                node.id,
                runCatching { networkTypeProvider?.current() }.getOrNull(),
                startedAt,
                clock(),
                result,
                stage,
                Redaction.redactIp(connectedExitIp),
                _state.value.reconnectCount,
                errorType,
                Redaction.redactMessage(errorMessage),
                attemptedNodeIds.toList(),
                Redaction.redactIp(connectedExitIp),
                appVersionCode.takeIf { it > 0 },
                deviceAbi,
                androidVersion,
                _state.value.diagnostic,
                if (_state.value.autoSelected) "auto" else "pinned",
                attemptUsingFallback,
                attemptConfig?.transport,
            ),
        )
        // Clearing the start time ends the attempt, so later calls to onFailed() report nothing
        // until a new start time is set.
        attemptStartedAt = null
    }

    /**
     * The QuotaExhausted branch comes first because `when` takes the first matching branch. It
     * builds its text from the quota reset time.
     */
    private fun message(e: Throwable): String = when (e) {
        is ConnectConfigError.QuotaExhausted ->
            JipJipCopy.quotaExhausted(QuotaInfo.formatResetDate(e.resetAtEpoch))
        is ConnectConfigError -> e.message ?: "Could not get connect config."
        is VpnError.NoUsableConfig -> "This node has no usable config yet (add debug config or wire the backend)."
        is VpnError.ConfigExpired -> "Your connection config has expired. Please try again."
        is VpnError.CoreUnavailable -> "Tunnel core not integrated: ${e.detail}"
        is VpnError.NotPrepared -> "VPN permission is required."
        else -> e.message ?: "Something went wrong."
    }

    /**
     * Config errors carry their own stage. Unmapped throwables are reported as UNKNOWN.
     */
    private fun stageFor(e: Throwable): FailureStage = when (e) {
        is ConnectConfigError -> e.stage
        is VpnError.NoUsableConfig -> FailureStage.CONFIG_MISSING
        is VpnError.ConfigExpired -> FailureStage.CONFIG_EXPIRED
        is VpnError.NotPrepared -> FailureStage.VPN_PERMISSION
        is VpnError.CoreUnavailable -> FailureStage.CORE_LOAD
        else -> FailureStage.UNKNOWN
    }

    internal companion object {
        val HEALTH_WATCHED_STATES: Set<ConnectionStatus> = setOf(ConnectionStatus.CONNECTED)
    }

}
