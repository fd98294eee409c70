/*
 * Checks how the backend client reads server answers. Connect403.classify turns a 403 body into a
 * ConnectConfigError. Parsers called on JipJipBackendClient pull optional blocks from
 * connect-config JSON, filling in defaults. A client pointed at MockWebServer maps HTTP statuses
 * and bodies for connect tokens, device limits, nodes and account deletion. MockWebServer serves
 * enqueued responses in order, so each answer must be queued before the call it is meant for.
 */
package com.eldetra.app.jipjip.net

import com.eldetra.app.jipjip.config.ConnectConfigError
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendParsersTest {
    private fun obj(text: String): JsonObject = Json.parseToJsonElement(text).jsonObject

    @Test
    fun `403 bodies classify by code`() {
        assertEquals(ConnectConfigError.DeviceLimitReached, Connect403.classify("""{"code":"device_limit"}"""))
        assertEquals(ConnectConfigError.DeviceReplaced, Connect403.classify("""{"code":"device_replaced"}"""))
        // A quota body without limit_bytes leaves limitBytes null.
        val quota = Connect403.classify("""{"code":"quota_exhausted","used_bytes":7,"reset_at_epoch":9}""") as ConnectConfigError.QuotaExhausted
        assertEquals(listOf(7L, null, 9L), listOf(quota.usedBytes, quota.limitBytes, quota.resetAtEpoch))
        // A null code and a body that is not JSON both fall back to EntitlementDenied.
        assertEquals(ConnectConfigError.EntitlementDenied, Connect403.classify("""{"code":null}"""))
        assertEquals(ConnectConfigError.EntitlementDenied, Connect403.classify("<html>"))
    }

    @Test
    fun `connect config parsers fill defaults and drop half-filled blocks`() {
        // A missing port takes the passed default of 443, and the blank ws_host and the missing
        // host field both fall back to entry_domain.
        assertEquals(BackendFallbackEntry("b.example", 443, "b.example", "b.example"),
            JipJipBackendClient.parseFallbackEntry(obj("""{"fallback_entry":{"entry_domain":"b.example","ws_host":" "}}"""), 443))
        // A blank entry_domain drops the block even when a port is given, and a block that is not
        // an object is dropped too.
        assertNull(JipJipBackendClient.parseFallbackEntry(obj("""{"fallback_entry":{"entry_domain":" ","port":8443}}"""), 443))
        assertNull(JipJipBackendClient.parseFallbackEntry(obj("""{"fallback_entry":"b.example"}"""), 443))
        // Without public_key the reality block is dropped. When public_key is present, a null
        // short_id and any missing fields become empty strings.
        assertNull(JipJipBackendClient.parseReality(obj("""{"reality":{"server_name":"s.example"}}""")))
        assertEquals(BackendReality("s.example", "pk", "", "", ""),
            JipJipBackendClient.parseReality(obj("""{"reality":{"server_name":"s.example","public_key":"pk","short_id":null}}""")))
        // With unlimited set, limit and remaining stay null, reset_at defaults to 0 and exhausted
        // defaults to false.
        val quota = JipJipBackendClient.parseDataQuota(obj("""{"data_quota":{"used_bytes":5,"unlimited":true}}"""))!!
        assertEquals(listOf(5L, 0L, null, null, true, false), listOf(quota.usedBytes, quota.resetAtEpoch, quota.limitBytes, quota.remainingBytes, quota.unlimited, quota.exhausted))
        // An absent block and an explicit null both give null.
        assertNull(JipJipBackendClient.parseDataQuota(obj("{}")))
        assertNull(JipJipBackendClient.parseDataQuota(obj("""{"data_quota":null}""")))
    }

    @Test
    fun `status mapping of connect token, device limits, nodes and account deletion`() = MockWebServer().use { server ->
        val client = JipJipBackendClient(server.url("/").toString(), "inst-1", { "at-1" })
        fun answer(status: Int, body: String = "{}") = server.enqueue(MockResponse().setResponseCode(status).setBody(body))
        // Returns the thrown error, or null when the call succeeds.
        fun connectError() = runCatching { runBlocking { client.requestConnectToken("fra-1") } }.exceptionOrNull()

        answer(503); assertEquals(ConnectConfigError.ConnectTokenFailed, connectError())
        answer(404); assertEquals(ConnectConfigError.NodeUnavailable, connectError())
        answer(401); assertEquals(ConnectConfigError.AuthRequired, connectError())
        // A 200 body without connect_config is treated as a token failure.
        answer(200); assertEquals(ConnectConfigError.ConnectTokenFailed, connectError())
        // The port arrives as a string and is read as 8443. Transport and configVersion take their
        // defaults, and nodeId comes from the argument.
        answer(200, """{"connect_config":{"uuid":"u","port":"8443"}}""")
        val cfg = runBlocking { client.requestConnectToken("fra-1") }
        assertEquals(listOf("fra-1", "cloudflare_ws", 8443, 1), listOf(cfg.nodeId, cfg.transport, cfg.port, cfg.configVersion))
        // The first recorded request is the 503 call; the other four connect requests are then
        // taken off the queue.
        val request = server.takeRequest(); repeat(4) { server.takeRequest() }
        assertEquals(listOf("inst-1", "Bearer at-1"), listOf(request.getHeader("X-Installation-Id"), request.getHeader("Authorization")))

        // One value that is not a number makes the whole limits result null, not a partial one.
        answer(200, """{"device_limits":{"free":"1","pro":"x"}}""")
        assertNull(runBlocking { client.fetchDeviceLimits() })
        // The node without an id is dropped, and the other node gets defaults for all its missing
        // fields.
        answer(200, """{"nodes":[{"name":"no id"},{"id":"n1"}]}""")
        assertEquals(listOf(BackendNode("n1", "Node", "", "free", "", "unknown")), runBlocking { client.fetchNodes() })
        answer(204, "")
        // A 204 with an empty body does not count as a deletion.
        assertEquals(DeleteAccountResult.Failed, runBlocking { client.deleteAccount("pw") })
    }
}
