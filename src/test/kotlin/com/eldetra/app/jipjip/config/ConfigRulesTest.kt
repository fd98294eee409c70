/*
 * Pure unit checks of config and reconnect rules: cached node configs, runtime connect configs and
 * their fallback entry, REALITY parameters, cached entitlements and ReconnectPolicy. Each test
 * builds its values directly and checks the boundaries with exact timestamps and inputs.
 */
package com.eldetra.app.jipjip.config

import com.eldetra.app.jipjip.model.Account
import com.eldetra.app.jipjip.model.DiagnosticCategory
import com.eldetra.app.jipjip.model.Entitlement
import com.eldetra.app.jipjip.model.Plan
import com.eldetra.app.jipjip.model.Transport
import com.eldetra.app.jipjip.vpn.ReconnectPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigRulesTest {
    @Test
    fun `cached node config is usable only while fresh, complete and free of secrets`() {
        val c = CachedNodeConfig("fra-1", Transport.CLOUDFLARE_WS, 1, "edge.example", "DE", lastVerifiedEpochMs = 1_000, ttlMs = 500)
        // Verified at 1000 with a 500 ms TTL, the config is usable at 1499 and not at 1500, so the
        // end is exclusive.
        assertTrue(c.isUsable(1_499))
        assertFalse(c.isUsable(1_500))
        assertFalse(c.copy(entryDomain = " ").isUsable(1_000))
        assertFalse(c.copy(ttlMs = 0).isUsable(1_000))
        // A region starting with a slash, or a node id shaped like a UUID, is flagged as
        // secret-bearing.
        assertTrue(c.copy(region = "/ws-secret").looksSecretBearing())
        assertTrue(c.copy(nodeId = "123e4567-e89b-12d3-a456-426614174000").looksSecretBearing())
        assertFalse(c.looksSecretBearing())
    }

    @Test
    fun `fallback entry config points at the backup once, never for reality`() {
        val primary = RuntimeConnectConfig(
            "fra-1", Transport.CLOUDFLARE_WS, "edge.example", 443, "sni.example", "ws.example", "/p", "u-1",
            expiresAtEpochMs = 2_000, configVersion = 3, fallbackEntry = FallbackEntry("backup.example", 8443, "", ""),
        )
        // Expiry is inclusive: a config expiring at 2000 is expired at 2000 but not at 1999.
        assertTrue(primary.isExpired(2_000))
        assertFalse(primary.isExpired(1_999))
        val backup = primary.toFallbackEntryConfig()!!
        // With the extra fallback fields blank, the backup domain also becomes the TLS server name
        // and the WebSocket host.
        assertEquals(listOf("backup.example", 8443, "backup.example", "backup.example"),
            listOf(backup.entryDomain, backup.port, backup.tlsServerName, backup.wsHost))
        assertTrue(backup.usingFallbackEntry)
        assertEquals(primary.uuid to primary.wsPath, backup.uuid to backup.wsPath)
        // A fallback config has no further fallback, a port of 0 gives none, and a REALITY
        // transport never falls back.
        assertNull(backup.toFallbackEntryConfig())
        assertNull(primary.copy(fallbackEntry = FallbackEntry("backup.example", 0, "", "")).toFallbackEntryConfig())
        assertNull(primary.copy(transport = Transport.DIRECT_REALITY).toFallbackEntryConfig())
        assertFalse(RuntimeConnectConfig.placeholder("fra-1", Transport.CLOUDFLARE_WS, "edge.example").isUsable)
    }

    @Test
    fun `reality params need a server name and key, normalise the fingerprint and hide secrets`() {
        assertNull(RealityParams.of("sni.example", " "))
        // A public key written as an angle-bracket placeholder is refused, the same as a blank
        // one.
        assertNull(RealityParams.of("sni.example", "<pk>"))
        val p = RealityParams.of(" sni.example ", "PUBKEY", "ab12", " Chrome ", null)!!
        assertEquals(listOf("sni.example", "chrome", ""), listOf(p.serverName, p.fingerprint, p.flow))
        // Fingerprints are trimmed and lowercased, and opera is mapped to chrome.
        assertEquals("chrome", RealityParams.normalizeFingerprint("opera"))
        assertFalse("PUBKEY" in p.redactedSummary() || "ab12" in p.redactedSummary())
        val onReality = RuntimeConnectConfig("n", Transport.DIRECT_REALITY, "e", 443, "e", "e", "", "uuid-1", null, 1, reality = p)
        assertTrue(onReality.isUsable)
        // The REALITY params apply only while the transport is DIRECT_REALITY.
        assertNull(onReality.copy(transport = Transport.CLOUDFLARE_WS).activeReality)
    }

    @Test
    fun `a cached paid plan reads as expired once its expiry passes, and a guest is never cached`() {
        val account = Account("a@example.test", "a@example.test", Plan.PREMIUM)
        val cached = CachedEntitlement.of(account, Entitlement(Plan.PREMIUM, 100, 5), nowEpochMs = 0)!!
        assertEquals(Plan.PREMIUM, cached.toEntitlement(99_999).plan)
        // Paid until 100000, the cached plan reads PREMIUM at 99999 and EXPIRED from 100000.
        assertEquals(Plan.EXPIRED, cached.toEntitlement(100_000).plan)
        assertEquals(Plan.EXPIRED, cached.toAccountOrNull(100_000)?.plan)
        assertNull(CachedEntitlement.of(Account.GUEST, Entitlement(Plan.FREE, null, 1), 0))
    }

    @Test
    fun `reconnects are bounded, back off to a cap and skip a carrier that blocks TLS`() {
        val policy = ReconnectPolicy()
        // The delay doubles from 1000 ms with each attempt and stays at the 8000 ms cap from
        // attempt 4 on.
        assertEquals(listOf(1_000L, 2_000L, 4_000L, 8_000L, 8_000L), (1..5).map(policy::delayForAttempt))
        assertTrue(policy.shouldRetry(3, null))
        // With the default of three attempts, attempt 4 is refused.
        assertFalse(policy.shouldRetry(4, null))
        assertFalse(policy.shouldRetry(1, DiagnosticCategory.CARRIER_TLS_BLOCKED))
    }
}
