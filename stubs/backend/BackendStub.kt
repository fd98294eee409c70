// Stand-in for the app's servers (the account/VPN backend, the exit-IP and probe hosts): an in-memory HTTP server on the JDK's HttpServer, written from the app's own clients.
package stubs.backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Accounts, sessions, devices, entitlements, quotas and connection reports live in memory.
 * Mail is not sent: verification and password-reset codes go to [log]. Every account is free, and
 * its data use is zero: no packets pass here, and nothing here makes an account paid.
 */
class BackendStub(private val port: Int = 0, private val onLog: (String) -> Unit = {}) : AutoCloseable {
    val log = CopyOnWriteArrayList<String>()
    val reports = CopyOnWriteArrayList<JsonObject>()
    var clock: () -> Long = System::currentTimeMillis
    var accessTtlMs = 15 * 60_000L
    var refreshTtlMs = 30 * 86_400_000L
    var resendIntervalMs = 60_000L
    val deviceLimits = mapOf("free" to 1, "premium" to 5)

    internal class Account(val id: String, val email: String, var password: String) {
        var verified = false
        var paidUntil = 0L
        var code: String? = null
        var codeSentAt = 0L
        var resetCode: String? = null
        var resetAttempts = 0
        var usedBytes = 0L
        val devices = LinkedHashMap<String, Device>()
    }
    internal class Device(val id: String, val installationId: String, var lastSeen: Long) {
        var platform = ""; var name = ""; var appVersion = ""
        var revokedAt = 0L; var replaced = false
    }
    private class Session(val account: Account, val installationId: String?, val access: String, val refresh: String,
                          val accessUntil: Long, val refreshUntil: Long) { var revoked = false }
    private class Node(val id: String, val name: String, val region: String, val tier: String, val protocol: String,
                       val group: String, val priority: Int)
    private class Fail(val status: Int, val code: String, message: String, val extra: JsonObject = JsonObject(emptyMap())) :
        Exception(message)
    private class Reply(val status: Int, val body: String, val type: String = "application/json")

