package com.eldetra.app.data

import android.content.Context

/**
 * [KeyValueStore] in app-private SharedPreferences ([Context.MODE_PRIVATE]): readable only by this
 * app, and kept across restarts.
 */
class SecureKeyValueStore(context: Context) : KeyValueStore {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getString(key: String): String? = prefs.getString(key, null)

    override fun putString(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    private companion object {
        const val PREFS_NAME = "eldetra_secure"
    }
}
