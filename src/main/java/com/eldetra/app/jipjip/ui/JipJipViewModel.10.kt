package com.eldetra.app.jipjip.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.VpnNode
import com.eldetra.app.jipjip.net.ExitIpProvider
import com.eldetra.app.jipjip.vpn.ReconnectTrigger
import com.eldetra.app.jipjip.vpn.SessionAuthority
import com.eldetra.app.jipjip.vpn.TunnelHealth
import com.eldetra.app.jipjip.vpn.TunnelHealthDiagnosis
import com.eldetra.app.jipjip.vpn.TunnelHealthPolicy
import com.eldetra.app.jipjip.vpn.VpnEngine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class JipJipViewModel(
  private val engine: VpnEngine,
  private val authGateway: JipJipAuthGateway? = null,
  private val exitIpProvider: ExitIpProvider,
  private val tunnelHealthPolicy: TunnelHealthPolicy,
  private val protectedAuthorityProbe: (suspend () -> SessionAuthority)? = null
) : ViewModel() {
  private val _state = MutableStateFlow(JipJipUiState())

  private var failoverQueue: List<VpnNode> = emptyList()
  private var attemptActive = false
  private var pendingTransitionReconnect = false
  private var transitionReconnectAttempt = 0
  private var consecutiveProbeFailures = 0
  private var revoking = false
  /** Whether the last server authority signal was REPLACED; selects the revocation message. */
  private var revokedByReplacement = false

  private suspend fun runHealthCheck() {
    val exitIp = runCatching { exitIpProvider.currentExitIp() }.getOrNull()
    if (!exitIp.isNullOrBlank()) {
      consecutiveProbeFailures = 0
      // Writes only on change, so a steady exit IP emits no new state.
      if (_state.value.exitIp != exitIp) {
        _state.value = _state.value.copy(exitIp = exitIp)
      }
      return
    }

    consecutiveProbeFailures++
    val hasNetwork = !noUsableNetwork()
    // Without a network the server is never asked, and NOT_ASKED cannot skip the failure threshold
    // below.
    val authority = if (hasNetwork) askAuthority() else SessionAuthority.NOT_ASKED
    // Set on every failed probe, so the revocation message follows the latest server signal rather
    // than an earlier one.
    revokedByReplacement = authority == SessionAuthority.REPLACED
    // A server verdict acts at once; otherwise wait for enough consecutive probe failures.
    if (authority != SessionAuthority.REJECTED && authority != SessionAuthority.REPLACED &&
      consecutiveProbeFailures < tunnelHealthPolicy.failuresBeforeAction
    ) {
      return
    }

    // The first argument is false because the exit-IP probe has just failed.
    when (TunnelHealthDiagnosis.classify(false, hasNetwork, authority)) {
      TunnelHealth.HEALTHY -> Unit
      TunnelHealth.NO_NETWORK -> {
        consecutiveProbeFailures = 0
        _state.value = _state.value.copy(
          connectionStatus = ConnectionStatus.CONNECTED_NO_INTERNET,
          exitIp = null
        )
        setError("No network right now — JipJip reconnects when Wi-Fi or mobile data is back.")
      }
      TunnelHealth.REVOKED -> onSessionRevoked()
      TunnelHealth.BROKEN_RECOVERABLE -> {
        consecutiveProbeFailures = 0
        stopHealthWatch()
        autoReconnect(ReconnectTrigger.CORE_FAILURE)
      }
      TunnelHealth.UNDETERMINED -> {
        consecutiveProbeFailures = 0
        _state.value = _state.value.copy(
          connectionStatus = ConnectionStatus.CONNECTION_UNAVAILABLE,
          exitIp = null
        )
        setError("Connection unavailable. Tap Retry, or sign in again if this continues.")
      }
    }
  }

  private suspend fun runRecoveryCheck() {
    val exitIp = runCatching { exitIpProvider.currentExitIp() }.getOrNull()
    if (!exitIp.isNullOrBlank()) {
      consecutiveProbeFailures = 0
      transitionReconnectAttempt = 0
      _state.value = _state.value.copy(
        connectionStatus = ConnectionStatus.CONNECTED,
        exitIp = exitIp,
        errorMessage = null
      )
      return
    }
    // Losing the network does not count toward the failure threshold; recovery simply waits.
    if (noUsableNetwork()) return
    // With a threshold of 3, only the third consecutive failure gets past here; the counter then
    // restarts, so another round needs three more.
    if (++consecutiveProbeFailures < tunnelHealthPolicy.failuresBeforeAction) return
    consecutiveProbeFailures = 0

    when (askAuthority()) {
      SessionAuthority.REJECTED -> onSessionRevoked()
      SessionAuthority.REPLACED -> {
        revokedByReplacement = true
        onSessionRevoked()
      }
      else -> {
        stopHealthWatch()
        autoReconnect(ReconnectTrigger.NETWORK_TRANSITION)
      }
    }
  }

  private suspend fun askAuthority(): SessionAuthority {
    // The protected probe takes precedence over the auth gateway.
    protectedAuthorityProbe?.let { probe ->
      return runCatching { probe() }.getOrDefault(SessionAuthority.UNREACHABLE)
    }
    val gateway = authGateway ?: return SessionAuthority.NOT_ASKED
    return try {
      gateway.fetchEntitlement()
      SessionAuthority.AUTHORIZED
    } catch (e: ConnectConfigError.AuthRequired) {
      SessionAuthority.REJECTED
    } catch (e: ConnectConfigError.DeviceReplaced) {
      SessionAuthority.REPLACED
    } catch (e: Exception) {
      SessionAuthority.UNREACHABLE
    }
  }

  private fun onSessionRevoked() {
    // Flags are cleared synchronously, before the launched coroutine runs, so no failover or
    // transition reconnect continues from the revoked session.
    revoking = true
    stopHealthWatch()
    failoverQueue = emptyList()
    attemptActive = false
    pendingTransitionReconnect = false
    transitionReconnectAttempt = 0

    viewModelScope.launch {
      // A failing disconnect is ignored so the state still ends as REVOKED.
      runCatching {
        engine.disconnect()
      }
      handleSessionExpired("session-revoked-by-server")
      _state.value = _state.value.copy(
        connectionStatus = ConnectionStatus.REVOKED,
        exitIp = null,
        failoverActive = false,
        errorMessage = if (revokedByReplacement) {
          "This account has been signed in on another device, so JipJip stopped the VPN here. Sign in again on this device to reconnect."
        } else {
          "You are no longer protected. This device's access was ended, so JipJip stopped the VPN. Sign in again to reconnect."
        },
        transitionReconnecting = false,
        transitionMessage = null
      )
      // revoking stays true until the REVOKED state has been published.
      revoking = false
    }
  }

}
