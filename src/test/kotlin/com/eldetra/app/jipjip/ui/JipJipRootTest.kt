/*
 * Drives the app's Compose UI under Robolectric against a BackendStub, one user flow per test. The
 * flows cover the terms gate, sign in, registration with an emailed code, and password reset. They
 * also cover the server sheet, connecting and disconnecting, devices, account deletion and the
 * drawer's links. Each step waits for visible text or a condition, so the flows assert on what a
 * user would see, and server-side effects are checked in the stub's log. The UI, the stub and the
 * shared tunnel status are torn down after every test.
 */
package com.eldetra.app.jipjip.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.eldetra.app.jipjip.model.ConnectionStatus
import com.eldetra.app.jipjip.vpn.JipJipTunnelState
import stubs.host.ShadowProtectingVpnService
import stubs.host.ShadowSocketDescriptor
import stubs.host.ShadowTunBuilder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class JipJipRootTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own stub and accounts.
     */
    private val backend = BackendStub().start()

    @After
    fun stop() {
        Ui.close()
        backend.close()
        // The tunnel status is process-wide: a teardown left running must not reach the next test.
        JipJipTunnelState.status.value = ConnectionStatus.DISCONNECTED
    }

    @Test
    fun `terms gate hints on not now and leads home on agree`() {
        // With acceptTerms false, the run starts at the terms gate.
        val ui = Ui(backend, acceptTerms = false)
        // Declining keeps the gate up and shows a hint instead of moving on.
        ui.tap("Not now").waitFor("You can read both documents without agreeing")
        ui.agree().home().waitFor("Sign in to load servers.")
    }

    @Test
    fun `sign in shows the error, then the account and its servers`() {
        // The account accepts password1, as the retry below shows.
        backend.newAccount("sam@example.test")
        val ui = Ui(backend).signInSurface().type("Email", "sam@example.test").type("Password", "wrong-pass")
        ui.tap("Sign in").waitFor("Incorrect email or password.")
        // After the failed try, the same form signs in once the password is corrected, then shows
        // the sync state and the default server.
        ui.type("Password", "password1").tap("Sign in").waitFor("Synced").waitFor("Frankfurt · Available")
    }

    @Test
    fun `register, then verify the emailed code`() {
        val ui = Ui(backend).signInSurface().tap("New here? Create an account")
        ui.type("Email", "new@example.test").type("Password", "password1").type("Confirm password", "password1")
        // Creating the account leads to a verification screen with a resend countdown.
        ui.tap("Create account").waitFor("Verify your email").waitFor("Resend code in")
        // The code comes from the message the stub logged for that address.
        ui.type("Code", backend.code("verification code for new@example.test")).tap("Verify").waitFor("Synced")
    }

    @Test
    fun `forgot password sets a new one to sign in with`() {
        backend.newAccount("ann@example.test")
        val ui = Ui(backend).signInSurface().tap("Forgot password?").type("Email", "ann@example.test")
        ui.tap("Send code").waitFor("Set a new password")
        ui.type("Code", backend.code("password reset code for ann@example.test"))
        ui.type("New password", "password2").type("Confirm password", "password2").tap("Update password")
        ui.waitFor("Your password has been changed.").tap("OK")
        // OK dismisses the confirmation before signing in with the new password.
        assertFalse(ui.shows("Your password has been changed."))
        ui.type("Email", "ann@example.test").type("Password", "password2").tap("Sign in").waitFor("Synced")
    }

    @Test
    fun `the server sheet lists Auto first and selects a node or Auto`() {
        backend.newAccount("sel@example.test")
        val ui = Ui(backend).signIn("sel@example.test")
        // The drawer's Servers row expands the sheet: the peek shows no Amsterdam.
        ui.tap("Menu").tap("Servers").waitFor("Amsterdam")
        // Swiped back down to its peek, the sheet opens again on the next choice of Servers.
        ui.screen.nodes().firstNotNullOf { it.config.getOrNull(SemanticsActions.Collapse) }.action!!.invoke()
        ui.waitUntil("sheet at its peek") { !ui.shows("Amsterdam") }.tap("Menu").tap("Servers").waitFor("Amsterdam")
        // Counts the node fetches so far, so the refresh must add at least one more.
        val fetches = backend.log.count { it.startsWith("GET /v1/vpn/nodes") }
        ui.tap("Refresh servers").waitUntil("servers fetched again") { backend.log.count { it.startsWith("GET /v1/vpn/nodes") } > fetches }
        // The sheet's rows in order, each with whether it is the selection.
        fun rows() = ui.screen.nodes().mapNotNull { n -> n.config.getOrNull(SemanticsProperties.Selected)?.let { ui.screen.texts(n) to it } }
        // The first row carries the Auto title and is the selected one.
        assertTrue(JipJipCopy.AUTO_TITLE in rows().first().first && rows().first().second)
        ui.tap("Amsterdam").waitFor("Amsterdam · Available")
        // Picking Amsterdam moves the selection off Auto.
        assertEquals(listOf(false, true), rows().filter { (t, _) -> JipJipCopy.AUTO_TITLE in t || "Amsterdam" in t }.map { it.second })
        // Picking Auto again selects the first row.
        ui.tap(JipJipCopy.AUTO_TITLE).waitUntil("Auto selected") { rows().first().second }
    }

    @Test
    @Config(shadows = [ShadowTunBuilder::class, ShadowProtectingVpnService::class, ShadowSocketDescriptor::class])
    fun `the power control connects after the disclosure and disconnects`() {
        backend.newAccount("vpn@example.test")
        val ui = Ui(backend).signIn("vpn@example.test").waitFor("Ready")
        // The first Connect shows the disclosure, and connecting goes on only after it is agreed
        // to.
        ui.tap("Connect").waitFor("Before you connect")
        ui.tap("Agree and Connect").waitFor("Connected")
        ui.tap("Disconnect").waitFor("Ready")
    }

    @Test
    fun `devices lists this device, and removing it signs out`() {
        backend.newAccount("dev@example.test")
        val ui = Ui(backend).signIn("dev@example.test")
        // One slot of one is in use, taken by the current device.
        ui.tap("Menu").tap("Account").tap("Devices").waitFor("This device").waitFor("1 of 1 device slots in use.")
        // Removing the current device ends the session and returns to the welcome screen.
        ui.tap("Remove").tap("Disconnect & remove").waitFor("Welcome back")
    }

    @Test
    fun `delete account keeps the session on a wrong password and signs out when deleted`() {
        backend.newAccount("del@example.test")
        val ui = Ui(backend).signIn("del@example.test")
        ui.tap("Menu").tap("Account").tap("Delete account").type("Password", "not-it").tap("Delete")
        // A wrong password shows an error, and the session stays signed in.
        ui.waitFor("That password isn't right.")
        ui.type("Password", "password1").tap("Delete").waitFor("Welcome back")
        // The stub's log confirms the deletion on the server side.
        assertTrue(backend.log.contains("account del@example.test deleted"))
    }

    @Test
    fun `the drawer's rows open their targets and the diagnostics view`() {
        val app = RuntimeEnvironment.getApplication()
        // The diagnostics view can be reached from the drawer without signing in.
        val ui = Ui(backend).home().tap("Menu").tap("Diagnostics").waitFor("JipJip connection summary")
        ui.tap("Always-on VPN")
        // nextStartedActivity takes the next started intent off Robolectric's queue, so each check
        // reads the intent its row just fired.
        assertEquals("android.net.vpn.SETTINGS", shadowOf(app).nextStartedActivity.action)
        ui.tap("Contact support")
        assertEquals(Intent.ACTION_SENDTO, shadowOf(app).nextStartedActivity.action)
        // Waits for the privacy document's first non-blank line, trimmed.
        ui.tap("Privacy Policy").waitFor(PolicyDocument.PRIVACY.body.lines().first { it.isNotBlank() }.trim())
        ui.tap("Close").tap("Open source licences").waitFor("Apache License 2.0")
        // After closing the licences, the version text is back in view.
        ui.tap("Close").waitFor("1.4.1")
    }
}
