/*
 * Maps each TokenStore call onto one KeyValueStore read, write or removal under one of two fixed
 * keys.
 */
package com.eldetra.app.data

/** [TokenStore] kept in a [KeyValueStore] under `auth_token` and `refresh_token`. */
class KeyValueTokenStore(private val kv: KeyValueStore) : TokenStore {
    override fun token(): String? = kv.getString(KEY_TOKEN)
    override fun refresh(): String? = kv.getString(KEY_REFRESH)
    override fun saveToken(token: String) = kv.putString(KEY_TOKEN, token)
    override fun saveRefresh(refresh: String) = kv.putString(KEY_REFRESH, refresh)
    override fun clear() = kv.remove(KEY_TOKEN)
    override fun clearRefresh() = kv.remove(KEY_REFRESH)

    /**
     * These strings are the stored names, so changing one leaves tokens saved under the old name
     * unread.
     */
    private companion object {
        const val KEY_TOKEN = "auth_token"
        const val KEY_REFRESH = "refresh_token"
    }
}
