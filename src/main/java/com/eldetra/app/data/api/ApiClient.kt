package com.eldetra.app.data.api

import android.util.Log
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Tag of the session log lines. */
private const val SESSION_TAG = "JipJipSession"

/**
 * JipJip control-plane client over OkHttp.
 */
class ApiClient(
    private val baseUrl: String,
    private val http: OkHttpClient = OkHttpClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    private val jsonMedia = "application/json; charset=utf-8".toMediaType()

    /**
     * POST `/v1/auth/register`. The server either answers with a session (the body
     * carries a `token`) or acknowledges that a verification code was sent — the
     * body shape tells the two apart. See [RegisterOutcome]. A failure status
     * throws [ApiException] carrying the server `{error}` and `{code}`.
     */
    fun register(email: String, password: String): RegisterOutcome {
        val body = json.encodeToString(Credentials(email, password))
        val text = postJson("/v1/auth/register", body)
        return parseRegisterResponse(text, email)
    }

    /** Classify a successful register body. */
    private fun parseRegisterResponse(text: String, requestedEmail: String): RegisterOutcome {
        // A pending-verification body carries no `token`; a session-returning one
        // does. Detect on the token field rather than exception ordering.
        val hasToken = runCatching {
            // Any body that is not a JSON object, or has no string `token`, yields null here, and
            // a blank token counts as absent. Both cases lead to the verification branch, never to
            // an exception.
            json.parseToJsonElement(text).jsonObject["token"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()?.isNotBlank() == true
        if (hasToken) {
            // If a token is present but the body does not decode as [AuthResponse], this falls
            // through to the acknowledgement path instead of throwing.
            val session = runCatching { json.decodeFromString<AuthResponse>(text) }.getOrNull()
            if (session != null) return RegisterOutcome.SignedIn(session)
        }
        val ack = runCatching { json.decodeFromString<RegisterAck>(text) }.getOrNull()
        // A missing, blank or unreadable acknowledgement email falls back to the address the
        // caller sent. So any successful status ends in an outcome, never an exception.
        val email = ack?.email?.takeIf { it.isNotBlank() } ?: requestedEmail
        return RegisterOutcome.VerificationSent(email)
    }

    /** POST `/v1/auth/register/verify` — complete signup with the emailed code;
     *  returns the new session. */
    fun registerVerify(email: String, code: String): AuthResponse {
        val body = json.encodeToString(RegisterVerifyRequest(email, code))
        // A malformed success body throws the decoder's exception, not [ApiException]. Callers
        // catching only [ApiException] will miss it.
        return json.decodeFromString(postJson("/v1/auth/register/verify", body))
    }

    /** POST `/v1/auth/register/resend` — ask for a fresh verification code. */
    fun registerResend(email: String) {
        postJson("/v1/auth/register/resend", json.encodeToString(RegisterResendRequest(email)))
    }

    /**
     * Log in and mint the session. [installationId] (the phone's stable identifier)
     * is sent as `X-Installation-Id` when present; null or blank sends no header.
     */
    fun login(email: String, password: String, installationId: String? = null): AuthResponse {
        val body = json.encodeToString(Credentials(email, password))
        return json.decodeFromString(postJson("/v1/auth/login", body, installationId))
    }

    /**
     * [refreshOutcome] collapsed to the renewed token pair, or null for any
     * outcome other than [RefreshOutcome.Renewed].
     */
    suspend fun refresh(refreshToken: String, installationId: String? = null): RefreshResponse? =
        (refreshOutcome(refreshToken, installationId) as? RefreshOutcome.Renewed)?.response

    /**
     * Silently rotate, and say *why* it did not, so the caller does not have to
     * guess. See [RefreshOutcome] for the shapes.
     */
    suspend fun refreshOutcome(refreshToken: String, installationId: String? = null): RefreshOutcome =
        withContext(Dispatchers.IO) {
            // `execute()` blocks the thread, so the call is moved to the IO dispatcher. The
            // non-suspend methods in this class block whichever thread calls them.
            val payload = json.encodeToString(RefreshRequest(refreshToken))
                .toRequestBody(jsonMedia)
            val request = Request.Builder()
                .url("$baseUrl/v1/auth/refresh")
                .post(payload)
                .apply { if (!installationId.isNullOrBlank()) addHeader("X-Installation-Id", installationId) }
                .build()
            try {
                http.newCall(request).execute().use { response ->
                    when {
                        // A 5xx is the server failing, not the server rejecting us.
                        response.code >= 500 -> {
                            Log.w(SESSION_TAG, "refresh: unreachable http=${response.code}")
                            RefreshOutcome.Unreachable
                        }
                        !response.isSuccessful -> {
                            Log.w(SESSION_TAG, "refresh: rejected http=${response.code}")
                            RefreshOutcome.Rejected
                        }
                        else -> {
                            val text = response.body?.string().orEmpty()
                            // An empty `token` is treated like an unparseable body. Both give
                            // [RefreshOutcome.Rejected] rather than a pair that cannot be used.
                            val parsed = runCatching { json.decodeFromString<RefreshResponse>(text) }
                                .getOrNull()?.takeIf { it.token.isNotEmpty() }
                            if (parsed != null) RefreshOutcome.Renewed(parsed) else {
                                // A 200 we cannot read is not "unreachable" -- the server *did* answer.
                                Log.w(SESSION_TAG, "refresh: rejected http=200 but unusable body")
                                RefreshOutcome.Rejected
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                // The network failed, not the server.
                Log.w(SESSION_TAG, "refresh: unreachable io=${e.javaClass.simpleName}")
                // Only `IOException` maps to Unreachable. Any other exception thrown by the call
                // escapes to the caller.
                RefreshOutcome.Unreachable
            }
        }

    /**
     * Best-effort release of this phone's session. Network failures are ignored.
     */
    suspend fun logout(refreshToken: String) = withContext(Dispatchers.IO) {
        val payload = json.encodeToString(LogoutRequest(refreshToken))
            .toRequestBody(jsonMedia)
        val request = Request.Builder().url("$baseUrl/v1/auth/logout").post(payload).build()
        try {
            // The response is still closed through `use` so its connection is released, even
            // though its content is ignored.
            http.newCall(request).execute().use { /* response ignored */ }
        } catch (e: IOException) {
            // best effort: nothing to do
        }
    }

    /**
     * POST `/v1/vpn/device/register` — register this phone as a VPN device.
     */
    fun registerDevice(
        token: String,
        installationId: String,
        platform: String,
        appVersion: String?,
        deviceName: String?,
    ): DeviceDto {
        val body = json.encodeToString(
            DeviceRegisterRequest(installationId, platform, appVersion, deviceName),
        ).toRequestBody(jsonMedia)
        val request = Request.Builder()
            .url("$baseUrl/v1/vpn/device/register")
            .addHeader("Authorization", "Bearer $token")
            .post(body)
            .build()
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The fallback message applies when the error body is missing, unparseable or has
                // a blank `error`.
                throw ApiException(response.code, parseError(text) ?: "device registration failed (${response.code})")
            }
            return json.decodeFromString<DeviceResponse>(text).device
        }
    }

    /** GET `/v1/me/entitlement`. */
    fun getEntitlement(token: String): EntitlementDto =
        execute(
            Request.Builder()
                .url("$baseUrl/v1/me/entitlement")
                .addHeader("Authorization", "Bearer $token")
                .get()
                .build(),
        ) { json.decodeFromString<EntitlementResponse>(it).entitlement }

    /** GET `/v1/vpn/nodes`. */
    fun getNodes(token: String, installationId: String): List<NodeDto> =
        execute(
            Request.Builder()
                .url("$baseUrl/v1/vpn/nodes")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("X-Installation-Id", installationId)
                .get()
                .build(),
        ) { json.decodeFromString<NodesResponse>(it).nodes }

    /**
     * POST `/v1/vpn/connect-token` — request a connect token for [nodeId].
     * Throws [ApiException] on a failure status.
     */
    fun getConnectToken(
        token: String,
        installationId: String,
        nodeId: String,
    ): ConnectTokenResponse {
        val body = json.encodeToString(
            ConnectTokenRequest(nodeId),
        ).toRequestBody(jsonMedia)
        return execute(
            Request.Builder()
                .url("$baseUrl/v1/vpn/connect-token")
                .addHeader("Authorization", "Bearer $token")
                .addHeader("X-Installation-Id", installationId)
                .post(body)
                .build(),
        ) { json.decodeFromString<ConnectTokenResponse>(it) }
    }

    // The body is read before the status check so failure responses can supply their `{error}`
    // text. `use` closes the response on both paths, including when [parse] throws.
    private fun <T> execute(req: Request, parse: (String) -> T): T =
        http.newCall(req).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw ApiException(response.code, parseError(text) ?: "request failed (${response.code})")
            }
            parse(text)
        }

    /** POST a JSON body and return the raw text on success, mapping failures. */
    private fun postJson(path: String, bodyJson: String, installationId: String? = null): String {
        val request = Request.Builder()
            .url("$baseUrl$path")
            .post(bodyJson.toRequestBody(jsonMedia))
            .apply {
                // A null or blank id sends no header at all, rather than an empty one.
                if (!installationId.isNullOrBlank()) addHeader("X-Installation-Id", installationId)
            }
            .build()
        return http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                // The server `code` also serves as the message when `error` is absent. For
                // example, a body of `{"code":"x"}` gives the message "x" with code "x". A body
                // with neither gives "request failed (409)" for a 409.
                val code = parseCode(text)
                throw ApiException(
                    response.code,
                    parseError(text) ?: code ?: "request failed (${response.code})",
                    code,
                )
            }
            text
        }
    }

    // A decode failure and a blank value both return null, so callers use their own fallback text.
    private fun parseError(text: String): String? =
        runCatching { json.decodeFromString<ErrorResponse>(text).error }
            .getOrNull()?.takeIf { it.isNotBlank() }

    // Same null rules as [parseError]: a body that is not an [ErrorResponse], or a blank `code`,
    // yields null.
    private fun parseCode(text: String): String? =
        runCatching { json.decodeFromString<ErrorResponse>(text).code }
            .getOrNull()?.takeIf { it.isNotBlank() }
}
