/*
 * Reduces a node's maintenance flag, enabled flag and health to one of four labelled availability
 * states.
 */
package com.eldetra.app.jipjip.ui

import com.eldetra.app.jipjip.model.NodeHealth
import com.eldetra.app.jipjip.model.VpnNode

enum class NodeAvailability(val label: String) {
    AVAILABLE("Available"),
    BUSY("Busy"),
    MAINTENANCE("Maintenance"),
    UNAVAILABLE("Unavailable");

    companion object {
        fun of(node: VpnNode): NodeAvailability =
            when {
                // Branch order sets priority: maintenance wins over disabled, and health counts
                // only for enabled nodes.
                node.maintenance -> MAINTENANCE
                !node.enabled -> UNAVAILABLE
                node.health == NodeHealth.HEALTHY -> AVAILABLE
                node.health == NodeHealth.DEGRADED -> BUSY
                else -> UNAVAILABLE
            }
    }
}
