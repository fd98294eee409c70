/*
 * Runs JipJipAuthGateway, the repositories and the config provider from one AppContainer against a
 * fresh BackendStub in each test. wired() reads private lazy members of that container, so a test
 * checks the same instance the app gets. fails() asserts that an exception of an exact type is
 * thrown, and code() reads the latest emailed code from the stub's log. Each test follows its
 * account through several states in order, so a later step depends on the earlier ones.
 */
package com.eldetra.app.net

import com.eldetra.app.appContainer
import com.eldetra.app.setPremium
import com.eldetra.app.setUsedBytes
import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.ApiConfig
import com.eldetra.app.data.api.ApiException
import com.eldetra.app.di.AppContainer
import com.eldetra.app.jipjip.auth.DeviceNotFoundException
import com.eldetra.app.jipjip.auth.EmailAlreadyRegisteredException
import com.eldetra.app.jipjip.auth.EmailNotVerifiedException
import com.eldetra.app.jipjip.auth.InvalidVerificationCodeException
import com.eldetra.app.jipjip.auth.JipJipAuthGateway
import com.eldetra.app.jipjip.auth.JipJipRegisterOutcome
import com.eldetra.app.jipjip.auth.VerificationResendThrottledException
import com.eldetra.app.jipjip.auth.WrongPasswordException
import com.eldetra.app.jipjip.config.ConnectConfigError
import com.eldetra.app.jipjip.model.CarrierProbe
import com.eldetra.app.jipjip.net.ExitIpProvider
import com.eldetra.app.verifiedAccount
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

/** Both backend clients, as AppContainer wires them, against the backend stand-in: answers on good input, mapped errors on bad. */
@RunWith(RobolectricTestRunner::class)
class BackendClientsTest {
    /**
     * Started when the instance is built; JUnit makes a new instance for each test, so every test
     * gets its own server and log.
     */
    private val stub = BackendStub().start()
    private val c = appContainer(stub.url)
    /**
     * A getter, but the Lazy it reads returns the same gateway each time.
     */
    private val gateway: JipJipAuthGateway get() = wired("jipJipAuthGateway")

    @After fun stop() = stub.close()

    @Suppress("UNCHECKED_CAST")
    private fun <T> wired(name: String): T = AppContainer::class.java.getDeclaredField("$name\$delegate")
        .apply { isAccessible = true }.get(c).let { (it as Lazy<T>).value }

    /** The [T] that [block] throws (an inline lambda, so it may suspend). */
    private inline fun <reified T : Throwable> fails(block: () -> Unit): T =
        runCatching(block).exceptionOrNull().let { it as? T ?: throw AssertionError("expected ${T::class.java.simpleName}, got $it", it) }

    private fun code(kind: String, email: String) = stub.log.last { it.startsWith("$kind code for $email") }.substringAfterLast(' ')

    /** The account signs in on another phone: the plan's one free slot goes to it. */
    private fun otherPhoneSignsIn(email: String) = ApiClient(ApiConfig.BASE_URL).login(email, PW, "other-phone")

    @Test
    fun `sign-up and sign-in errors map to the auth exceptions`() = runBlocking<Unit> {
        val email = "ann@example.com"
        assertEquals(JipJipRegisterOutcome.VerificationSent, gateway.register(email, PW))
        fails<VerificationResendThrottledException> { gateway.resendCode(email) }
        fails<EmailNotVerifiedException> { gateway.login(email, PW) }
        // Setting the interval to zero lifts the throttle that the resend above ran into.
        stub.resendIntervalMs = 0
        gateway.resendCode(email)
        fails<InvalidVerificationCodeException> { gateway.verifyRegister(email, "wrong") }
        // The stub now has two codes for this email, and code() picks the newer one.
        gateway.verifyRegister(email, code("verification", email))
        assertTrue(gateway.isLoggedIn())
        fails<EmailAlreadyRegisteredException> { gateway.register(email, PW) }
        // A wrong password at sign-in ends as a plain ApiException with status 401, not as
        // WrongPasswordException.
        assertEquals(401, fails<ApiException> { gateway.login(email, "not-my-password") }.status)
    }