    internal val accounts = HashMap<String, Account>()
    private val byAccess = HashMap<String, Session>()
    private val byRefresh = HashMap<String, Session>()
    private val nodes = listOf(
        Node("fra-1", "Frankfurt", "DE", "free", "cloudflare_ws", "eu", 10),
        Node("ams-1", "Amsterdam", "NL", "free", "cloudflare_ws", "eu", 20),
        Node("nyc-1", "New York", "US", "premium", "reality", "us", 10),
    )
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val pool = Executors.newCachedThreadPool()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): BackendStub = apply {
        server.executor = pool
        server.createContext("/") { ex -> serve(ex) }
        server.start()
        note("backend stand-in listening on $url")
    }

    override fun close() { server.stop(0); pool.shutdown() }

    internal fun account(email: String) = accounts.getValue(email.trim().lowercase())

    private fun note(line: String) { log.add(line); onLog(line) }

    private fun serve(ex: HttpExchange) {
        val reply = try {
            synchronized(this) { route(ex, ex.requestMethod, ex.requestURI.path.trimEnd('/')) }
        } catch (f: Fail) {
            Reply(f.status, JsonObject(f.extra + mapOf("error" to JsonPrimitive(f.message), "code" to JsonPrimitive(f.code))).toString())
        } catch (e: Exception) {
            Reply(500, buildJsonObject { put("error", e.toString()); put("code", "internal") }.toString())
        }
        note("${ex.requestMethod} ${ex.requestURI.path} -> ${reply.status}")
        val bytes = reply.body.toByteArray()
        ex.responseHeaders.add("Content-Type", reply.type)
        ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange, method: String, path: String): Reply {
        val caller = ex.remoteAddress.address.hostAddress
        // Cloudflare's /cdn-cgi/trace returns more key=value lines, such as colo, loc and tls, and
        // its h is the request's Host. This trace returns only fl (always "stub"), h, ip and ts,
        // and its h is this server's own local address.
        if (method == "GET") when (path) {
            "/ip" -> return Reply(200, "$caller\n", "text/plain")
            "/cdn-cgi/trace" -> return Reply(200, "fl=stub\nh=${ex.localAddress.hostString}\nip=$caller\nts=${clock() / 1000}\n", "text/plain")
            "/generate_204" -> return Reply(204, "")
            "/v1/policy/device-limits" -> return ok { putJsonObject("device_limits") { deviceLimits.forEach { (k, v) -> put(k, v) } } }
            // The catalog is public: the app lists servers before anyone signs in.
            "/v1/vpn/nodes" -> if (ex.requestHeaders.getFirst("Authorization") == null) return nodeCatalog()
        }
        val text = ex.requestBody.readBytes().decodeToString()
        val body = if (text.isBlank()) JsonObject(emptyMap()) else
            runCatching { json.parseToJsonElement(text).jsonObject }.getOrElse { throw Fail(400, "bad_request", "body is not a JSON object") }
        fun str(key: String) = body[key]?.jsonPrimitive?.contentOrNull.orEmpty()
        val installation = ex.requestHeaders.getFirst("X-Installation-Id")?.takeIf { it.isNotBlank() }
        when ("$method $path") {
            "POST /v1/auth/register" -> return register(str("email"), str("password"))
            "POST /v1/auth/register/verify" -> return verify(str("email"), str("code"))
            "POST /v1/auth/register/resend" -> return resend(str("email"))
            "POST /v1/auth/login" -> return login(str("email"), str("password"), installation)
            "POST /v1/auth/refresh" -> return refresh(str("refresh_token"), installation)
            "POST /v1/auth/logout" -> { byRefresh[str("refresh_token")]?.revoked = true; return ok { put("status", "logged_out") } }
            "POST /v1/auth/password/forgot" -> return forgot(str("email"))
            "POST /v1/auth/password/reset" -> return reset(str("email"), str("code"), str("new_password"))
            "POST /v1/vpn/connection-report" -> { reports.add(body); return Reply(202, """{"status":"accepted"}""") }
        }
        val session = session(ex.requestHeaders.getFirst("Authorization"))
        val acct = session.account
        val inst = installation ?: session.installationId
        inst?.let { acct.devices[it] }?.let { d ->
            if (d.replaced) throw Fail(403, "device_replaced", "this device was replaced by a newer sign-in")
            d.lastSeen = clock()
        }
        when {
            "$method $path" == "GET /v1/me" -> return ok { put("user", user(acct)) }
            "$method $path" == "DELETE /v1/me" -> {
                if (str("password") != acct.password) throw Fail(401, "wrong_password", "password is incorrect")
                accounts.remove(acct.email)
                byAccess.values.filter { it.account === acct }.forEach { it.revoked = true }
                note("account ${acct.email} deleted")
                return ok { put("status", "deleted") }
            }
            "$method $path" == "GET /v1/me/entitlement" -> return ok { put("entitlement", entitlement(acct)) }
            "$method $path" == "GET /v1/me/devices" -> return ok {
                putJsonArray("devices") { acct.devices.values.forEach { add(device(it, inst)) } }
            }
            method == "POST" && path.startsWith("/v1/me/devices/") && path.endsWith("/revoke") -> {
                val id = path.removePrefix("/v1/me/devices/").removeSuffix("/revoke")
                val d = acct.devices.values.firstOrNull { it.id == id } ?: throw Fail(404, "device_not_found", "no such device")
                d.revokedAt = clock()
                byAccess.values.filter { it.account === acct && it.installationId == d.installationId }.forEach { it.revoked = true }
                return ok { put("status", "revoked") }
            }
            "$method $path" == "POST /v1/vpn/device/register" -> {
                val id = str("installation_id").ifBlank { throw Fail(400, "bad_request", "installation_id is required") }
                val fresh = acct.devices[id]?.takeIf { it.revokedAt == 0L } == null
                val d = addDevice(acct, id, replace = false)
                d.platform = str("platform"); d.appVersion = str("app_version"); d.name = str("device_name_optional")
                return Reply(if (fresh) 201 else 200, buildJsonObject { put("device", device(d, inst)) }.toString())
            }
            "$method $path" == "GET /v1/vpn/nodes" -> return nodeCatalog()
            "$method $path" == "POST /v1/vpn/connect-token" -> return connectToken(ex, acct, inst, str("node_id"))
        }
        throw Fail(404, "not_found", "no route for $method $path")
    }

    private fun nodeCatalog() = ok { putJsonArray("nodes") { nodes.forEach { add(node(it)) } } }

    private fun register(emailIn: String, password: String): Reply {
        val email = emailIn.trim().lowercase()
        if ('@' !in email || password.length < 8) throw Fail(400, "invalid_input", "a valid email and a password of 8+ characters are required")
        val existing = accounts[email]
        if (existing?.verified == true) throw Fail(409, "email_taken", "this email is already registered")
        val acct = existing ?: Account("usr_" + hex(8), email, password).also { accounts[email] = it }
        acct.password = password
        sendCode(acct)
        return Reply(202, buildJsonObject { put("status", "verification_sent"); put("email", email) }.toString())
    }

    private fun sendCode(acct: Account) {
        acct.code = digits(); acct.codeSentAt = clock()
        note("verification code for ${acct.email}: ${acct.code}")
    }

    private fun verify(email: String, code: String): Reply {
        val acct = accounts[email.trim().lowercase()]
        if (acct == null || acct.code == null || acct.code != code.trim() || clock() - acct.codeSentAt > 15 * 60_000L)
            throw Fail(401, "invalid_code", "the code is wrong or expired")
        acct.verified = true; acct.code = null
        return auth(newSession(acct, null))
    }

    private fun resend(email: String): Reply {
        val acct = accounts[email.trim().lowercase()]
        if (acct != null && !acct.verified) {
            if (clock() - acct.codeSentAt < resendIntervalMs) throw Fail(429, "resend_too_soon", "wait before asking for another code")
            sendCode(acct)
        }
        return ok { put("status", "verification_sent"); put("email", email.trim().lowercase()) }
    }

    private fun login(email: String, password: String, installation: String?): Reply {
        val acct = accounts[email.trim().lowercase()]
        if (acct == null || acct.password != password) throw Fail(401, "invalid_credentials", "wrong email or password")
        // As the app tells the user, a sign-in before verification mails a fresh code.
        if (!acct.verified) { sendCode(acct); throw Fail(403, "email_not_verified", "verify your email first") }
        installation?.let { addDevice(acct, it, replace = true) }
        return auth(newSession(acct, installation))
    }

    private fun refresh(token: String, installation: String?): Reply {
        val old = byRefresh[token]
        if (old == null || old.revoked || clock() >= old.refreshUntil || old.account.email !in accounts)
            throw Fail(401, "invalid_refresh_token", "refresh token is revoked, expired or unknown")
        old.revoked = true
        val s = newSession(old.account, installation ?: old.installationId)
        return ok { put("token", s.access); put("refresh_token", s.refresh); put("expires_in", accessTtlMs / 1000) }
    }

    private fun forgot(email: String): Reply {
        accounts[email.trim().lowercase()]?.let {
            it.resetCode = digits(); it.resetAttempts = 0
            note("password reset code for ${it.email}: ${it.resetCode}")
        }
        return ok { put("status", "sent") }
    }

    private fun reset(email: String, code: String, newPassword: String): Reply {
        val acct = accounts[email.trim().lowercase()]
        if (acct?.resetCode == null) throw Fail(401, "invalid_code", "the code is wrong or expired")
        if (acct.resetAttempts >= 5) throw Fail(429, "too_many_attempts", "too many attempts; ask for a new code")
        if (acct.resetCode != code.trim()) { acct.resetAttempts++; throw Fail(401, "invalid_code", "the code is wrong or expired") }
        if (newPassword.length < 8) throw Fail(400, "password_rejected", "the new password needs 8+ characters")
        acct.password = newPassword; acct.resetCode = null
        byAccess.values.filter { it.account === acct }.forEach { it.revoked = true }
        return ok { put("status", "reset") }
    }

    private fun connectToken(ex: HttpExchange, acct: Account, inst: String?, nodeId: String): Reply {
        val n = nodes.firstOrNull { it.id == nodeId } ?: throw Fail(404, "node_not_found", "no such node")
        inst?.let { addDevice(acct, it, replace = false) }
        if (n.tier == "premium" && !premium(acct)) throw Fail(403, "plan_required", "this node needs the premium plan")
        val limit = quotaLimit(acct)
        if (limit != null && acct.usedBytes >= limit) throw Fail(403, "quota_exhausted", "data quota used up",
            buildJsonObject { put("used_bytes", acct.usedBytes); put("limit_bytes", limit); put("reset_at_epoch", periodEnd().epochSecond) })
        val host = ex.localAddress.hostString
        val port = ex.localAddress.port
        val expires = iso(clock() + 10 * 60_000L)
        val token = "ct_" + hex(16)
        note("connect token for ${acct.email} on ${n.id}, expires $expires")
        return ok {
            put("connect_token", token); put("expires_at", expires)
            putJsonObject("node") {
                put("id", n.id); put("name", n.name); put("region", n.region); put("tier", n.tier)
                put("protocol", n.protocol); put("host", host); put("port", port)
            }
            putJsonObject("connect_config") {
                put("node_id", n.id); put("transport", n.protocol); put("entry_domain", host); put("port", port)
                put("tls_server_name", host); put("ws_host", host); put("ws_path", "/" + hex(8))
                put("uuid", UUID.randomUUID().toString()); put("config_version", 1); put("expires_at", expires)
                putJsonObject("fallback_entry") { put("entry_domain", host); put("port", port) }
                if (n.protocol == "reality") putJsonObject("reality") {
                    put("server_name", host); put("short_id", hex(4)); put("fingerprint", "chrome"); put("flow", "xtls-rprx-vision")
                    // These 32 bytes are random. They are not the public half of any X25519 key
                    // pair, so no server holds a matching private key. The host and port in this
                    // config also point at this plain HTTP server.
                    put("public_key", Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes)))
                }
            }
        }
    }

    /** Adds or revives the device; past the plan's limit either 403 device_limit or, on sign-in, the least recently seen device is replaced. */
    private fun addDevice(acct: Account, installationId: String, replace: Boolean): Device {
        acct.devices[installationId]?.takeIf { it.revokedAt == 0L && !it.replaced }?.let { it.lastSeen = clock(); return it }
        val active = acct.devices.values.filter { it.revokedAt == 0L && !it.replaced && it.installationId != installationId }
        if (active.size >= maxDevices(acct)) {
            if (!replace) throw Fail(403, "device_limit", "the plan's device limit is reached")
            active.minBy { it.lastSeen }.replaced = true
        }
        return Device("dev_" + hex(6), installationId, clock()).also { acct.devices[installationId] = it }
    }

    private fun session(header: String?): Session {
        val s = header?.removePrefix("Bearer ")?.trim()?.let { byAccess[it] }
        if (s == null || s.revoked || clock() >= s.accessUntil || s.account.email !in accounts)
            throw Fail(401, "unauthorized", "missing, expired or revoked access token")
        return s
    }

    private fun newSession(acct: Account, installationId: String?): Session =
        Session(acct, installationId, "at_" + hex(24), "rt_" + hex(24), clock() + accessTtlMs, clock() + refreshTtlMs)
            .also { byAccess[it.access] = it; byRefresh[it.refresh] = it }

    private fun auth(s: Session) = ok {
        put("user", user(s.account)); put("token", s.access); put("refresh_token", s.refresh); put("expires_in", accessTtlMs / 1000)
    }

    private fun premium(acct: Account) = acct.paidUntil > clock()
    private fun maxDevices(acct: Account) = deviceLimits.getValue(if (premium(acct)) "premium" else "free")
    private fun quotaLimit(acct: Account): Long? = if (premium(acct)) null else 10L shl 30
    private fun periodEnd(): Instant =
        LocalDate.ofInstant(Instant.ofEpochMilli(clock()), ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC)

    private fun user(a: Account) = buildJsonObject {
        put("id", a.id); put("email", a.email); put("email_verified", a.verified); put("status", "active")
    }

    private fun entitlement(a: Account) = buildJsonObject {
        val paid = premium(a)
        val limit = quotaLimit(a)
        put("tier", if (a.paidUntil > 0) "premium" else "free")
        put("status", if (a.paidUntil > 0 && !paid) "expired" else "active")
        put("active", a.paidUntil == 0L || paid)
        if (a.paidUntil > 0) { put("active_until", iso(a.paidUntil)); put("active_until_epoch", a.paidUntil / 1000) }
        put("max_devices", maxDevices(a)); put("max_download_mbps", if (paid) 0 else 10); put("rate_limited", !paid)
        putJsonObject("data_quota") {
            put("used_bytes", a.usedBytes); put("upload_bytes", 0); put("download_bytes", a.usedBytes)
            put("limit_bytes", limit); put("remaining_bytes", limit?.let { (it - a.usedBytes).coerceAtLeast(0) })
            put("unlimited", limit == null); put("exhausted", limit != null && a.usedBytes >= limit)
            put("reset_at_epoch", periodEnd().epochSecond); put("period_end", periodEnd().toString())
        }
    }

    private fun device(d: Device, current: String?) = buildJsonObject {
        put("id", d.id); put("platform", d.platform); put("device_name", d.name); put("app_version", d.appVersion)
        put("last_seen_epoch", d.lastSeen / 1000); put("last_seen", iso(d.lastSeen))
        put("revoked_at", if (d.revokedAt > 0) JsonPrimitive(iso(d.revokedAt)) else JsonNull)
        put("replaced", d.replaced); put("is_current", d.installationId == current)
    }

    private fun node(n: Node) = buildJsonObject {
        put("id", n.id); put("name", n.name); put("region", n.region); put("tier", n.tier); put("protocol", n.protocol)
        put("health", "healthy"); put("failover_group", n.group); put("priority", n.priority)
    }

    private fun ok(build: JsonObjectBuilder.() -> Unit) = Reply(200, buildJsonObject(build).toString())
    private fun iso(epochMs: Long) = Instant.ofEpochMilli(epochMs / 1000 * 1000).toString()
    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
    private fun digits() = "%06d".format(random.nextInt(1_000_000))
}

/** Runs the stand-in alone: `BackendStubKt [port]` (default: a free port); its log goes to stdout. */
fun main(args: Array<String>) {
    val stub = BackendStub(args.firstOrNull()?.toInt() ?: 0, ::println).start()
    println("set -Deldetra.backend.url=${stub.url}")
}
