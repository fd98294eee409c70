/*
 * Checks what is scrubbed before a report leaves the device. Redaction reduces IPs, replaces uuids
 * and paths, and caps text lengths. ConnectionReportPayload builds the JSON payload and flags any
 * payload whose keys or values look like secrets.
 */
package com.eldetra.app.jipjip.diagnostics

import com.eldetra.app.jipjip.model.AttemptResult
import com.eldetra.app.jipjip.model.ConnectionReport
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.Transport
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportRulesTest {
    @Test
    fun `redaction keeps two octets and strips uuids, paths and addresses`() {
        // An IPv4 value keeps its first two octets, an IPv6 value is replaced whole, and blank
        // input yields null.
        assertEquals(listOf("10.20.x.x", "redacted", null), listOf("10.20.30.40", "fe80::1", " ").map(Redaction::redactIp))
        // Uuids and paths become placeholders, while an embedded IPv4 value is reduced the same
        // way redactIp does it.
        assertEquals(
            "dial <uuid> via /<path> at 10.20.x.x",
            Redaction.redactErrorText("dial 123e4567-e89b-12d3-a456-426614174000 via /secret-path at 10.20.30.40"),
        )
        // A 300-character input is cut to 200 characters for error text and to 120 for messages.
        assertEquals(200, Redaction.redactErrorText("x".repeat(300))!!.length)
        assertEquals(120, Redaction.redactMessage("y".repeat(300))!!.length)
        assertNull(Redaction.redactErrorText(" "))
    }

    @Test
    fun `payloads with secret keys or secret-looking values are caught`() {
        val report = ConnectionReport("a1", "dev-1", "1.4.1", "vpnservice", Transport.CLOUDFLARE_WS, "fra-1", "wifi", 1, 2,
            AttemptResult.FAILURE, FailureStage.TLS, "10.20.x.x", 0, "SSLException", "handshake failed",
            attemptedNodeIds = listOf("123e4567-e89b-12d3-a456-426614174000"))
        // The uuid-shaped attempted node id does not flag the built payload, while the same uuid
        // placed under a note key below does.
        val payload = ConnectionReportPayload.build(report)
        // The report sets no fallback entry, and entry_mode comes out as primary.
        assertEquals("primary", (payload["entry_mode"] as JsonPrimitive).content)
        assertFalse(ConnectionReportPayload.looksSecretBearing(payload))
        // Adds one key to the otherwise clean payload, so any true result comes from that key or
        // its value alone.
        fun secretWith(key: String, value: String) =
            ConnectionReportPayload.looksSecretBearing(JsonObject(payload + (key to JsonPrimitive(value))))
        // A mixed-case token key is caught even with a harmless value.
        assertTrue(secretWith("Refresh_Token", "x"))
        assertTrue(secretWith("note", "123e4567-e89b-12d3-a456-426614174000"))
        assertTrue(secretWith("note", "/abcdef"))
        // A three-part, dot-separated token value is caught even under a harmless key name.
        assertTrue(secretWith("note", "eyJhbGciOi.eyJzdWIiOi.sig"))
    }
}
