/*
 * Wraps the backend's REST endpoints as suspend functions that each switch to the IO dispatcher
 * and send their request through the one private execute helper. That helper reads the status code
 * and the whole body into a Resp, and each caller turns that into a model object, a result value,
 * or a thrown ConnectConfigError. The token is read from tokenProvider again on every request, so
 * a token change applies to the next call. Account, node, connect-token and entitlement calls
 * throw on failure, while revoke, report, password and delete calls catch every exception and
 * return a result. The companion parsers are pure functions over a JsonObject, so they can be used
 * without a client instance.
 */
package com.eldetra.app.jipjip.net

import android.util.Log
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.model.QuotaInfo
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * HTTPS client for the JipJip backend:
 *
 * - `POST /v1/vpn/device/register`   body `{installation_id, platform, app_version, device_name_optional}` → 200/201
 * - `GET  /v1/vpn/nodes`                    → `{"nodes":[…]}`
 * - `POST /v1/vpn/connect-token`     body `{node_id}` → `{"connect_config":{…}}`
 * - `GET  /v1/policy/device-limits`         → `{"device_limits":{…}}`
 *
 * Every request carries `X-Installation-Id` and, when a token is available,
 * `Authorization: Bearer <token>`. Transport failures surface as
 * [ConnectConfigError.BackendUnavailable]; `401`/`403` map to
 * [ConnectConfigError.AuthRequired]/[ConnectConfigError.DeviceReplaced] and are logged.
 */
