package com.eldetra.app.data.api

import android.util.Log
import com.eldetra.app.data.TokenStore
import java.io.IOException
import okhttp3.Authenticator
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route

/**
 * OkHttp [Authenticator] that renews the access token on an HTTP 401 and retries the request
 * once with the fresh token.
 *
 * ## Failure taxonomy
 *
 * `/refresh` itself resolves to one of three [RefreshOutcome] values, and each is routed to a
 * different action:
 *
 *  - [RefreshOutcome.Renewed] — new access (+ rotated refresh) token persisted; the original
 *    request is retried with it by returning the rebuilt request.
 *  - [RefreshOutcome.Rejected] — the saved refresh token is invalid. Only here is the session
 *    cleared.
 *  - [RefreshOutcome.Unreachable] (also used when the refresh call throws) — tokens are kept;
 *    the response body is closed and an [IOException] is thrown so the call fails as a
 *    transient error instead of a sign-out.
 *
 * A missing or empty refresh token also clears the session.
 *
 * To avoid retry storms the authenticator gives up after [MAX_ATTEMPTS] total attempts for a
 * single original request. Concurrent 401s are coalesced under a single lock so only one
 * `/refresh` is performed at a time.
 */
class TokenAuthenticator(
    private val tokenStore: TokenStore,
    private val refreshService: RefreshTokenService,
) : Authenticator {

    /**
     * One lock per instance serializes every renewal, so concurrent 401s never send `/refresh` in
     * parallel.
     */
    private val lock = Any()

    override fun authenticate(route: Route?, response: Response): Request? {
        // Only react to the access-token bearer scheme; anything else is not ours to retry.
        if (response.request.header(HEADER) == null) return null
        if (!response.request.header(HEADER)!!.startsWith(BEARER_PREFIX)) return null

        val path = response.request.url.encodedPath
        // Counts this response and its priors. The original 401 gives 1 and is retried, and a 401
        // on that retry gives 2, so each request is retried at most once.
        if (responseCount(response) >= MAX_ATTEMPTS) {
            log("give-up path=$path reason=already-retried")
            return null
        }

        // Strips the prefix and whitespace so the token compares directly against the stored one.
        val usedToken = response.request.header(HEADER)!!.removePrefix(BEARER_PREFIX).trim()

        synchronized(lock) {
            // Another in-flight call may have already refreshed while we waited on the lock.
            val current = tokenStore.token()
            // A different non-empty stored token means another call already renewed while this one
            // waited, so retry with it instead of spending the refresh token again.
            if (!current.isNullOrEmpty() && current != usedToken) {
                return retryWith(response.request, current)
            }

            val refresh = tokenStore.refresh()
            if (refresh.isNullOrEmpty()) {
                // nothing to refresh with: no recoverable session.
                log("logout path=$path reason=no-refresh-token")
                clearSession()
                return null
            }

            // A transport failure of the refresh call is treated as a transient outcome.
            val outcome = runCatching { refreshService.refresh(refresh) }
                .getOrElse { RefreshOutcome.Unreachable }

            return when (outcome) {
                is RefreshOutcome.Renewed -> {
                    val res = outcome.response
                    tokenStore.saveToken(res.token)
                    // Keeps the existing refresh token when the response omits one or sends it
                    // empty.
                    res.refresh_token?.takeIf { it.isNotEmpty() }
                        ?.let { tokenStore.saveRefresh(it) }
                    log("renewed path=$path")
                    retryWith(response.request, res.token)
                }
                // Genuine auth failure: the refresh token itself is dead. Only here do we
                // discard the session and force a re-login.
                RefreshOutcome.Rejected -> {
                    log("logout path=$path reason=refresh-rejected")
                    clearSession()
                    null
                }
                // Transient: keep the tokens and fail the call with an IOException.
                RefreshOutcome.Unreachable -> {
                    log("transient path=$path reason=refresh-unreachable (surfacing as IOException)")
                    // Close the body before throwing. A failing close is swallowed so it cannot
                    // replace the IOException.
                    runCatching { response.body?.close() }
                    throw IOException("token renewal could not reach the server")
                }
            }
        }
    }

    private fun retryWith(request: Request, token: String): Request =
        request.newBuilder().header(HEADER, BEARER_PREFIX + token).build()

    /**
     * Drops both tokens, so the next 401 finds no refresh token and returns null.
     */
    private fun clearSession() {
        tokenStore.clear()
        tokenStore.clearRefresh()
    }

    private fun log(message: String) {
        Log.w(TAG, "authenticator: $message")
    }

    /** Total attempts so far for this logical request (1 = original, 2 = after one retry). */
    private fun responseCount(response: Response): Int {
        var count = 1
        var prior = response.priorResponse
        while (prior != null) {
            count++
            prior = prior.priorResponse
        }
        return count
    }

    private companion object {
        const val MAX_ATTEMPTS = 2
        const val HEADER = "Authorization"
        const val BEARER_PREFIX = "Bearer "
        const val TAG = "JipJipSession"
    }
}
