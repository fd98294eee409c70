/*
 * Checks two data-layer rules without Android. The first test checks how AuthErrorMapper turns
 * HTTP failures into the app's auth exceptions for each flow. The second checks how ApiClient
 * reads a register response into an outcome or an ApiException. That test drives a real ApiClient
 * against a MockWebServer and queues one response for each call.
 */
package com.eldetra.app.data

import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.ApiException
import com.eldetra.app.data.api.RegisterOutcome
import com.eldetra.app.jipjip.auth.EmailAlreadyRegisteredException
import com.eldetra.app.jipjip.auth.EmailNotVerifiedException
import com.eldetra.app.jipjip.auth.InvalidVerificationCodeException
import com.eldetra.app.jipjip.auth.VerificationUnsupportedException
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    @Test
    fun `auth errors map by status even without a code, 404 first on verify and resend`() {
        // A 403 on login reads as unverified even without an error code, and the email it carries
        // is the trimmed input.
        assertEquals("a@b.c", (AuthErrorMapper.forLogin(ApiException(403, "x"), " a@b.c ") as EmailNotVerifiedException).email)
        assertTrue(AuthErrorMapper.forLogin(ApiException(400, "x", "email_not_verified"), "a") is EmailNotVerifiedException)
        val wrongPassword = ApiException(401, "x")
        // A status with no special meaning is passed through as the same exception instance.
        assertSame(wrongPassword, AuthErrorMapper.forLogin(wrongPassword, "a"))
        assertTrue(AuthErrorMapper.forRegister(ApiException(409, "x")) is EmailAlreadyRegisteredException)
        // On verify, a 404 means verification is unsupported even when the code says invalid_code.
        assertTrue(AuthErrorMapper.forVerify(ApiException(404, "x", "invalid_code")) is VerificationUnsupportedException)
        assertTrue(AuthErrorMapper.forVerify(ApiException(401, "x")) is InvalidVerificationCodeException)
        assertTrue(AuthErrorMapper.forResend(ApiException(404, "x")) is VerificationUnsupportedException)
        val other = ApiException(400, "x", "resend_too_soon")
        assertSame(other, AuthErrorMapper.forResend(other))
    }

    @Test
    fun `register outcome follows the body, failures carry the server error and code`() = MockWebServer().use { server ->
        val api = ApiClient(server.url("").toString().trimEnd('/'))
        // Each call queues one response and runs register against it, keeping any failure inside a
        // Result.
        fun register(status: Int, body: String) = server.enqueue(MockResponse().setResponseCode(status).setBody(body))
            .let { runCatching { api.register("me@x.io", "password1") } }

        val user = """{"id":"u1","email":"me@x.io"}"""
        assertTrue(register(200, """{"user":$user,"token":"t1"}""").getOrThrow() is RegisterOutcome.SignedIn)
        assertEquals(RegisterOutcome.VerificationSent("other@x.io"), register(202, """{"email":"other@x.io"}""").getOrThrow())
        // Without a user in the body the outcome is VerificationSent for the server's email, or
        // for the submitted email when the body gives none or is not JSON.
        assertEquals(RegisterOutcome.VerificationSent("me@x.io"), register(200, """{"token":"t1"}""").getOrThrow())
        assertEquals(RegisterOutcome.VerificationSent("me@x.io"), register(200, "not json").getOrThrow())

        fun failure(status: Int, body: String) = register(status, body).exceptionOrNull() as ApiException
        // The message falls back to the code; a blank code reads as null, and with no usable body
        // the message names the status.
        with(failure(409, """{"code":"email_taken"}""")) { assertEquals(listOf(409, "email_taken", "email_taken"), listOf(status, message, code)) }
        with(failure(400, """{"error":"bad input","code":" "}""")) { assertEquals(listOf("bad input", null), listOf(message, code)) }
        with(failure(500, "oops")) { assertEquals(listOf("request failed (500)", null), listOf(message, code)) }
    }
}
