package com.eldetra.app.jipjip.config

/**
 * Storage for a single [CachedEntitlement].
 */
interface CachedEntitlementStore {
    fun get(): CachedEntitlement?

    fun put(entitlement: CachedEntitlement)

    fun clear()

    /** No-op store used as a safe default. */
    object None : CachedEntitlementStore {
        override fun get(): CachedEntitlement? = null
        override fun put(entitlement: CachedEntitlement) {}
        override fun clear() {}
    }
}
