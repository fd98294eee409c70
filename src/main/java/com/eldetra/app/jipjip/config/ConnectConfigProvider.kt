package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.VpnNode

/**
 * Converts a selected public [VpnNode] into runtime-only connect material.
 */
interface ConnectConfigProvider {
    /** Public node directory. */
    suspend fun nodes(): List<VpnNode>

    /** Resolves runtime connect material for [node]; null when the node has none. */
    @Throws(ConnectConfigError.ConfigExpired::class, ConnectConfigError.ConnectTokenFailed::class)
    suspend fun connectConfig(node: VpnNode): RuntimeConnectConfig?
}
