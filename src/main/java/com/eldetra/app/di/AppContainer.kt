/*
 * Builds and wires the app's long-lived objects by hand, most of them created lazily on first
 * access so nothing is constructed until a caller needs it. One secure key-value store backs the
 * tokens, installation ids, WireGuard keys, the report spool, and the cached node, entitlement and
 * selected-node snapshots. There are two HTTP paths. One is an authed ApiClient whose
 * authenticator refreshes tokens through a separate unauthenticated ApiClient. The other is a pair
 * of JipJip backend clients that share one last-known-good DNS cache. Whether a backend URL is
 * configured decides the reporter, the config provider, the auth gateway and the out-of-tunnel
 * authority probe that newJipJipViewModel passes into each ViewModel it builds.
 */
package com.eldetra.app.di

import android.content.Context
import android.os.Build
import android.util.Log
import com.eldetra.app.data.AuthErrorMapper
import com.eldetra.app.data.AuthRepository
import com.eldetra.app.data.DeviceRepository
import com.eldetra.app.data.HomeRepository
import com.eldetra.app.data.KeyValueInstallationIdProvider
import com.eldetra.app.data.KeyValueTokenStore
import com.eldetra.app.data.SecureKeyValueStore
import com.eldetra.app.data.VpnRepository
import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.ApiConfig
import com.eldetra.app.data.api.ApiException
import com.eldetra.app.data.api.RegisterOutcome
import com.eldetra.app.data.api.TokenAuthenticator
import com.eldetra.app.jipjip.auth.DeviceNotFoundException
import com.eldetra.app.jipjip.auth.InvalidVerificationCodeException
import com.eldetra.app.jipjip.auth.JipJipAccountInfo
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.JipJipDeviceInfo
import com.eldetra.app.jipjip.auth.JipJipEntitlementInfo
import com.eldetra.app.jipjip.auth.JipJipRegisterOutcome
import com.eldetra.app.jipjip.auth.VerificationResendThrottledException
import com.eldetra.app.jipjip.auth.VerificationUnsupportedException
import com.eldetra.app.jipjip.auth.WrongPasswordException
import com.eldetra.app.jipjip.config.BackendConnectConfigProvider
import com.eldetra.app.jipjip.config.CachedEntitlement
import com.eldetra.app.jipjip.config.CachedEntitlementStore
import com.eldetra.app.jipjip.config.CachedNodeConfig
import com.eldetra.app.jipjip.config.CachedNodeConfigStore
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.config.ConnectConfigProvider
import com.eldetra.app.jipjip.config.LocalDebugConnectConfigProvider
import com.eldetra.app.jipjip.config.MockConnectConfigProvider
import com.eldetra.app.jipjip.config.PrefsConsentStore
import com.eldetra.app.jipjip.config.PrefsVpnDisclosureStore
import com.eldetra.app.jipjip.config.SelectedNodeStore
import com.eldetra.app.jipjip.diagnostics.BackendConnectionReporter
import com.eldetra.app.jipjip.diagnostics.ConnectionReporter
import com.eldetra.app.jipjip.diagnostics.InMemoryConnectionReporter
import com.eldetra.app.jipjip.diagnostics.KeyValueReportSpool
import com.eldetra.app.jipjip.net.AndroidCarrierProbe
import com.eldetra.app.jipjip.net.DeleteAccountResult
import com.eldetra.app.jipjip.net.ExitIpChecker
import com.eldetra.app.jipjip.net.JipJipBackendClient
import com.eldetra.app.jipjip.net.LastKnownGoodDns
import com.eldetra.app.jipjip.net.ProtectedSocketFactory
import com.eldetra.app.jipjip.net.ResetPasswordResult
import com.eldetra.app.jipjip.net.RevokeDeviceResult
import com.eldetra.app.jipjip.platform.AndroidNetworkTypeProvider
import com.eldetra.app.jipjip.platform.AndroidNetworkUsabilityProvider
import com.eldetra.app.jipjip.platform.AndroidVpnStateProbe
import com.eldetra.app.jipjip.platform.NetworkChangeMonitor
import com.eldetra.app.jipjip.ui.JipJipViewModel
import com.eldetra.app.jipjip.vpn.AndroidVpnServiceEngine
import com.eldetra.app.jipjip.vpn.JipJipVpnService
import com.eldetra.app.jipjip.vpn.SessionAuthority
import com.eldetra.app.jipjip.vpn.VpnEngine
import com.eldetra.app.vpn.EldeTraService
import com.eldetra.app.vpn.VpnLauncher
import com.eldetra.app.vpn.WireGuardKeyStore
import com.eldetra.app.vpn.WireGuardVpnLauncher
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** Manual DI container — constructs the long-lived singletons used across the app. */
class AppContainer(context: Context) {
    /**
     * Only the application context is kept, so a container that outlives an Activity does not hold
     * on to that Activity's context.
     */
    private val appContext = context.applicationContext

