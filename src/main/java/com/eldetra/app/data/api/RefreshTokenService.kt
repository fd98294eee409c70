package com.eldetra.app.data.api

/**
 * Trades a refresh token for a fresh session.
 */
fun interface RefreshTokenService {
    /**
     * Declared so Java callers must handle interruption, which no RefreshOutcome represents.
     */
    @Throws(InterruptedException::class)
    fun refresh(refreshToken: String): RefreshOutcome
}
