package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.NodeHealth
import com.eldetra.app.jipjip.model.Transport
import com.eldetra.app.jipjip.model.VpnNode

/**
 * Node pool metadata.
 *
 * ONLY `cf-mm-01` (Japan via Cloudflare WebSocket) is a real target. The other
 * entries are placeholders so the UI can show a grouped node list — they are
 * never connectable.
 */
object JipJipNodePool {

    /**
     * isUsable matches on this id, so only a node carrying it, and HEALTHY, is treated as
     * dialable.
     */
    const val PRIMARY_NODE_ID = "cf-mm-01"
    /**
     * cf-mm-02 shares this group with the primary, but it is still rejected by isUsable because
     * its id differs.
     */
    const val GROUP_MM_PRIMARY = "mm-primary"
    const val GROUP_MM_DIRECT = "mm-direct"
    const val GROUP_MM_BACKUP = "mm-backup"

    /** Entry domain of the primary Cloudflare node. */
    private const val ENTRY_DOMAIN = "edge.entry-node.example"

    /** cf-mm-01 — Japan via Cloudflare WebSocket. The only real, assignable target. */
    val PRIMARY = VpnNode(
        id = PRIMARY_NODE_ID,
        name = "Japan",
        country = "Japan",
        city = "Tokyo",
        transport = Transport.CLOUDFLARE_WS,
        entryDomain = ENTRY_DOMAIN,
        port = 443,
        tlsServerName = ENTRY_DOMAIN,
        wsHost = ENTRY_DOMAIN,
        wsPathRef = "<REDACTED-WS-PATH>",
        egressRegion = "Tokyo",
        isFree = true,
        priority = 10,
        health = NodeHealth.HEALTHY,
        failoverGroup = GROUP_MM_PRIMARY,
    )

    /**
     * The primary node followed by display-only placeholder entries. Placeholders
     * never pass [isUsable], so the service can never try to dial them.
     */
    val ALL: List<VpnNode> = listOf(
        PRIMARY,
        placeholder("cf-mm-02", "Singapore", Transport.CLOUDFLARE_GRPC, "Singapore", 20, NodeHealth.DEGRADED, GROUP_MM_PRIMARY),
        placeholder("direct-th-01", "Thailand", Transport.DIRECT_REALITY, "Bangkok", 30, NodeHealth.OFFLINE, GROUP_MM_DIRECT),
        placeholder("direct-hk-01", "Hong Kong", Transport.DIRECT_WIREGUARD, "Hong Kong", 40, NodeHealth.OFFLINE, GROUP_MM_DIRECT),
        placeholder("direct-jp-01", "Japan", Transport.DIRECT_REALITY, "Tokyo", 50, NodeHealth.OFFLINE, GROUP_MM_DIRECT),
        placeholder("backup-cdn-01", "Backup", Transport.FALLBACK, "Auto", 60, NodeHealth.UNKNOWN, GROUP_MM_BACKUP),
    )

    /** Only the primary node, and only while it is healthy, is usable. */
    fun isUsable(node: VpnNode): Boolean =
        node.id == PRIMARY_NODE_ID && node.health == NodeHealth.HEALTHY

    /**
     * priority is the given one (20 to 60 for the placeholders, after the primary's 10). enabled is
     * false and TLS and WebSocket hosts are blank, so these entries hold nothing to dial.
     */
    private fun placeholder(
        id: String,
        name: String,
        transport: Transport,
        egress: String,
        priority: Int,
        health: NodeHealth,
        group: String,
    ) = VpnNode(
        id = id,
        name = name,
        country = egress,
        city = egress,
        transport = transport,
        // Placeholders have no entry host.
        entryDomain = "",
        port = 443,
        tlsServerName = "",
        wsHost = "",
        wsPathRef = "<REDACTED-WS-PATH>",
        egressRegion = egress,
        isFree = true,
        priority = priority,
        health = health,
        failoverGroup = group,
        enabled = false,
    )
}