    /**
     * These use Kotlin's default synchronized lazy, so concurrent first access from several
     * threads still builds each object once.
     */
    private val kv by lazy { SecureKeyValueStore(appContext) }
    private val installationIds by lazy { KeyValueInstallationIdProvider(kv) }
    // Non-authed API, used only for token refresh (avoids recursing into the
    // TokenAuthenticator).
    private val refreshApi by lazy { ApiClient(ApiConfig.BASE_URL) }
    // OkHttp authenticator that refreshes the session token through [refreshApi].
    private val tokenAuthenticator by lazy {
        // runBlocking bridges the suspend refresh call into OkHttp's blocking authenticator
        // callback, holding the calling network thread until the refresh returns. The installation
        // id is read again on every refresh. tokenStore is declared further down, but it is read
        // only when this lazy first runs, which is after the container is constructed.
        TokenAuthenticator(tokenStore) { rt ->
            runBlocking { refreshApi.refreshOutcome(rt, installationIds.get()) }
        }
    }
    /**
     * Only this client carries the authenticator, and refreshApi keeps its own client, so a 401
     * from the refresh call itself cannot start another refresh.
     */
    private val authedHttpClient by lazy {
        okhttp3.OkHttpClient.Builder().authenticator(tokenAuthenticator).build()
    }
    /**
     * The auth, device, home and VPN repositories all share this one client, so a 401 from any of
     * their calls goes through the same token refresh.
     */
    private val api by lazy { ApiClient(ApiConfig.BASE_URL, http = authedHttpClient) }
    val tokenStore by lazy { KeyValueTokenStore(kv) }
    /**
     * AuthRepository receives the installation id string read once when it is built, while the
     * device, home and VPN repositories take the provider itself.
     */
    val authRepository by lazy { AuthRepository(api, tokenStore, installationIds.get()) }
    val deviceRepository by lazy {
        DeviceRepository(
            api,
            tokenStore,
            installationIds,
            appVersion = "0.1.0"
        )
    }
    val homeRepository by lazy { HomeRepository(api, tokenStore, installationIds) }
    val vpnRepository by lazy { VpnRepository(api, tokenStore, installationIds) }
    private val wgKeyStore by lazy { WireGuardKeyStore(kv) }
    val vpnLauncher: VpnLauncher by lazy { WireGuardVpnLauncher(appContext, wgKeyStore) }
    /**
     * A getter rather than a stored value, so every read goes back to the key store instead of
     * keeping a copy here.
     */
    val wgDevicePublicKey: String get() = wgKeyStore.publicKeyBase64()

    /** In-memory connection reports; also the ViewModel's events feed. */
    private val jipJipInMemoryReporter by lazy { InMemoryConnectionReporter() }

    private val jipJipExitIpChecker by lazy { ExitIpChecker() }

