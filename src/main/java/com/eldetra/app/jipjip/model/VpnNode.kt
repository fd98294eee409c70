/*
 * Holds one VPN server entry as a serializable value and derives from its flags and health whether
 * the entry can be chosen.
 */
package com.eldetra.app.jipjip.model

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input.
 */
@Serializable
data class VpnNode(
    val id: String,
    val name: String,
    val country: String,
    val city: String,
    val transport: Transport,
    val entryDomain: String,
    val port: Int,
    val tlsServerName: String,
    val wsHost: String,
    val wsPathRef: String,
    val egressRegion: String,
    val isFree: Boolean,
    val priority: Int,
    val health: NodeHealth,
    val failoverGroup: String = "default",
    val enabled: Boolean = true,
    val maintenance: Boolean = false,
    val capacity: Int? = null,
    val currentLoad: Int? = null
) {
    /**
     * Has no backing field, so it is left out of serialization. An enabled HEALTHY node under
     * maintenance is still excluded.
     */
    val isSelectable: Boolean
        get() = enabled && !maintenance && (health == NodeHealth.HEALTHY || health == NodeHealth.DEGRADED)
}
