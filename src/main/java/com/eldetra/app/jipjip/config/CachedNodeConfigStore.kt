package com.eldetra.app.jipjip.config

/**
 * Storage for a single [CachedNodeConfig].
 */
interface CachedNodeConfigStore {
    /** Returns the cached config, or null if absent. */
    fun get(): CachedNodeConfig?

    /** Persists [config], replacing any previous one. */
    fun put(config: CachedNodeConfig)

    /** Forgets the cached config. */
    fun clear()

    /** No-op store used as a safe default. */
    object None : CachedNodeConfigStore {
        // Always misses, so callers behave as if nothing was ever cached.
        override fun get(): CachedNodeConfig? = null
        // Writes are dropped, so a later get still returns null.
        override fun put(config: CachedNodeConfig) {}
        override fun clear() {}
    }
}
