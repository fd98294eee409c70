package com.eldetra.app.vpn

import com.eldetra.app.data.KeyValueStore
import com.wireguard.crypto.Key
import com.wireguard.crypto.KeyPair

/**
 * Device WireGuard identity. The private key is persisted as base64 text in the
 * [KeyValueStore].
 */
class WireGuardKeyStore(private val store: KeyValueStore) {

    /** Returns the existing keypair or generates and persists a new one. */
    fun getOrCreate(): KeyPair {
        val saved = store.getString(KEY_PRIVATE)
        if (saved != null) {
            // A stored value that fails to decode is treated as missing and overwritten by a fresh
            // keypair.
            val existing = runCatching { KeyPair(Key.fromBase64(saved)) }.getOrNull()
            if (existing != null) return existing
        }
        return regenerate()
    }

    /** Base64 public key of the device keypair. */
    fun publicKeyBase64(): String = getOrCreate().publicKey.toBase64()

    /**
     * The next getOrCreate generates a new identity, so publicKeyBase64 then returns a different
     * key.
     */
    fun clear() {
        store.remove(KEY_PRIVATE)
    }

    private fun regenerate(): KeyPair {
        val keyPair = KeyPair()
        // Only the private key is persisted; the public key is derived from it on every load.
        store.putString(KEY_PRIVATE, keyPair.privateKey.toBase64())
        return keyPair
    }

    private companion object {
        const val KEY_PRIVATE = "wg_private_key"
    }
}
