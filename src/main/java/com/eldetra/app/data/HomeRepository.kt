package com.eldetra.app.data

import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.EntitlementDto
import com.eldetra.app.data.api.NodeDto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Per-session home-screen data (entitlement status + node list) atop the
 * existing [ApiClient] endpoints (`getEntitlement`, `getNodes`).
 */
class HomeRepository(
    private val api: ApiClient,
    private val tokens: TokenStore,
    private val installationIds: InstallationIdProvider,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Entitlement-status screen data. Throws on network error or when not
     *  authenticated. */
    suspend fun loadEntitlement(): EntitlementDto = withContext(io) {
        api.getEntitlement(requireToken())
    }

    /** Node list for this installation. */
    suspend fun loadNodes(): List<NodeDto> = withContext(io) {
        // Nodes are requested per installation, using the same ID that DeviceRepository registers.
        api.getNodes(requireToken(), installationIds.get())
    }

    /**
     * Throws IllegalStateException when no token is stored, so neither load ever reaches the
     * network signed out.
     */
    private fun requireToken(): String = tokens.token() ?: error("not authenticated")
}
