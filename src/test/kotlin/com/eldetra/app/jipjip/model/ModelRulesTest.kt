/*
 * Pins pure decision rules of the model layer. These cover which FailureStage a failure text maps
 * to, and which DiagnosticCategory a stage gets given the control result and online state. They
 * also cover QuotaInfo fractions, thresholds and formatting, CountryFlag lookups, and when
 * NetworkTransitionGate asks for a rebuild. Each case runs a table of inputs through one function
 * and compares the results in order.
 */
package com.eldetra.app.jipjip.model

import com.eldetra.app.jipjip.platform.NetworkTransitionGate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ModelRulesTest {
    @Test
    fun `failure text maps to the most specific stage`() {
        val stages = listOf(
            "dial tcp: lookup edge.example: no such host", "remote error: tls: handshake failure", "websocket: bad handshake",
            "unexpected status 403", "connect: connection refused", "i/o timeout", "something else", null,
        ).map(FailureStageMapper::fromText)
        // The lookup error maps to DNS although it starts with "dial tcp". A 403 status maps to
        // WEBSOCKET, like a bad handshake, and a timeout counts as TCP_443. Null or unmatched text
        // gives UNKNOWN.
        assertEquals(listOf(FailureStage.DNS, FailureStage.TLS, FailureStage.WEBSOCKET, FailureStage.WEBSOCKET, FailureStage.TCP_443,
            FailureStage.TCP_443, FailureStage.UNKNOWN, FailureStage.UNKNOWN), stages)
    }

    @Test
    fun `diagnostic category tells carrier blocks, offline device and node faults apart`() {
        // control is the second argument; online stays null unless a case sets it.
        fun c(stage: FailureStage, control: Boolean?, online: Boolean? = null) = DiagnosticClassifier.classify(stage, control, online)
        // Being offline outranks the carrier reading that the same TLS failure gets when online is
        // unset.
        assertEquals(DiagnosticCategory.NO_INTERNET, c(FailureStage.TLS, false, online = false))
        assertEquals(DiagnosticCategory.CARRIER_TLS_BLOCKED, c(FailureStage.TLS, false))
        // With no control result, a TLS failure stays a plain handshake failure rather than a
        // carrier block.
        assertEquals(DiagnosticCategory.TLS_HANDSHAKE_FAILED, c(FailureStage.TLS, null))
        // A backend failure reads as a carrier block when the control fails, and as an unreachable
        // API when the control succeeds.
        assertEquals(DiagnosticCategory.CARRIER_TLS_BLOCKED, c(FailureStage.BACKEND_UNAVAILABLE, false))
        assertEquals(DiagnosticCategory.API_UNREACHABLE, c(FailureStage.BACKEND_UNAVAILABLE, true))
        assertEquals(DiagnosticCategory.TCP_FAILED, c(FailureStage.TCP_443, true))
        // The offline flag does not change these outcomes: CONFIG_EXPIRED stays NODE_UNAVAILABLE
        // and NONE stays HEALTHY.
        assertEquals(DiagnosticCategory.NODE_UNAVAILABLE, c(FailureStage.CONFIG_EXPIRED, false, online = false))
        assertEquals(DiagnosticCategory.HEALTHY, c(FailureStage.NONE, false, online = false))
        assertEquals(DiagnosticCategory.VERIFY_FAILED, c(FailureStage.EXIT_IP_MISMATCH, true))
        // A DNS failure while the control succeeds means the tunnel is up without internet.
        assertEquals(DiagnosticCategory.TUNNEL_CONNECTED_NO_INTERNET, c(FailureStage.DNS, true))
    }

    @Test
    fun `quota thresholds, clamping and formatting`() {
        // Remaining is limit minus used, and a null limit means unlimited.
        fun q(used: Long, limit: Long?, exhausted: Boolean = false) =
            QuotaInfo(used, 0, used, limit, limit?.let { it - used }, limit == null, exhausted, 0, "")
        // Using 25 GB of a 20 GB limit clamps to 1, and having no limit gives 0.
        assertEquals(1f, q(25_000_000_000, 20_000_000_000).usageFraction)
        assertEquals(0f, q(5, null).usageFraction)
        // 16 of 20 GB is 0.8, which counts as nearing the limit but not almost out; 19 of 20
        // (0.95) is almost out.
        with(q(16_000_000_000, 20_000_000_000)) { assertTrue(nearingLimit); assertFalse(almostOut) }
        assertTrue(q(19_000_000_000, 20_000_000_000).almostOut)
        // Once exhausted, nearingLimit is false even at the full limit.
        assertFalse(q(20_000_000_000, 20_000_000_000, exhausted = true).nearingLimit)
        // Sizes are in units of 10^9 bytes: 18,640,000,000 shows one decimal, 18.6 GB, while an
        // exact 20 GB shows none.
        assertEquals(listOf("20 GB", "18.6 GB"), listOf(QuotaInfo.formatGb(20_000_000_000), QuotaInfo.formatGb(18_640_000_000)))
        // A reset time of 0 formats as an empty string.
        assertEquals("", QuotaInfo.formatResetDate(0))
    }

    @Test
    fun `country flags from region names and codes`() {
        // Names with or without the space map to the same code, and an unknown name gives null.
        assertEquals(listOf("HK", "HK", "MY", null), listOf("Hong Kong", "HongKong", "Kuala Lumpur", "Atlantis").map(CountryFlag::codeFor))
        // Spaces around a region name do not stop a match.
        assertEquals("\uD83C\uDDEF\uD83C\uDDF5", CountryFlag.emojiFor(" tokyo "))
        // A three-letter code and a code containing a digit both give no emoji.
        assertNull(CountryFlag.emojiForCode("usa"))
        assertNull(CountryFlag.emojiForCode("U1"))
    }

    @Test
    fun `network transition rebuilds on a new transport or on becoming validated`() {
        val gate = NetworkTransitionGate()
        // Each pair is a transport and whether it is validated. Traced: the first sighting gives
        // false, becoming validated on the same transport gives true, and the repeat gives false.
        // A new transport 0 gives true, and losing validation gives false.
        val seen = listOf(1 to false, 1 to true, 1 to true, 0 to true, 0 to false).map { (t, v) -> gate.onTransport(t, v) }
        assertEquals(listOf(false, true, false, true, false), seen)
        gate.reset()
        // After reset, the next transport does not ask for a rebuild, even when validated.
        assertFalse(gate.onTransport(0, true))
    }
}
