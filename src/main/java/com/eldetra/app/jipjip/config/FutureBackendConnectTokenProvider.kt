package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.VpnNode

/**
 * Provider reserved for a backend-issued connect token. It exposes no nodes
 * and never returns a config.
 */
class FutureBackendConnectTokenProvider : ConnectConfigProvider {
    override suspend fun nodes(): List<VpnNode> = emptyList()

    /**
     * Always null, so no node can be connected through this provider.
     */
    override suspend fun connectConfig(node: VpnNode): RuntimeConnectConfig? = null
}