    /** Backend client for account calls: refreshes tokens through the TokenAuthenticator
     * and resolves through the shared last-known-good DNS. */
    private val jipJipBackendClient by lazy {
        // The token is passed as a lambda, so the client reads the token store whenever it invokes
        // it rather than holding a value captured at construction. The DNS lazy is declared below,
        // which is fine because it is first touched only when this builder runs.
        JipJipBackendClient(ApiConfig.local("https://api.backend.example"), installationIds.get(), { tokenStore.token() },
            JipJipBackendClient.defaultClient().newBuilder()
                .authenticator(tokenAuthenticator)
                .dns(jipJipLastKnownGoodDns).build())
    }

    /** DNS shared by the backend client and the report client. */
    private val jipJipLastKnownGoodDns by lazy { LastKnownGoodDns() }

    /**
     * Detached client the backend-mode reporter posts through: its sockets come from
     * [ProtectedSocketFactory] and it has no token authenticator.
     */
    private val jipJipReportClient by lazy {
        // Without an authenticator, a 401 returned on this client is not retried through a token
        // refresh.
        JipJipBackendClient(ApiConfig.local("https://api.backend.example"), installationIds.get(), { tokenStore.token() },
            JipJipBackendClient.defaultClient().newBuilder()
                .socketFactory(ProtectedSocketFactory())
                // Resolve through the same last-known-good cache the backend client uses.
                .dns(jipJipLastKnownGoodDns).build())
    }

    /** Pending-report spool kept in the [kv] store. */
    private val jipJipReportSpool by lazy { KeyValueReportSpool(kv) }

    /**
     * In backend mode reports go to the backend through [jipJipReportClient], wrapping the
     * in-memory reporter and spooling to [jipJipReportSpool]; otherwise they stay in memory.
     */
    val jipJipReporter: ConnectionReporter by lazy {
        // jipJipBackendMode is a getter that is evaluated again on each read, but this lazy fixes
        // the choice at first access for the container's lifetime.
        if (jipJipBackendMode)
            BackendConnectionReporter(jipJipInMemoryReporter, jipJipReportClient,
                spool = jipJipReportSpool)
        else jipJipInMemoryReporter
    }

    /** Pseudonymous device id derived from the installation id. */
    private val jipJipDeviceId by lazy { "dev-" + Integer.toHexString(installationIds.get().hashCode()) }

    /** Node-config provider: the backend provider when a backend URL is configured; else
     * local debug inputs when set; else the mock provider. */
    val jipJipConfigProvider: ConnectConfigProvider by lazy {
        // Branches are tried in order and the first match wins. Whenever a backend URL is
        // configured, the backend provider is chosen by the same test jipJipBackendMode uses, so
        // the provider and the reporter agree on the mode.
        when {
            ApiConfig.local("https://api.backend.example").isNotBlank() ->
                BackendConnectConfigProvider(jipJipBackendClient,
                    appVersion = "1.4.1", deviceModel = Build.MODEL)
            "YOUR_NODE_UUID".isNotBlank() && "/YOUR_NODE_PATH".isNotBlank() ->
                LocalDebugConnectConfigProvider("YOUR_NODE_UUID", "/YOUR_NODE_PATH",
                    "edge.backend.example", "edge.backend.example", "edge.backend.example", 443)
            else -> MockConnectConfigProvider()
        }
    }

    /** VpnService-based engine. */
    val jipJipEngine: VpnEngine by lazy { AndroidVpnServiceEngine(appContext) }

