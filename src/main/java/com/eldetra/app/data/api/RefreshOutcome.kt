package com.eldetra.app.data.api

/**
 * Outcome of trading a refresh token for a fresh session, with three
 * distinct results the caller must treat differently:
 *
 *  - [Renewed]      : got a new session token.
 *  - [Rejected]     : the backend answered and refused the token.
 *  - [Unreachable]  : could not reach the backend at all; the token may still be valid,
 *                     so this must not be mistaken for [Rejected].
 */
sealed interface RefreshOutcome {
    /**
     * The wrapped response may lack a new refresh token, because RefreshResponse.refresh_token
     * defaults to null when the backend omits it.
     */
    data class Renewed(val response: RefreshResponse) : RefreshOutcome

    /** Backend explicitly refused the refresh token. */
    data object Rejected : RefreshOutcome

    /** Backend not reachable; unknown whether the token is alive. */
    data object Unreachable : RefreshOutcome
}