    @Test
    fun `device limit, plan, quota and replaced device on both clients`() = runBlocking<Unit> {
        verifiedAccount(c, stub, "bo@example.com", PW)
        otherPhoneSignsIn("bo@example.com")
        // The other phone holds the one slot, so registering this device is refused with 403.
        assertEquals(403, fails<ApiException> { c.deviceRepository.registerThisDevice() }.status)
        val provider = c.jipJipConfigProvider
        val nodes = provider.nodes().associateBy { it.id }
        assertEquals(setOf("fra-1", "ams-1", "nyc-1"), nodes.keys)
        fails<ConnectConfigError.DeviceLimitReached> { provider.connectConfig(nodes.getValue("fra-1")) }

        stub.setPremium("bo@example.com")
        assertEquals("premium", c.homeRepository.loadEntitlement().tier)
        assertEquals(5, gateway.fetchEntitlement().maxDevices)
        // After setPremium the same account gets a usable config for nyc-1, which connect is
        // refused below for cy.
        val config = provider.connectConfig(nodes.getValue("nyc-1"))!!
        assertTrue(config.isUsable)
        assertEquals("127.0.0.1", config.entryDomain)

        // c now carries cy's session, and cy was never made premium.
        verifiedAccount(c, stub, "cy@example.com", PW)
        fails<ConnectConfigError.EntitlementDenied> { provider.connectConfig(nodes.getValue("nyc-1")) }
        // 10L shl 30 is 10 × 2^30 = 10,737,418,240 bytes, and QuotaExhausted reports that number
        // back.
        stub.setUsedBytes("cy@example.com", 10L shl 30)
        assertTrue(gateway.fetchEntitlement().quota!!.exhausted)
        assertEquals(10L shl 30, fails<ConnectConfigError.QuotaExhausted> { provider.connectConfig(nodes.getValue("fra-1")) }.usedBytes)
        assertEquals(403, fails<ApiException> { c.vpnRepository.connectToken("fra-1") }.status)
        otherPhoneSignsIn("cy@example.com")
        // Once another phone signs in, this session is reported as a replaced device.
        fails<ConnectConfigError.DeviceReplaced> { gateway.fetchAccount() }
    }

    @Test
    fun `account, devices, password reset and deletion`() = runBlocking<Unit> {
        val email = "dee@example.com"
        verifiedAccount(c, stub, email, PW)
        gateway.login(email, PW)
        assertEquals(email, gateway.fetchAccount().email)
        assertEquals(mapOf("free" to 1, "premium" to 5), gateway.fetchDeviceLimits())
        val device = gateway.fetchDevices().single()
        assertTrue(device.isCurrent)
        fails<DeviceNotFoundException> { gateway.revokeDevice("dev_unknown") }
        gateway.revokeDevice(device.id)
        // Revoking the current device ends this session, so the next call needs a new sign-in.
        fails<ConnectConfigError.AuthRequired> { gateway.fetchAccount() }

        gateway.logout()
        gateway.requestPasswordReset(email)
        fails<InvalidVerificationCodeException> { gateway.resetPassword(email, "wrong", "new-password") }
        // Even with the right code, a too-short new password is refused before anything is reset.
        fails<IllegalArgumentException> { gateway.resetPassword(email, code("password reset", email), "short") }
        // Four more wrong attempts, with their errors ignored, after which even the right code is
        // refused.
        repeat(4) { runCatching { gateway.resetPassword(email, "wrong", "new-password") } }
        fails<VerificationResendThrottledException> { gateway.resetPassword(email, code("password reset", email), "new-password") }
        // A new reset request issues a fresh code that works again.
        gateway.requestPasswordReset(email)
        gateway.resetPassword(email, code("password reset", email), "new-password")

        gateway.login(email, "new-password")
        // Deletion checks the current password, so the old one is refused.
        fails<WrongPasswordException> { gateway.deleteAccount(PW) }
        gateway.deleteAccount("new-password")
        assertFalse(gateway.isLoggedIn())
        assertEquals(401, fails<ApiException> { gateway.login(email, "new-password") }.status)
    }

    @Test
    fun `exit IP and carrier probe reach the local server`() = runBlocking<Unit> {
        val exitIp: ExitIpProvider = wired("jipJipExitIpChecker")
        assertEquals("127.0.0.1", exitIp.currentExitIp())
        assertEquals("127.0.0.1", exitIp.probeExitIpNoDns())
        assertEquals(true, wired<CarrierProbe>("jipJipCarrierProbe").controlHttpsReachable())
    }

    private companion object {
        /**
         * The password that every account in these tests is registered with.
         */
        const val PW = "password1"
    }
}
