/*
 * Holds the home screen's state as an immutable snapshot: by default not loading, no error, no
 * entitlement or nodes, and disconnected.
 */
package com.eldetra.app.ui.home

import com.eldetra.app.data.api.EntitlementDto
import com.eldetra.app.data.api.NodeDto
import com.eldetra.app.vpn.VpnStatus

data class HomeUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val entitlement: EntitlementDto? = null,
    val nodes: List<NodeDto> = emptyList(),
    val connection: VpnStatus = VpnStatus.DISCONNECTED,
    val connectedNodeName: String? = null,
)