    /** Email/password account gateway backed by the server; handed to the ViewModel only
     * in backend mode. */
    private val jipJipAuthGateway by lazy {
        // Each method turns repository or backend results into the gateway's own contract: success
        // is a normal return and failures are exceptions. ApiException from AuthRepository is
        // rethrown through AuthErrorMapper, and the result enums from JipJipBackendClient become
        // typed exceptions.
        object : JipJipAuthGateway {
            /**
             * Logged-in means only that a token is stored; the server is not asked.
             */
            override fun isLoggedIn(): Boolean = tokenStore.token() != null

            override suspend fun login(email: String, password: String) {
                // Of the mapper calls here, only the login mapping receives the email along with
                // the exception.
                try { authRepository.login(email, password) }
                catch (e: ApiException) { throw AuthErrorMapper.forLogin(e, email) }
            }

            override suspend fun register(email: String, password: String): JipJipRegisterOutcome =
                try {
                    // This when has no else branch yet compiles as an expression, so
                    // RegisterOutcome is exhaustively matched. A new outcome type will fail to
                    // compile here until it is mapped.
                    when (authRepository.register(email, password)) {
                        is RegisterOutcome.SignedIn -> JipJipRegisterOutcome.SignedIn
                        is RegisterOutcome.VerificationSent -> JipJipRegisterOutcome.VerificationSent
                    }
                } catch (e: ApiException) { throw AuthErrorMapper.forRegister(e) }

            override suspend fun verifyRegister(email: String, code: String) {
                try { authRepository.verifyRegister(email, code) }
                catch (e: ApiException) { throw AuthErrorMapper.forVerify(e) }
            }

            override suspend fun resendCode(email: String) {
                try { authRepository.resendCode(email) }
                catch (e: ApiException) { throw AuthErrorMapper.forResend(e) }
            }

            override suspend fun deleteAccount(password: String) {
                // Local logout happens only after the server reports Deleted. On WrongPassword or
                // Failed, logout is not called and the session stays in place.
                when (jipJipBackendClient.deleteAccount(password)) {
                    DeleteAccountResult.Deleted -> authRepository.logout()
                    DeleteAccountResult.WrongPassword ->
                        throw WrongPasswordException()
                    DeleteAccountResult.Failed -> throw IllegalStateException("delete_failed")
                }
            }

            override fun logout() = authRepository.logout()

            /**
             * Only email and status are carried over from the backend's profile response.
             */
            override suspend fun fetchAccount(): JipJipAccountInfo = jipJipBackendClient.fetchMe().let {
                JipJipAccountInfo(email = it.email, status = it.status)
            }

            override suspend fun requestPasswordReset(email: String) { jipJipBackendClient.forgotPassword(email) }

            override suspend fun resetPassword(email: String, code: String, newPassword: String) {
                // As with deletion, a local logout follows only a confirmed reset.
                // PasswordRejected and Failed become standard exceptions that carry short code
                // strings as their messages, while the other outcomes use the gateway's typed
                // exceptions.
                when (jipJipBackendClient.resetPassword(email, code, newPassword)) {
                    ResetPasswordResult.Reset -> authRepository.logout()
                    ResetPasswordResult.InvalidCode -> throw InvalidVerificationCodeException()
                    ResetPasswordResult.Throttled -> throw VerificationResendThrottledException()
                    ResetPasswordResult.PasswordRejected -> throw IllegalArgumentException("password_rejected")
                    ResetPasswordResult.Unsupported ->
                        throw VerificationUnsupportedException()
                    ResetPasswordResult.Failed -> throw IllegalStateException("reset_failed")
                }
            }

            override suspend fun fetchDevices(): List<JipJipDeviceInfo> =
                jipJipBackendClient.fetchDevices().map {
                    // Fields are copied across one by one, so the list keeps the backend's order
                    // and size.
                    JipJipDeviceInfo(it.id, it.platform, it.name, it.appVersion,
                        it.lastSeenEpochSeconds, it.lastSeenIso, it.revoked, it.isCurrent)
                }

            override suspend fun revokeDevice(deviceId: String) {
                // SessionExpired is raised as ConnectConfigError.AuthRequired, the same error that
                // askAuthorityOutsideTunnel maps to REJECTED.
                when (jipJipBackendClient.revokeDevice(deviceId)) {
                    RevokeDeviceResult.Revoked -> Unit
                    RevokeDeviceResult.NotFound ->
                        throw DeviceNotFoundException()
                    RevokeDeviceResult.SessionExpired ->
                        throw ConnectConfigError.AuthRequired
                    RevokeDeviceResult.Failed -> throw IllegalStateException("revoke_failed")
                }
            }

            /**
             * Passes the backend result through unchanged, including a null.
             */
            override suspend fun fetchDeviceLimits(): Map<String, Int>? =
                jipJipBackendClient.fetchDeviceLimits()

            override suspend fun fetchEntitlement(): JipJipEntitlementInfo =
                jipJipBackendClient.fetchEntitlement().let {
                    // A straight field copy with no defaults applied, so any null or missing value
                    // is kept as the backend returned it.
                    JipJipEntitlementInfo(it.tier, it.active, it.activeUntilEpochSeconds,
                        it.maxDevices, it.maxDownloadMbps, it.rateLimited, it.quota)
                }
        }
    }

