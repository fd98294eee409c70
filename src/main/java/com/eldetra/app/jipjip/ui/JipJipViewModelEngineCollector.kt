package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.FailureStageMapper
import com.eldetra.app.jipjip.vpn.ReconnectTrigger
import kotlinx.coroutines.flow.FlowCollector

internal class JipJipViewModelEngineCollector(private val viewModel: JipJipViewModel) : FlowCollector<ConnectionStatus> {
    // Maps the engine's status changes onto the UI state.
    override suspend fun emit(status: ConnectionStatus) {
        when (status) {
            ConnectionStatus.CONNECTED -> viewModel.onConnected()
            ConnectionStatus.FAILED -> {
                // Every status except CONNECTED clears this flag.
                viewModel.exitIpFetched = false
                // Branch order matters: an active attempt takes precedence over a failover, and
                // both over the dropped-session check.
                when {
                    // An active connection attempt: classify the failure and hand it
                    // to the attempt logic.
                    viewModel.attemptActive -> viewModel.failCurrentAttempt(
                        viewModel.activeNode(),
                        FailureStageMapper.fromText(viewModel.engineErrorText()),
                        excClass = null,
                        rawMsg = "engine_failed",
                        null,
                    )
                    // A failover is in progress — stay quiet.
                    viewModel.failingOver -> Unit
                    // Live session dropped. With a usable network it is reconnected
                    // automatically; without one it settles to CONNECTED_NO_INTERNET.
                    viewModel.wasActiveSession() && viewModel._state.value.selectedNode != null -> {
                        if (viewModel.noUsableNetwork()) {
                            // The error is cleared here, and the drop is reported through
                            // setError instead.
                            viewModel._state.value = viewModel._state.value.copy(
                                status = ConnectionStatus.CONNECTED_NO_INTERNET,
                                errorMessage = null,
                            )
                            viewModel.setError("Connection dropped — JipJip reconnects when the network is back.")
                        } else {
                            viewModel.autoReconnect(ReconnectTrigger.CORE_FAILURE)
                        }
                    }
                    else -> {
                        // A failure outside an active session is terminal.
                        viewModel.failoverQueue = emptyList()
                        // The queue is emptied and FAILED stored before onFailed runs, so no other
                        // candidate is tried.
                        viewModel._state.value = viewModel._state.value.copy(status = status)
                        viewModel.onFailed()
                    }
                }
            }
            ConnectionStatus.DISCONNECTED -> {
                viewModel.exitIpFetched = false
                // Ignored while a failover or revoke is in progress, or once revoked.
                if (!viewModel.failingOver && !viewModel.revoking &&
                    viewModel._state.value.status != ConnectionStatus.REVOKED
                ) {
                    // A node list being loaded keeps LOADING_NODES; otherwise settle to
                    // READY when a node is selected.
                    val settleStatus = when {
                        // A disconnect while nodes are loading must not end the LOADING_NODES
                        // state early.
                        viewModel._state.value.status == ConnectionStatus.LOADING_NODES ->
                            ConnectionStatus.LOADING_NODES
                        // With no node selected, the status falls back to DISCONNECTED.
                        viewModel._state.value.selectedNode != null -> ConnectionStatus.READY
                        else -> ConnectionStatus.DISCONNECTED
                    }
                    // The exit IP is dropped so a stale address is not shown after disconnecting.
                    viewModel._state.value = viewModel._state.value.copy(
                        status = settleStatus, errorMessage = null,
                        checkingExitIp = false, exitIp = null,
                    )
                }
            }
            else -> {
                // Other statuses are copied through unchanged, except over a revoked session,
                // which keeps REVOKED until a new connect replaces it.
                viewModel.exitIpFetched = false
                if (viewModel._state.value.status != ConnectionStatus.REVOKED) {
                    viewModel._state.value = viewModel._state.value.copy(status = status)
                }
            }
        }
    }
}
