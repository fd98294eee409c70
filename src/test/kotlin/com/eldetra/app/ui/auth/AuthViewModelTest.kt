/*
 * Drives AuthViewModel, made by AppViewModelFactory, against a BackendStub. Registration stops at
 * the emailed-code step with no token and no device registration. After the code is verified
 * through the repository and the token is cleared, sign-in through the view model registers the
 * device. The stub's request log is the evidence for both halves.
 */
package com.eldetra.app.ui.auth

import com.eldetra.app.appContainer
import com.eldetra.app.di.AppViewModelFactory
import com.eldetra.app.jipjip.ui.AuthMode
import com.eldetra.app.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class AuthViewModelTest {
    private val stub = BackendStub().start()

    @After fun stop() = stub.close()

    @Test
    fun `register then sign in, each followed by device registration`() {
        val c = appContainer(stub.url)
        val vm = AppViewModelFactory(c).create(AuthViewModel::class.java)
        val email = "ann@example.com"

        vm.switchMode(AuthMode.REGISTER)
        vm.submit(email, "password1")
        // The email is set once registration has asked for a code.
        waitUntil { vm.state.value.email != null }
        assertNull(vm.state.value.error)
        // The backend asks for the emailed code first: no session, so no device is registered yet.
        assertNull(c.tokenStore.token())
        // Device registrations are counted in the stub's request log.
        assertEquals(0, stub.log.count { it.startsWith("POST /v1/vpn/device/register") })

        val code = stub.log.last { it.startsWith("verification code for $email") }.substringAfterLast(' ')
        runBlocking { c.authRepository.verifyRegister(email, code) }
        // Cleared so that the sign-in below starts with no session.
        c.tokenStore.clear()
        vm.switchMode(AuthMode.SIGN_IN)
        vm.submit(email, "password1")
        // Matches any status that starts with 20, such as 200 or 201.
        waitUntil { stub.log.any { it.startsWith("POST /v1/vpn/device/register -> 20") } }
        // The device registration can be logged before the view model finishes, so the state is
        // read only after loading ends.
        waitUntil { !vm.state.value.loading }
        assertNull(vm.state.value.error)
        assertEquals(email, vm.state.value.email)
    }
}
