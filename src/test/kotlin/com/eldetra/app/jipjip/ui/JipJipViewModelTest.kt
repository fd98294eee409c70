/*
 * Exercises JipJipViewModel as the activity gets it: through AppViewModelFactory, over a container
 * pointed at a BackendStub. The tunnel service's side is played by writing JipJipTunnelState
 * directly. Most tests sign in with signedIn, which waits for nodes and entitlement. They then
 * drive connection, failover, quota, reconnection, network changes, the health watch, verification
 * cooldown, devices, sign out and session expiry. Results are read from the state, the reports
 * flow and the stub's log. until advances the main looper in 100 ms steps so the view model's
 * coroutines and timers run. Plain OkHttp calls act as another client, and a MockWebServer relay
 * can make the exit-IP check fail. After each test the store is cleared, the stub closed and the
 * shared tunnel status reset.
 */
package com.eldetra.app.jipjip.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.eldetra.app.appContainer
import com.eldetra.app.setPremium
import com.eldetra.app.setUsedBytes
import com.eldetra.app.di.AppContainer
import com.eldetra.app.di.AppViewModelFactory
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.model.FailureStage
import com.eldetra.app.jipjip.model.Plan
import com.eldetra.app.jipjip.model.QuotaInfo
import com.eldetra.app.jipjip.vpn.JipJipConnectRequest
import com.eldetra.app.jipjip.vpn.JipJipTunnelState
import com.eldetra.app.verifiedAccount
import com.eldetra.app.waitUntil
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStub
import stubs.host.presentOnlineWifi

@RunWith(RobolectricTestRunner::class)
class JipJipViewModelTest {
    /**
     * One stub per test instance, closed in down.
     */
    private val stub = BackendStub().start()
    /**
     * Calls the stub directly, outside the app, as another installation or client would.
     */
    private val http = OkHttpClient()
    /**
     * Holds every view model made by newVm, so down can clear them all together.
     */
    private val store = ViewModelStore()

    /** The view model as the activity gets it: through the app's factory, over [c]. */
    private fun newVm(c: AppContainer): JipJipViewModel =
        ViewModelProvider(store, AppViewModelFactory(c))["vm${store.keys().size}", JipJipViewModel::class.java]

    /** The device is on a validated Wi-Fi network. */
    @Before
    fun wifi() = presentOnlineWifi()

    @After
    fun down() {
        // Clearing the store clears each view model it holds before the stub goes away.
        store.clear()
        stub.close()
        JipJipTunnelState.status.value = ConnectionStatus.DISCONNECTED
    }

    /** Lets the app work, its clock running, until [done]. */
    private fun until(done: () -> Boolean) =
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * Returns the container too, so a test can build a second view model over the same stored
     * session and cache.
     */
    private fun signedIn(email: String, url: String = stub.url): Pair<AppContainer, JipJipViewModel> {
        val c = appContainer(url)
        verifiedAccount(c, stub, email)
        val vm = newVm(c)
        // Both flags must be set before a test acts, so each test starts from a settled, signed-in
        // state.
        until { vm.state.value.nodesLoaded && vm.state.value.entitlementConfirmed }
        return c to vm
    }

    /** What the tunnel service reports to the engine. */
    private fun tunnel(status: ConnectionStatus, error: String? = null) {
        // The error text is written first, so it is already in place when the status change is
        // observed.
        JipJipTunnelState.lastErrorText.value = error
        JipJipTunnelState.status.value = status
    }

    /** Connects past the disclosure and the permission; the engine starts on the selected node. */
    private fun JipJipViewModel.connectNow() {
        // With the disclosure already accepted, connect asks for permission at once, and the
        // callback grants it.
        acceptVpnDisclosure()
        connect { it(true) }
        // The view model has started the tunnel once the shared status reads CONNECTING.
        until { JipJipTunnelState.status.value == ConnectionStatus.CONNECTING }
    }

