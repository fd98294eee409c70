package com.eldetra.app.data

import com.eldetra.app.data.api.ApiClient
import com.eldetra.app.data.api.RegisterOutcome
import com.eldetra.app.data.api.UserDto
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin data-layer wrapper over [ApiClient] for registration/login/logout.
 * Coroutine-friendly (hops to [io] for network work).
 *
 * Persistence policy for the two-step registration:
 *  - `register()` only writes a token when the backend signs the user in
 *    right away ([RegisterOutcome.SignedIn]), exactly like a normal `login`.
 *  - `verifyRegister()` saves the `auth_token` and, when present, the
 *    `refresh_token` once the code is verified.
 */
class AuthRepository(
    private val api: ApiClient,
    private val tokens: TokenStore,
    private val installationId: String? = null,
    private val io: CoroutineDispatcher = Dispatchers.IO,
    // Fire-and-forget scope for logout's best-effort server revoke, with its own
    // SupervisorJob so logout() returns immediately on the caller's thread.
    private val bestEffortScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    /** Result of a registration attempt: routed by [RegisterOutcome]. */
    suspend fun register(email: String, password: String): RegisterOutcome = withContext(io) {
        // If this call throws, nothing is written and the exception reaches the caller.
        val outcome = api.register(email, password)
        if (outcome is RegisterOutcome.SignedIn) {
            // Immediate session: write like a login.
            tokens.saveToken(outcome.auth.token)
            // A null or empty refresh token is skipped, so only the access token is saved.
            outcome.auth.refresh_token?.takeIf { it.isNotEmpty() }?.let { tokens.saveRefresh(it) }
        }
        // Any other outcome: write nothing.
        outcome
    }

    /** Completes registration with the code, writes token + refresh. */
    suspend fun verifyRegister(email: String, code: String): UserDto = withContext(io) {
        // The code is checked before any write, so a rejected code leaves the stored tokens
        // untouched.
        val session = api.registerVerify(email, code)
        tokens.saveToken(session.token)
        session.refresh_token?.takeIf { it.isNotEmpty() }?.let { tokens.saveRefresh(it) }
        session.user
    }

    /** Asks the backend to (re)send the registration code. */
    suspend fun resendCode(email: String) = withContext(io) { api.registerResend(email) }

    /** Returns the signed-in user on success, writes the auth_token (+refresh). */
    suspend fun login(email: String, password: String): UserDto = withContext(io) {
        // installationId may be null and is passed through unchanged.
        val session = api.login(email, password, installationId)
        tokens.saveToken(session.token)
        session.refresh_token?.takeIf { it.isNotEmpty() }?.let { tokens.saveRefresh(it) }
        session.user
    }

    /**
     * Only the presence of an access token is checked, not whether it is still valid.
     */
    fun isLoggedIn(): Boolean = tokens.token() != null

    /**
     * Clears the access AND refresh tokens synchronously on the caller's thread,
     * then revokes the refresh on the server best-effort off-thread.
     */
    fun logout() {
        // Read the refresh token before clearing, or there would be nothing left to revoke.
        val refresh = tokens.refresh()
        tokens.clear()
        tokens.clearRefresh()
        // With no stored refresh token there is nothing to revoke, so no request is sent.
        if (!refresh.isNullOrEmpty()) {
            bestEffortScope.launch {
                // Errors are dropped because the local tokens are already gone, so logout still
                // succeeds offline.
                runCatching { api.logout(refresh) } // swallow network/server errors
            }
        }
    }
}
