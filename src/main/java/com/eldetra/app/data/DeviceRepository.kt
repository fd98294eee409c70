package com.eldetra.app.data

import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.DeviceDto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Registers / reads this handset against the device backend. Every
 * registration is keyed by the app-install ID ([InstallationIdProvider]).
 *
 * Coroutine-friendly wrapper over the synchronous [ApiClient] device methods
 * (same pattern as [com.eldetra.app.data.AuthRepository]).
 */
class DeviceRepository(
    private val api: ApiClient,
    private val tokens: TokenStore,
    private val installationIds: InstallationIdProvider,
    private val platform: String = "android",
    private val appVersion: String? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Registers the current handset. Throws on network error / not
     *  authenticated. */
    suspend fun registerThisDevice(): DeviceDto = withContext(io) {
        // Fails with IllegalStateException before any network call when no access token is stored.
        val token = tokens.token() ?: error("not authenticated")
        api.registerDevice(
            token,
            installationIds.get(),
            platform,
            appVersion,
            null,
        )
    }

    /**
     * Returns the same ID that registerThisDevice sends, so callers can match this handset to its
     * registration.
     */
    fun installationId(): String = installationIds.get()
}
