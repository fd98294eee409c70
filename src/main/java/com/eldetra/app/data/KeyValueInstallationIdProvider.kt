package com.eldetra.app.data

import java.util.UUID

/** Makes a random installation id on first use and keeps it in the [KeyValueStore]. */
class KeyValueInstallationIdProvider(private val kv: KeyValueStore) : InstallationIdProvider {
    @Synchronized
    override fun get(): String =
        kv.getString(KEY) ?: UUID.randomUUID().toString().also { kv.putString(KEY, it) }

    private companion object {
        const val KEY = "installation_id"
    }
}