    /** Probes the platform VPN state. */
    private val jipJipVpnProbe by lazy { AndroidVpnStateProbe(appContext) }

    /** Persists the selected backend node id. */
    private val jipJipSelectedNodeStore by lazy {
        // Reads go to the store on each access with no in-memory copy, so a value written by
        // setSelectedNodeId is visible at once, and clear makes the getter return null.
        object : SelectedNodeStore {
            private val key = "jipjip.selectedNodeId"
            override val selectedNodeId: String? get() = kv.getString(key)
            override fun setSelectedNodeId(id: String) {
                kv.putString(key, id)
            }
            override fun clear() { kv.remove(key) }
        }
    }

    /** Stops both VPN engines; `runCatching` keeps a failure in one stop from skipping
     * the other. */
    private val jipJipCleanup: () -> Unit = {
        runCatching { JipJipVpnService.startDisconnect(appContext) }
        runCatching { EldeTraService.stop(appContext) }
    }

    private val jipJipCarrierProbe by lazy { AndroidCarrierProbe() }

    /** Last-known-good node-config snapshot; configs that look secret-bearing are never
     * written. */
    private val jipJipCachedNodeStore by lazy {
        // Reads never throw on bad data. A missing key gives null, and a stored value that fails
        // to decode also gives null. ignoreUnknownKeys lets a snapshot with extra fields still
        // decode.
        object : CachedNodeConfigStore {
            private val key = "jipjip.lastGoodNode"
            private val json = Json { ignoreUnknownKeys = true }
            private val ser = CachedNodeConfig.serializer()
            override fun get(): CachedNodeConfig? =
                kv.getString(key)?.let {
                    runCatching { json.decodeFromString(ser, it) }.getOrNull()
                }
            override fun put(config: CachedNodeConfig) {
                if (config.looksSecretBearing()) return // never persist secrets
                // Encoding or store failures are swallowed, so put is best effort and the caller
                // is never told that a write failed.
                runCatching { kv.putString(key, json.encodeToString(ser, config)) }
            }
            override fun clear() { kv.remove(key) }
        }
    }

    /** Last-known-good entitlement snapshot; entitlements that look secret-bearing are
     * never written. */
    private val jipJipCachedEntitlementStore by lazy {
        // Works like the node-config store but under its own key, so clearing one snapshot leaves
        // the other untouched.
        object : CachedEntitlementStore {
            private val key = "jipjip.lastEntitlement"
            private val json = Json { ignoreUnknownKeys = true }
            private val ser = CachedEntitlement.serializer()
            override fun get(): CachedEntitlement? =
                kv.getString(key)?.let { runCatching { json.decodeFromString(ser, it) }.getOrNull() }
            override fun put(entitlement: CachedEntitlement) {
                if (entitlement.looksSecretBearing()) return
                runCatching { kv.putString(key, json.encodeToString(ser, entitlement)) }
            }
            override fun clear() { kv.remove(key) }
        }
    }