    /** Another client signs [email] in from its own installation. */
    private fun otherDeviceSignsIn(email: String) = http.newCall(
        Request.Builder().url(stub.url + "/v1/auth/login").header("X-Installation-Id", "other-phone")
            .post("""{"email":"$email","password":"password1"}""".toRequestBody("application/json".toMediaType())).build(),
    ).execute().close()

    /** The password is reset from elsewhere, which ends every session of [email]. */
    private fun resetPassword(email: String) {
        // These calls carry no session or installation headers.
        fun post(path: String, body: String) = http.newCall(Request.Builder().url(stub.url + path)
            .post(body.toRequestBody("application/json".toMediaType())).build()).execute().close()
        post("/v1/auth/password/forgot", """{"email":"$email"}""")
        // The code is the last word of the newest reset line the stub logged for this address.
        val code = stub.log.last { it.startsWith("password reset code for $email") }.substringAfterLast(' ')
        // Changing the password to password2 ends every session of the account.
        post("/v1/auth/password/reset", """{"email":"$email","code":"$code","new_password":"password2"}""")
    }

    @Test
    fun `boot shows the cached plan at once, then the refreshed one`() {
        // The first view model signs in and leaves the free plan cached.
        val (c, _) = signedIn("boot@example.test")
        // The plan changes on the server only after the cache was written.
        stub.setPremium("boot@example.test")
        val vm = newVm(c)
        // Right after construction, the state already holds the cached plan and account, before
        // any refresh returns.
        with(vm.state.value) {
            assertTrue(booting)
            assertTrue(entitlementFromCache)
            assertEquals(Plan.FREE, entitlement.plan)
            assertEquals("boot@example.test", account.emailOrId)
        }
        // Once the refresh lands, the server's plan replaces the cached one.
        until { vm.state.value.entitlementConfirmed && !vm.state.value.booting }
        assertEquals(Plan.PREMIUM, vm.state.value.entitlement.plan)
        assertFalse(vm.state.value.entitlementFromCache)
    }

    @Test
    fun `nodes load on Auto Recommended, and a pinned node is kept for the next start`() {
        val (c, vm) = signedIn("pin@example.test")
        with(vm.state.value) {
            // The nodes keep the server's order, and Auto picks the first, fra-1.
            assertEquals(listOf("fra-1", "ams-1", "nyc-1"), nodes.map { it.id })
            assertTrue(autoSelected)
            assertEquals("fra-1", selectedNode?.id)
            assertEquals(ConnectionStatus.READY, status)
        }
        // Pinning ams-1 is stored, so a new view model over the same container restores it with
        // Auto off.
        vm.selectNode(vm.state.value.nodes[1])
        val next = newVm(c)
        until { next.state.value.nodesLoaded }
        assertEquals("ams-1", next.state.value.selectedNode?.id)
        assertFalse(next.state.value.autoSelected)
        // selectAuto takes effect at once, with no wait, and selects fra-1 again.
        next.selectAuto()
        assertEquals("fra-1", next.state.value.selectedNode?.id)
    }

