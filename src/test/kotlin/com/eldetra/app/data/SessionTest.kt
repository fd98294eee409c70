package com.eldetra.app.data

import com.eldetra.app.appContainer
import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.ApiException
import com.eldetra.app.data.api.RefreshOutcome
import com.eldetra.app.di.AppContainer
import com.eldetra.app.verifiedAccount
import com.eldetra.app.waitUntil
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStub

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /** An authed call answered 401, then [refresh] as the answer of `/v1/auth/refresh` (then [retry]). */
    private fun afterExpiredToken(refresh: MockResponse, retry: MockResponse? = null, check: (AppContainer, MockWebServer) -> Unit) =
        MockWebServer().use { server ->
            listOfNotNull(MockResponse().setResponseCode(401), refresh, retry).forEach(server::enqueue)
            // The container takes its backend address from this server's URL, so all of its calls
            // meet the queued responses.
            val c = appContainer(server.url("/").toString())
            c.tokenStore.saveToken("old-access")
            c.tokenStore.saveRefresh("old-refresh")
            // The failure is captured so the token checks still run after a failed refresh.
            val result = runCatching { runBlocking { c.homeRepository.loadEntitlement().tier } }
            assertEquals("Bearer old-access", server.takeRequest().getHeader("Authorization"))
            // The second request must be the refresh, which shows that the 401 alone triggered it.
            assertEquals("/v1/auth/refresh", server.takeRequest().path)
            check(c, server)
            result
        }

    @Test
    fun `renewed token is saved and the call retried with it`() {
        val tier = afterExpiredToken(
            MockResponse().setBody("""{"token":"new-access","refresh_token":"new-refresh"}"""),
            MockResponse().setBody("""{"entitlement":{"tier":"vip"}}"""),
        ) { c, server ->
            assertEquals("Bearer new-access", server.takeRequest().getHeader("Authorization"))
            assertEquals("new-access", c.tokenStore.token())
            assertEquals("new-refresh", c.tokenStore.refresh())
        }
        assertEquals("vip", tier.getOrThrow())
    }

    @Test
    fun `rejected refresh clears the session`() {
        val result = afterExpiredToken(MockResponse().setResponseCode(401)) { c, _ ->
            assertNull(c.tokenStore.token())
            assertNull(c.tokenStore.refresh())
        }
        assertEquals(401, (result.exceptionOrNull() as ApiException).status)
    }

    @Test
    fun `unreachable refresh keeps the session and fails the call`() {
        // A 503 on refresh counts as unreachable: both tokens stay, and the call fails with a
        // plain IOException rather than an ApiException.
        val result = afterExpiredToken(MockResponse().setResponseCode(503)) { c, _ ->
            assertEquals("old-access", c.tokenStore.token())
            assertEquals("old-refresh", c.tokenStore.refresh())
        }
        val error = result.exceptionOrNull()
        assertTrue(error is IOException && error !is ApiException)
    }

    @Test
    fun `logout revokes the refresh token on the server`() = BackendStub().start().use { stub ->
        val c = appContainer(stub.url)
        verifiedAccount(c, stub, "cy@example.com")
        val refresh = c.tokenStore.refresh()!!
        c.authRepository.logout()
        assertNull(c.tokenStore.token())
        waitUntil { stub.log.any { it.startsWith("POST /v1/auth/logout -> 200") } }
        assertEquals(RefreshOutcome.Rejected, runBlocking { ApiClient(stub.url).refreshOutcome(refresh) })
    }
}