    /** Network-change signal for the engine. */
    private val jipJipNetworkMonitor by lazy { NetworkChangeMonitor(appContext) }

    /** Network type and usability facts. */
    private val jipJipNetworkType by lazy { AndroidNetworkTypeProvider(appContext) }
    private val jipJipNetworkUsability by lazy { AndroidNetworkUsabilityProvider(appContext) }

    /** True when a backend URL is configured. */
    private val jipJipBackendMode: Boolean get() = ApiConfig.local("https://api.backend.example").isNotBlank()

    /**
     * Each call builds a new ViewModel. The engine, providers, reporter, gateway and caches come
     * from the shared lazies, while the disclosure and consent stores are created fresh on every
     * call. The device id is "dev-" plus the hex of the installation id's hashCode, so it stays
     * the same as long as the installation id does. reports comes from the in-memory reporter even
     * in backend mode, because the backend reporter wraps that same instance.
     */
    fun newJipJipViewModel(): JipJipViewModel =
        JipJipViewModel(
            engine = jipJipEngine,
            configProvider = jipJipConfigProvider,
            exitIpProvider = jipJipExitIpChecker,
            reporter = jipJipReporter,
            engineMode = "vpnservice",
            appVersion = "1.4.1",
            deviceId = jipJipDeviceId,
            reports = jipJipInMemoryReporter.reports,
            disclosureStore = PrefsVpnDisclosureStore(appContext),
            consentStore = PrefsConsentStore(appContext),
            authGateway = if (jipJipBackendMode) jipJipAuthGateway else null,
            backendMode = jipJipBackendMode,
            vpnProbe = jipJipVpnProbe,
            selectedNodeStore = jipJipSelectedNodeStore,
            cleanupAction = jipJipCleanup,
            appVersionCode = 64,
            deviceAbi = Build.SUPPORTED_ABIS?.firstOrNull(),
            androidVersion = Build.VERSION.RELEASE,
            carrierProbe = jipJipCarrierProbe,
            cachedNodeStore = jipJipCachedNodeStore,
            cachedEntitlementStore = jipJipCachedEntitlementStore,
            networkMonitor = jipJipNetworkMonitor,
            networkTypeProvider = jipJipNetworkType,
            networkUsability = jipJipNetworkUsability,
            // Backend mode only: the session-authority probe over the detached report client.
            protectedAuthorityProbe = if (jipJipBackendMode) suspend { askAuthorityOutsideTunnel() } else null,
        )

    /** One detached entitlement fetch for the session-authority check: AuthRequired maps to
     * REJECTED, DeviceReplaced to REPLACED, and any other failure to UNREACHABLE. */
    private suspend fun askAuthorityOutsideTunnel(): SessionAuthority {
        // The entitlement value is thrown away: only whether the fetch returns, or which error it
        // throws, decides the result. For example, a fetch that throws
        // ConnectConfigError.DeviceReplaced yields REPLACED.
        return try {
            // This goes through the report client, which has no token authenticator, so a 401 is
            // not first retried through a token refresh.
            jipJipReportClient.fetchEntitlement()
            SessionAuthority.AUTHORIZED
        } catch (_: ConnectConfigError.AuthRequired) {
            SessionAuthority.REJECTED
        } catch (_: ConnectConfigError.DeviceReplaced) {
            SessionAuthority.REPLACED
        } catch (e: CancellationException) {
            // This catch has to come before the generic one, because CancellationException is
            // itself an Exception and would otherwise turn a cancelled probe into UNREACHABLE.
            throw e
        } catch (t: Exception) {
            // Log the failure class and message before reporting UNREACHABLE.
            Log.w("JipJipSession", "authority probe outside tunnel failed: ${t.javaClass.simpleName} ${t.message.orEmpty()}")
            // Only Exception subclasses land here; Throwables that are not Exceptions, such as
            // Errors, propagate to the caller.
            SessionAuthority.UNREACHABLE
        }
    }
}