    @Test
    fun `connect asks after the disclosure, retries the backup entry, fails over in the group and reports each attempt`() {
        val (_, vm) = signedIn("fo@example.test")
        var asked = 0
        // The callback counts permission requests and grants each one.
        vm.connect { asked++; it(true) }
        // Before the disclosure is accepted, connect only shows it and asks for nothing.
        assertTrue(vm.state.value.showVpnDisclosure)
        assertEquals(0, asked)
        vm.acceptVpnDisclosure()
        // Accepting the disclosure carries on with the pending connect, which asks exactly once.
        assertEquals(1, asked)
        until { JipJipTunnelState.status.value == ConnectionStatus.CONNECTING }

        // A DNS failure on the primary entry retries the same node through its backup entry.
        tunnel(ConnectionStatus.FAILED, "dial tcp: lookup entry: no such host")
        until { JipJipConnectRequest.current?.usingFallbackEntry == true && JipJipTunnelState.status.value == ConnectionStatus.CONNECTING }
        assertEquals("fra-1", JipJipConnectRequest.current?.nodeId)
        // A refused connection on the backup entry moves on to the next node, ams-1.
        tunnel(ConnectionStatus.FAILED, "connection refused")
        until { JipJipConnectRequest.current?.nodeId == "ams-1" }
        tunnel(ConnectionStatus.CONNECTED)
        until { vm.state.value.status == ConnectionStatus.CONNECTED }

        with(vm.state.value) {
            // Both tried nodes are recorded, the connection counts as being on ams-1, and exitIp
            // is set once connected.
            assertEquals(listOf("fra-1", "ams-1"), attemptedNodeIds)
            assertEquals("ams-1", connectedNode?.id)
            assertEquals("127.0.0.1", exitIp)
        }
        // There is one report per attempt: the DNS failure, the refused backup entry and the
        // success.
        assertEquals(listOf(FailureStage.DNS, FailureStage.TCP_443, FailureStage.NONE), vm.reports.value.map { it.failureStage })
        // Only the second attempt used the backup entry; the move to ams-1 starts again on the
        // primary entry.
        assertEquals(listOf(false, true, false), vm.reports.value.map { it.usedFallbackEntry })
        // All three reports reach the stub.
        until { stub.reports.size == 3 }
    }

