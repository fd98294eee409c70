package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.VpnNode

/**
 * Mock provider. Returns the node pool so the list UI works, and
 * [connectConfig] returns a placeholder config for the usable node only.
 */
class MockConnectConfigProvider : ConnectConfigProvider {

    override suspend fun nodes(): List<VpnNode> = JipJipNodePool.ALL

    /**
     * Placeholders and a non-HEALTHY primary get null here.
     */
    override suspend fun connectConfig(node: VpnNode): RuntimeConnectConfig? {
        if (!JipJipNodePool.isUsable(node)) return null
        return RuntimeConnectConfig.placeholder(node.id, node.transport, node.entryDomain)
    }
}