class JipJipBackendClient(
    private val baseUrl: String,
    private val installationId: String,
    private val tokenProvider: () -> String?,
    private val client: OkHttpClient = defaultClient(),
) {
    /**
     * ignoreUnknownKeys only affects typed decoding; every method here reads a parsed JsonElement
     * tree by key, so extra backend fields are ignored either way.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Registers this device. `true` on 201/200, `false` on any other status. */
    suspend fun registerDevice(platform: String, appVersion: String, deviceModel: String): Boolean =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("installation_id", installationId)
                put("platform", platform)
                put("app_version", appVersion)
                put("device_name_optional", deviceModel)
            }
            // This call is not wrapped, so a transport failure escapes as BackendUnavailable
            // instead of returning false.
            val resp = execute("POST", "/v1/vpn/device/register", body)
            // Only these two codes count, so another 2xx such as 204 returns false here even
            // though Resp.ok would be true.
            resp.code == 201 || resp.code == 200
        }

    /** Backend per-tier device-limit policy, or null if unreachable or unparseable. */
    suspend fun fetchDeviceLimits(): Map<String, Int>? = withContext(Dispatchers.IO) {
        // runCatching absorbs the BackendUnavailable that execute throws, so an unreachable
        // backend returns null instead of throwing.
        val resp = runCatching { execute("GET", "/v1/policy/device-limits", null) }.getOrNull()
        if (resp == null || !resp.ok) return@withContext null
        runCatching {
            // A missing device_limits key yields null, which the mapValues call passes through as
            // the null result.
            val limits = json.parseToJsonElement(resp.body).jsonObject["device_limits"]?.jsonObject
            // Each value is read as text and toInt() must succeed. For {"free":1,"pro":5} the
            // result is {free=1, pro=5}, but a single "2.5" or object value throws and runCatching
            // turns the whole map into null.
            limits?.mapValues { (_, value) -> value.jsonPrimitive.content.toInt() }
        }.getOrNull()
    }

    /** `GET /v1/vpn/nodes` → the node catalog (empty if no nodes listed). */
    suspend fun fetchNodes(): List<BackendNode> = withContext(Dispatchers.IO) {
        val resp = execute("GET", "/v1/vpn/nodes", null)
        // The 401 and 403 checks come before the generic !ok check so that they map to their
        // specific errors instead of BackendUnavailable.
        if (resp.code == 401) throw authRequired("/v1/vpn/nodes")
        if (resp.code == 403) throw forbidden("/v1/vpn/nodes", resp.body)
        if (!resp.ok) throw ConnectConfigError.BackendUnavailable
        // A 2xx body without a nodes array gives an empty list, but a body that is not JSON makes
        // parseToJsonElement throw out of this method.
        val nodes = json.parseToJsonElement(resp.body).jsonObject["nodes"]?.jsonArray
            ?: return@withContext emptyList()
        nodes.mapNotNull { element ->
            val obj = element.jsonObject
            // Entries without an id are dropped. An element that is not an object makes jsonObject
            // throw and fails the whole call.
            val id = obj["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
            BackendNode(
                id = id,
                name = obj["name"]?.jsonPrimitive?.content ?: "Node",
                region = obj["region"]?.jsonPrimitive?.content ?: "",
                tier = obj["tier"]?.jsonPrimitive?.content ?: "free",
                protocol = obj["protocol"]?.jsonPrimitive?.content ?: "",
                health = obj["health"]?.jsonPrimitive?.content ?: "unknown",
                failoverGroup = obj["failover_group"]?.jsonPrimitive?.content ?: "default",
                priority = obj["priority"]?.jsonPrimitive?.content?.toIntOrNull() ?: 10,
            )
        }
    }

    /**
     * `POST /v1/vpn/connect-token` → the `connect_config` (port defaults to 443,
     * `transport` to cloudflare_ws). 401 → [ConnectConfigError.AuthRequired], 403 is
     * classified by [parse403], 404 → [ConnectConfigError.NodeUnavailable], any other
     * non-2xx → [ConnectConfigError.ConnectTokenFailed].
     */
    suspend fun requestConnectToken(nodeId: String): BackendConnectConfig = withContext(Dispatchers.IO) {
        val body = buildJsonObject { put("node_id", nodeId) }
        val resp = execute("POST", "/v1/vpn/connect-token", body)
        // The when branches are tested in order, so 503 maps to ConnectTokenFailed before the 403,
        // 404 and generic checks.
        when {
            resp.code == 401 -> throw authRequired("/v1/vpn/connect-token")
            resp.code == 503 -> throw ConnectConfigError.ConnectTokenFailed
            resp.code == 403 -> throw parse403(resp.body)
            resp.code == 404 -> throw ConnectConfigError.NodeUnavailable
            !resp.ok -> throw ConnectConfigError.ConnectTokenFailed
        }
        // A 2xx response without a connect_config object is treated as a token failure.
        val cc = json.parseToJsonElement(resp.body).jsonObject["connect_config"]?.jsonObject
            ?: throw ConnectConfigError.ConnectTokenFailed
        // The port is parsed once and also passed to parseFallbackEntry, so a fallback without its
        // own port reuses it. For example, "8443" gives 8443, while a missing or non-numeric value
        // gives 443.
        val port = cc["port"]?.jsonPrimitive?.content?.toIntOrNull() ?: 443
        BackendConnectConfig(
            nodeId = cc.str("node_id", nodeId),
            transport = cc.str("transport", "cloudflare_ws"),
            entryDomain = cc.str("entry_domain", ""),
            port = port,
            tlsServerName = cc.str("tls_server_name", ""),
            wsHost = cc.str("ws_host", ""),
            wsPath = cc.str("ws_path", ""),
            uuid = cc.str("uuid", ""),
            configVersion = cc["config_version"]?.jsonPrimitive?.content?.toIntOrNull() ?: 1,
            expiresAtIso = cc.str("expires_at", ""),
            fallbackEntry = parseFallbackEntry(cc, port),
            reality = parseReality(cc),
        )
    }

    /**
     * `GET /v1/me` → the signed-in account from `{"user":{…}}`.
     * 401 surfaces [ConnectConfigError.AuthRequired], 403 is checked for the
     * `device_replaced` code, other failures [ConnectConfigError.BackendUnavailable].
     */
    suspend fun fetchMe(): BackendMe = withContext(Dispatchers.IO) {
        val resp = execute("GET", "/v1/me", null)
        when {
            resp.code == 401 -> throw authRequired("/v1/me")
            resp.code == 403 -> throw forbidden("/v1/me", resp.body)
            !resp.ok -> throw ConnectConfigError.BackendUnavailable
        }
        // A successful response without a user object is reported as BackendUnavailable, the same
        // error as a failed request.
        val user = json.parseToJsonElement(resp.body).jsonObject["user"]?.jsonObject
            ?: throw ConnectConfigError.BackendUnavailable
        BackendMe(email = user.str("email", ""), status = user.str("status", ""))
    }

    /**
     * `GET /v1/me/devices` → the account's registered devices from `{"devices":[…]}`.
     * Entries without an id are skipped. 401 surfaces [ConnectConfigError.AuthRequired].
     */
    suspend fun fetchDevices(): List<BackendDevice> = withContext(Dispatchers.IO) {
        val resp = execute("GET", "/v1/me/devices", null)
        when {
            resp.code == 401 -> throw authRequired("/v1/me/devices")
            resp.code == 403 -> throw forbidden("/v1/me/devices", resp.body)
            !resp.ok -> throw ConnectConfigError.BackendUnavailable
        }
        val devices = json.parseToJsonElement(resp.body).jsonObject["devices"]?.jsonArray
            ?: return@withContext emptyList()
        devices.mapNotNull { element ->
            val obj = element.jsonObject
            // The id field is preferred over device_id. If both are missing the id is blank and
            // the entry is skipped.
            val id = obj.str("id", obj.str("device_id", ""))
            if (id.isBlank()) return@mapNotNull null
            BackendDevice(
                id = id,
                platform = obj.str("platform", ""),
                name = obj.str("device_name", obj.str("device_name_optional", "")),
                appVersion = obj.str("app_version", ""),
                lastSeenEpochSeconds = obj["last_seen_epoch"]?.jsonPrimitive?.content?.toLongOrNull(),
                lastSeenIso = obj.str("last_seen", ""),
                revoked = obj["revoked_at"]?.jsonPrimitive?.contentOrNull?.isNotBlank() == true,
                isCurrent = obj["is_current"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }
    }

    /**
     * `POST /v1/me/devices/{id}/revoke` — revokes one of the account's devices.
     * Transport failures map to [RevokeDeviceResult.Failed].
     */
    suspend fun revokeDevice(deviceId: String): RevokeDeviceResult = withContext(Dispatchers.IO) {
        val resp = try {
            // This is not a GET, so execute sends an empty JSON object as the body.
            execute("POST", "/v1/me/devices/$deviceId/revoke", null)
        } catch (_: Exception) {
            return@withContext RevokeDeviceResult.Failed
        }
        when {
            // Any 2xx counts as revoked. It is checked first, so the later code checks only see
            // failures.
            resp.ok -> RevokeDeviceResult.Revoked
            resp.code == 401 -> RevokeDeviceResult.SessionExpired
            resp.code == 404 -> RevokeDeviceResult.NotFound
            else -> RevokeDeviceResult.Failed
        }
    }

    /**
     * `GET /v1/me/entitlement` → the unwrapped `{"entitlement":{…}}`: `tier` falls back
     * to `plan` and then `free`, `active` to `status == "active"`, `max_devices`
     * defaults to 1, `max_download_mbps` to 0, and `rate_limited` to true.
     * 401 surfaces [ConnectConfigError.AuthRequired], other failures
     * [ConnectConfigError.BackendUnavailable].
     */
    suspend fun fetchEntitlement(): BackendEntitlement = withContext(Dispatchers.IO) {
        val resp = execute("GET", "/v1/me/entitlement", null)
        when {
            resp.code == 401 -> throw authRequired("/v1/me/entitlement")
            resp.code == 403 -> throw forbidden("/v1/me/entitlement", resp.body)
            !resp.ok -> throw ConnectConfigError.BackendUnavailable
        }
        val ent = json.parseToJsonElement(resp.body).jsonObject["entitlement"]?.jsonObject
            ?: throw ConnectConfigError.BackendUnavailable
        BackendEntitlement(
            tier = ent.str("tier", ent.str("plan", "free")),
            status = ent.str("status", ""),
            active = ent["active"]?.jsonPrimitive?.booleanOrNull
                ?: (ent.str("status", "") == "active"),
            activeUntilEpochSeconds = ent["active_until_epoch"]?.jsonPrimitive?.content?.toLongOrNull(),
            maxDevices = ent["max_devices"]?.jsonPrimitive?.content?.toIntOrNull() ?: 1,
            maxDownloadMbps = ent["max_download_mbps"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
            rateLimited = ent["rate_limited"]?.jsonPrimitive?.booleanOrNull ?: true,
            quota = parseDataQuota(ent),
        )
    }

    /** Classifies a 403 body from [requestConnectToken] via [Connect403]. */
    private fun parse403(body: String): ConnectConfigError = Connect403.classify(body)

    /**
     * `POST /v1/vpn/connection-report` — transport-safe: never throws, never retries;
     * `true` on 2xx only.
     */
    suspend fun reportConnection(bodyJson: JsonObject): Boolean = withContext(Dispatchers.IO) {
        try {
            // Any 2xx counts as delivered. The catch covers the BackendUnavailable that execute
            // throws.
            execute("POST", "/v1/vpn/connection-report", bodyJson).ok
        } catch (_: Exception) {
            false
        }
    }

    /**
     * `POST /v1/auth/password/forgot` body `{email}`. `true` on 2xx, `false` on any
     * other status or a transport failure.
     */
    suspend fun forgotPassword(email: String): Boolean = withContext(Dispatchers.IO) {
        val resp = try {
            execute(
                "POST",
                "/v1/auth/password/forgot",
                buildJsonObject { put("email", email) },
            )
        } catch (_: Exception) {
            return@withContext false
        }
        // The boolean reflects only the HTTP status; the response body is not read.
        resp.ok
    }

    /**
     * `POST /v1/auth/password/reset` body `{email, code, new_password}`.
     * Error mapping: 401 invalid code, 429 too many attempts, 400 password rejected,
     * 404 route missing (Unsupported).
     */
    suspend fun resetPassword(email: String, code: String, newPassword: String): ResetPasswordResult =
        withContext(Dispatchers.IO) {
            val resp = try {
                execute(
                    "POST",
                    "/v1/auth/password/reset",
                    buildJsonObject {
                        put("email", email)
                        put("code", code)
                        put("new_password", newPassword)
                    },
                )
            } catch (_: Exception) {
                return@withContext ResetPasswordResult.Failed
            }
            when {
                // A success code is checked before the specific error codes. Codes outside this
                // list, including 5xx, fall to Failed.
                resp.ok -> ResetPasswordResult.Reset
                resp.code == 401 -> ResetPasswordResult.InvalidCode
                resp.code == 429 -> ResetPasswordResult.Throttled
                resp.code == 400 -> ResetPasswordResult.PasswordRejected
                resp.code == 404 -> ResetPasswordResult.Unsupported
                else -> ResetPasswordResult.Failed
            }
        }

    /**
     * `DELETE /v1/me` body `{password}` — account deletion. 200 → [DeleteAccountResult.Deleted],
     * 401 → [DeleteAccountResult.WrongPassword], anything else → [DeleteAccountResult.Failed].
     */
    suspend fun deleteAccount(password: String): DeleteAccountResult = withContext(Dispatchers.IO) {
        val resp = try {
            execute("DELETE", "/v1/me", buildJsonObject { put("password", password) })
        } catch (_: Exception) {
            return@withContext DeleteAccountResult.Failed
        }
        // Only exactly 200 counts as deleted, so a 204 or other 2xx maps to Failed.
        when (resp.code) {
            200 -> DeleteAccountResult.Deleted
            401 -> DeleteAccountResult.WrongPassword
            else -> DeleteAccountResult.Failed
        }
    }

    /**
     * Holds the status and fully read body after the response has been closed, so callers can
     * parse it freely.
     */
    private data class Resp(val code: Int, val body: String) {
        /**
         * Covers every 2xx code, which is broader than the exact-code checks in registerDevice and
         * deleteAccount.
         */
        val ok: Boolean get() = code in 200..299
    }

    private fun execute(method: String, path: String, body: JsonObject?): Resp {
        val url = baseUrl.trimEnd('/') + path
        val builder = Request.Builder()
            .url(url)
            .header(INSTALL_HEADER, installationId)
        // The header is added only when the provider returns a non-null token. A blank string
        // would still be sent as "Bearer ".
        tokenProvider()?.let { builder.header("Authorization", "Bearer $it") }
        // GET requests carry no body. Every other method gets a JSON body, an empty {} when body
        // is null.
        if (method == "GET") {
            builder.get()
        } else {
            builder.method(method, (body ?: JsonObject(emptyMap())).toString().toRequestBody(JSON_MEDIA))
        }
        return try {
            // use closes the response after the body has been read into a string. A missing body
            // becomes an empty string.
            client.newCall(builder.build()).execute().use { response ->
                Resp(response.code, response.body?.string().orEmpty())
            }
        } catch (e: Exception) {
            // Only the exception class name and path are logged. Any failure, including a timeout
            // or an error while reading the body, becomes BackendUnavailable.
            Log.w("JipJipSession", "transport failure on $path: ${e.javaClass.simpleName}")
            throw ConnectConfigError.BackendUnavailable
        }
    }

    /** Logs a 401 and maps it to [ConnectConfigError.AuthRequired]. */
    private fun authRequired(path: String): ConnectConfigError {
        // The log records only the path, so it can be correlated with forbidden's 403 log lines
        // under the same tag.
        Log.w("JipJipSession", "backend 401 on $path")
        return ConnectConfigError.AuthRequired
    }

    /** 403 → [ConnectConfigError.DeviceReplaced] when the backend says so, else backend failure. */
    private fun forbidden(path: String, body: String): ConnectConfigError {
        val replaced = runCatching {
            // A body that is not JSON, not an object, or lacks code is treated as not replaced,
            // because getOrDefault returns false.
            json.parseToJsonElement(body).jsonObject["code"]?.jsonPrimitive?.content == "device_replaced"
        }.getOrDefault(false)
        Log.w("JipJipSession", "backend 403 on $path replaced=$replaced")
        return if (replaced) ConnectConfigError.DeviceReplaced else ConnectConfigError.BackendUnavailable
    }

    /**
     * Returns the default only when the key is absent. A JSON null has the content "null", so that
     * string is returned, unlike the contentOrNull reads elsewhere.
     */
    private fun JsonObject.str(key: String, default: String): String =
        this[key]?.jsonPrimitive?.content ?: default

    companion object {
        /**
         * Sent on every request from execute, with or without a bearer token.
         */
        private const val INSTALL_HEADER = "X-Installation-Id"
        /**
         * Used as the content type for every non-GET body built in execute.
         */
        private val JSON_MEDIA = "application/json; charset=utf-8".toMediaType()

        /**
         * callTimeout limits the whole call, including connect, write and reading the response.
         * When it fires, execute reports BackendUnavailable.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder().callTimeout(15, TimeUnit.SECONDS).build()

        /**
         * Parses the connect-config `fallback_entry`. Only `entry_domain` is required;
         * `port` defaults to the primary's, `tls_server_name`/`ws_host` to the entry domain.
         */
        fun parseFallbackEntry(connectConfig: JsonObject, primaryPort: Int): BackendFallbackEntry? {
            // The as? cast makes both a missing key and a non-object value return null.
            val fb = connectConfig["fallback_entry"] as? JsonObject ?: return null
            val entryDomain = fb["entry_domain"]?.jsonPrimitive?.contentOrNull.orEmpty()
            if (entryDomain.isBlank()) return null
            // For example, with no port in the fallback block and a primary port of 443, the
            // fallback also uses 443.
            val port = fb["port"]?.jsonPrimitive?.content?.toIntOrNull() ?: primaryPort
            return BackendFallbackEntry(
                entryDomain = entryDomain,
                port = port,
                tlsServerName = fb["tls_server_name"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() } ?: entryDomain,
                wsHost = fb["ws_host"]?.jsonPrimitive?.contentOrNull
                    ?.takeIf { it.isNotBlank() } ?: entryDomain,
            )
        }

        /**
         * Parses the connect-config `reality` block. Returns null unless BOTH
         * `server_name` and `public_key` are non-blank.
         */
        fun parseReality(connectConfig: JsonObject): BackendReality? {
            val reality = connectConfig["reality"] as? JsonObject ?: return null
            // A missing key, a JSON null or a non-primitive value all read as an empty string, so
            // the optional fields can end up empty.
            fun field(key: String) = (reality[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
            val serverName = field("server_name")
            val publicKey = field("public_key")
            // Returns null if either required field is blank. The optional fields never cause a
            // null result.
            if (serverName.isBlank() || publicKey.isBlank()) return null
            return BackendReality(
                serverName = serverName,
                publicKey = publicKey,
                shortId = field("short_id"),
                fingerprint = field("fingerprint"),
                flow = field("flow"),
            )
        }

        /**
         * Parses the `/v1/me/entitlement` `data_quota` object: numeric fields default
         * to 0, `remaining_bytes`/`limit_bytes` stay null when the backend omits them.
         * Returns null when `data_quota` is absent or not an object.
         */
        fun parseDataQuota(entitlement: JsonObject): QuotaInfo? {
            // Returns null when data_quota is missing or not an object, so callers can tell no
            // quota apart from a zero quota.
            val q = entitlement["data_quota"] as? JsonObject ?: return null
            return QuotaInfo(
                usedBytes = q.long("used_bytes"),
                uploadBytes = q.long("upload_bytes"),
                downloadBytes = q.long("download_bytes"),
                limitBytes = q.longOrNull("limit_bytes"),
                remainingBytes = q.longOrNull("remaining_bytes"),
                unlimited = q.bool("unlimited"),
                exhausted = q.bool("exhausted"),
                resetAtEpoch = q.long("reset_at_epoch"),
                periodEnd = q["period_end"]?.jsonPrimitive?.contentOrNull.orEmpty(),
            )
        }

        /**
         * longOrNull parses the primitive's content, so a number, a numeric string or "12" give
         * 12, while a JSON null or "abc" give 0.
         */
        private fun JsonObject.long(key: String): Long = this[key]?.jsonPrimitive?.longOrNull ?: 0L
        private fun JsonObject.longOrNull(key: String): Long? = this[key]?.jsonPrimitive?.longOrNull
        /**
         * Only a value that reads as true gives true. A missing, null or other value gives false.
         */
        private fun JsonObject.bool(key: String): Boolean = this[key]?.jsonPrimitive?.booleanOrNull ?: false
    }
}