    @Test
    fun `a used-up quota shows its reset date and no other group is tried`() {
        val (_, vm) = signedIn("quota@example.test")
        // Sets the account's used bytes on the stub to 10 shl 30, which the stub answers with
        // exhausted quota, as the stages below show.
        stub.setUsedBytes("quota@example.test", 10L shl 30)
        vm.acceptVpnDisclosure()
        vm.connect { it(true) }
        // Quota failures on fra-1 and then ams-1 end in NODE_UNAVAILABLE, and nyc-1 is never
        // tried.
        until { vm.state.value.status == ConnectionStatus.NODE_UNAVAILABLE }
        assertEquals(listOf(FailureStage.QUOTA_EXHAUSTED, FailureStage.QUOTA_EXHAUSTED), vm.reports.value.map { it.failureStage })
        assertEquals(listOf("fra-1", "ams-1"), vm.state.value.attemptedNodeIds)
        // The expected reset is 00:00 UTC on the first day of the next month, in epoch seconds;
        // any day of a month maps to the first of the month after.
        val reset = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).plusMonths(1).atStartOfDay().toEpochSecond(ZoneOffset.UTC)
        assertEquals(JipJipCopy.quotaExhausted(QuotaInfo.formatResetDate(reset)), vm.state.value.errorMessage)
    }

    @Test
    fun `a live tunnel that fails reconnects to its node, and a failure outside a session shows the generic error`() {
        val (_, vm) = signedIn("drop@example.test")
        vm.connectNow()
        tunnel(ConnectionStatus.CONNECTED)
        until { vm.state.value.status == ConnectionStatus.CONNECTED }
        tunnel(ConnectionStatus.FAILED)
        // The live tunnel's failure makes the view model fetch a second connect token for the
        // account and go back to CONNECTING.
        until { stub.log.count { it.startsWith("connect token for drop@") } == 2 && vm.state.value.status == ConnectionStatus.CONNECTING }
        tunnel(ConnectionStatus.CONNECTED)
        until { vm.state.value.status == ConnectionStatus.CONNECTED }

        vm.disconnect()
        // disconnect asks the service to stop, and the test then plays the service's DISCONNECTED
        // reply.
        until { JipJipTunnelState.status.value == ConnectionStatus.DISCONNECTING }
        tunnel(ConnectionStatus.DISCONNECTED)
        // After a disconnect, the state returns to READY and drops the exit IP.
        until { vm.state.value.status == ConnectionStatus.READY && vm.state.value.exitIp == null }
        tunnel(ConnectionStatus.FAILED)
        // A failure with no session running shows the generic message.
        until { vm.state.value.status == ConnectionStatus.FAILED }
        assertEquals("Connection failed. See Diagnostics for details.", vm.state.value.errorMessage)
    }

    @Test
    fun `a network change re-checks the tunnel after the network settles`() {
        val (_, vm) = signedIn("net@example.test")
        vm.connectNow()
        tunnel(ConnectionStatus.CONNECTED)
        until { vm.state.value.status == ConnectionStatus.CONNECTED }
        // Counts the exit-IP checks so far, so the settling step must add at least one more.
        val checks = stub.log.count { it.startsWith("GET /ip") }
        vm.onNetworkTransition()
        // The state changes to RECONNECTING at once, inside the call.
        assertEquals(ConnectionStatus.RECONNECTING, vm.state.value.status)
        until { vm.state.value.status == ConnectionStatus.CONNECTED }
        assertTrue(stub.log.count { it.startsWith("GET /ip") } > checks)
    }

    /** The stand-in behind a relay that can drop the exit-IP service, as a broken tunnel would. */
    private fun relay(exitIpDown: () -> Boolean) = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Only the exit-IP path fails, and only while exitIpDown is true; every other
                // request is forwarded to the stub.
                if (exitIpDown() && request.path == "/ip") return MockResponse().setResponseCode(503)
                // GET requests are forwarded with no body, since OkHttp rejects a body on GET.
                val body = request.body.readByteArray().takeIf { request.method != "GET" }?.toRequestBody()
                val out = Request.Builder().url(stub.url + request.path).method(request.method!!, body)
                // Only these three headers are copied: they carry the session, the installation
                // and the body type.
                request.headers.filter { it.first in setOf("Authorization", "X-Installation-Id", "Content-Type") }
                    .forEach { out.header(it.first, it.second) }
                // The stub's status and body are relayed back, and use closes the forwarded
                // response.
                return http.newCall(out.build()).execute().use { MockResponse().setResponseCode(it.code).setBody(it.body!!.string()) }
            }
        }
    }

    /** Connected through a relay; then the exit IP stops answering and the server ends ([replaced] = false) or replaces the session. */
    private fun healthWatchEnds(replaced: Boolean): JipJipViewModel {
        // The relay reads this on each request, so setting it later makes the exit-IP check start
        // failing.
        var down = false
        // use closes the relay once the view model has reached REVOKED and is returned.
        return relay { down }.use { relay ->
            val email = "health$replaced@example.test"
            // The app is pointed at the relay, so its exit-IP checks pass through it.
            val (_, vm) = signedIn(email, relay.url("/").toString())
            vm.connectNow()
            tunnel(ConnectionStatus.CONNECTED)
            until { vm.state.value.status == ConnectionStatus.CONNECTED }
            down = true
            // Another installation signing in replaces this device, while a password reset ends
            // the session.
            if (replaced) otherDeviceSignsIn(email) else resetPassword(email)
            // Moves the looper 90 seconds forward, so the view model's timed checks run against
            // the failing exit IP.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
            until { vm.state.value.status == ConnectionStatus.REVOKED }
            // Ending the session also signs the app out.
            assertFalse(vm.state.value.loggedIn)
            vm
        }
    }

    @Test
    fun `the health watch stops the VPN when the server ends the session`() {
        // Each cause gets its own message, and the prefix tells them apart.
        assertTrue(healthWatchEnds(replaced = false).state.value.errorMessage!!.startsWith("You are no longer protected."))
    }

    @Test
    fun `the health watch stops the VPN when another device replaced this one`() {
        assertTrue(healthWatchEnds(replaced = true).state.value.errorMessage!!.startsWith("This account has been signed in on another device"))
    }

    @Test
    fun `an unverified sign-in leads to verification, and resend waits out its 60 s cooldown`() {
        // Shared with the stub's clock, so the test moves server time by hand.
        var now = System.currentTimeMillis()
        stub.clock = { now }
        val c = appContainer(stub.url)
        // Registering directly leaves an unverified account, and the stub logs its first code
        // here.
        runBlocking { c.authRepository.register("new@example.test", "password1") }
        val vm = newVm(c)
        until { !vm.state.value.booting }
        vm.signIn("new@example.test", "password1")
        until { vm.state.value.pendingVerifyEmail == "new@example.test" }
        // Signing in with an unverified account opens verification with a full 60 s cooldown.
        assertEquals(60, vm.state.value.resendSecondsLeft)
        // The server mailed a fresh code on that sign-in, as the app tells the user.
        assertEquals(2, stub.log.count { it.startsWith("verification code for new@example.test") })

        // Asking again during the cooldown sends nothing, as the log check below shows.
        vm.resendCode()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        // 59 of the 60 seconds have passed, leaving 1.
        assertEquals(1, vm.state.value.resendSecondsLeft)
        assertFalse(stub.log.any { it.startsWith("POST /v1/auth/register/resend") })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Server time moves a full minute, so the stub allows the resend too.
        now += 60_000
        vm.resendCode()
        until { stub.log.count { it.startsWith("verification code for new@example.test") } == 3 }
        // A sent resend starts a fresh 60 s cooldown.
        until { vm.state.value.resendSecondsLeft == 60 }
    }

    @Test
    fun `revoking another device refreshes the list with the slots in use`() {
        val (_, vm) = signedIn("devs@example.test")
        // The premium plan raises the device limit to 5, as checked below.
        stub.setPremium("devs@example.test")
        // A second installation signs in, so the list holds two devices.
        otherDeviceSignsIn("devs@example.test")
        vm.openDevices()
        until { vm.state.value.devices.size == 2 && vm.state.value.entitlement.maxDevices == 5 }
        vm.revokeDevice(vm.state.value.devices.single { !it.isCurrent })
        until { vm.state.value.devicesNotice != null }
        assertTrue(vm.state.value.devices.single { !it.isCurrent }.revoked)
        // The notice counts slots after the removal: one in use of five.
        assertEquals("Device removed. 1 of 5 device slots in use.", vm.state.value.devicesNotice)
        // Revoking another device keeps this session signed in.
        assertTrue(vm.state.value.loggedIn)
    }

    @Test
    fun `sign out forgets the session and its cached plan`() {
        val (c, vm) = signedIn("out@example.test")
        vm.signOut()
        // Signing out clears the state within the same call, with no wait.
        with(vm.state.value) {
            assertFalse(loggedIn)
            assertTrue(nodes.isEmpty())
            assertEquals("not signed in", account.emailOrId)
        }
        assertNull(c.tokenStore.token())
        val next = newVm(c)
        // A new view model on the same container finds neither a session nor a cached plan.
        assertFalse(next.state.value.loggedIn || next.state.value.entitlementFromCache)
    }

    @Test
    fun `a session the server ended signs out on the next refresh`() {
        val (c, vm) = signedIn("exp@example.test")
        // Loads the devices and opens delete-account, so the session end has panels to close.
        vm.openDevices()
        until { vm.state.value.devices.isNotEmpty() }
        vm.openDeleteAccount()
        resetPassword("exp@example.test")
        // The refresh is the step that notices the ended session.
        vm.refreshAccount()
        until { !vm.state.value.loggedIn }
        assertTrue(vm.state.value.sessionExpired)
        // The open panels close with the session.
        with(vm.state.value) { assertFalse(showDevices || showDeleteAccount || devices.isNotEmpty()) }
        assertEquals("Your session expired. Please sign in again.", vm.state.value.authError)
        // The ended session's token is removed from storage.
        assertNull(c.tokenStore.token())
    }
}
