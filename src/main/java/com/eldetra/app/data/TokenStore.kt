package com.eldetra.app.data

/** Holds the session's access token and refresh token. */
interface TokenStore {
    fun token(): String?
    fun refresh(): String?
    fun saveToken(token: String)
    fun saveRefresh(refresh: String)

    /** Drops the access token only; see [clearRefresh]. */
    fun clear()
    fun clearRefresh()
}
