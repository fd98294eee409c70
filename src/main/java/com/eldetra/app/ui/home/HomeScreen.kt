/*
 * Renders the home screen with Jetpack Compose: the route collects the view model's state flow,
 * starts one load and passes state plus callbacks to the screen. The screen shows exactly one
 * body, which is loading text, error text, or account, connection and server sections. Buttons
 * only invoke callbacks, so connect and disconnect are handled by the view model after the confirm
 * gate.
 */
package com.eldetra.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.eldetra.app.data.api.EntitlementDto
import com.eldetra.app.data.api.NodeDto
import com.eldetra.app.vpn.VpnStatus

/** Stateless home UI: driven entirely by [state], actions go through callbacks. */
@Composable
fun HomeScreen(
    state: HomeUiState,
    onConnect: (NodeDto) -> Unit,
    onDisconnect: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Myanmar VPN", style = MaterialTheme.typography.headlineMedium)
        // Loading wins over error, and content appears only when loading is false and error is
        // null.
        when {
            state.loading -> Text("Loading…")
            state.error != null -> Text(state.error, color = MaterialTheme.colorScheme.error)
            else -> {
                AccountStatus(state.entitlement)
                ConnectionStatus(state, onDisconnect)
                Text("Servers", style = MaterialTheme.typography.titleLarge)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(state.nodes) { NodeRow(it, onConnect) }
                }
            }
        }
    }
}

@Composable
private fun AccountStatus(e: EntitlementDto?) {
    // A null entitlement, or any tier other than exactly "vip", counts as Free.
    val vip = e?.tier == "vip"
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Account Status", style = MaterialTheme.typography.titleLarge)
        Text(if (vip) "VIP" else "Free")
        // Shows at most the first ten characters of active_until, and a shorter value is shown
        // whole.
        if (vip && e?.active_until != null) Text("Active Until: ${e.active_until.take(10)}")
    }
}

@Composable
private fun ConnectionStatus(state: HomeUiState, onDisconnect: () -> Unit) {
    // This when has no else, so each VpnStatus case needs its own label here.
    val label = when (state.connection) {
        VpnStatus.DISCONNECTED -> "Disconnected"
        VpnStatus.CONNECTING -> "Connecting…"
        // Appends " · " plus the node name when it is known, and plain "Connected" otherwise.
        VpnStatus.CONNECTED -> "Connected" + (state.connectedNodeName?.let { " · $it" } ?: "")
        VpnStatus.FAILED -> "Connection Failed — Try Another Server"
    }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label)
        // Disconnect is also offered while connecting, but not when disconnected or failed.
        if (state.connection == VpnStatus.CONNECTED || state.connection == VpnStatus.CONNECTING) {
            OutlinedButton(onClick = onDisconnect) { Text("Disconnect") }
        }
    }
}

@Composable
private fun NodeRow(n: NodeDto, onConnect: (NodeDto) -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(n.name, style = MaterialTheme.typography.titleMedium)
            // The same exact "vip" match applies, so any other tier shows as Free Node.
            Text(if (n.tier == "vip") "VIP Node" else "Free Node")
            if (n.region.isNotBlank()) Text(n.region)
            // Every node gets a Connect button whatever its tier or the current connection.
            Button(onClick = { onConnect(n) }, modifier = Modifier.fillMaxWidth()) { Text("Connect") }
        }
    }
}

/**
 * Wires the ViewModel state + user actions to the stateless [HomeScreen].
 * Calls [HomeViewModel.load] on first composition; each connect goes through the [confirm] gate,
 * which by default proceeds at once.
 */
@Composable
fun HomeRoute(vm: HomeViewModel, confirm: ((Boolean) -> Unit) -> Unit = { it(true) }) {
    val state by vm.state.collectAsStateWithLifecycle()
    // The Unit key runs load once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { vm.load() }
    HomeScreen(
        state = state,
        onConnect = { node -> confirm { proceed -> if (proceed) vm.connect(node) } },
        onDisconnect = vm::disconnect,
    )
}
