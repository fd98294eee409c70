/*
 * Pairs the shared node pool with a connect config built from constructor-supplied debug values:
 * nodes() returns every pool entry, placeholders included, and connectConfig() answers only for
 * the node the pool deems usable.
 */
package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.VpnNode

/**
 * Builds a [RuntimeConnectConfig] from locally supplied debug parameters.
 * [connectConfig] returns null for any node that is not usable.
 */
class LocalDebugConnectConfigProvider(
    private val uuid: String,
    private val wsPath: String,
    private val entryDomain: String,
    private val tlsSni: String,
    private val wsHost: String,
    private val port: Int,
) : ConnectConfigProvider {

    override suspend fun nodes(): List<VpnNode> = JipJipNodePool.ALL

    override suspend fun connectConfig(node: VpnNode): RuntimeConnectConfig? {
        if (!JipJipNodePool.isUsable(node)) return null
        // Only id and transport come from the node; every endpoint and credential field comes from
        // the constructor, with no expiry or REALITY block.
        return RuntimeConnectConfig(
            nodeId = node.id,
            transport = node.transport,
            entryDomain = entryDomain,
            port = port,
            tlsServerName = tlsSni,
            wsHost = wsHost,
            wsPath = wsPath,
            uuid = uuid,
            expiresAtEpochMs = null,
            reality = null,
            configVersion = 1,
        )
    }
}
