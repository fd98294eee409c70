package com.eldetra.app.data

import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.ConnectTokenResponse
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Connect tokens for this installation, over [ApiClient.getConnectToken]. */
class VpnRepository(
    private val api: ApiClient,
    private val tokens: TokenStore,
    private val installationIds: InstallationIdProvider,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Requests a connect token for [nodeId]. Throws on network error or when not authenticated. */
    suspend fun connectToken(nodeId: String): ConnectTokenResponse = withContext(io) {
        val token = tokens.token() ?: error("not authenticated")
        api.getConnectToken(token, installationIds.get(), nodeId)
    }
}
