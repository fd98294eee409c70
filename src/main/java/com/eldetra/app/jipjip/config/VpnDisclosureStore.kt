package com.eldetra.app.jipjip.config

/**
 * Persists whether the user has accepted the tunnel disclosure.
 */
interface VpnDisclosureStore {
    fun isAccepted(): Boolean
    fun accept()

    companion object {
        /** Current version of the disclosure. */
        const val CURRENT_VERSION = 2

        /** Always "not yet accepted". */
        val NONE: VpnDisclosureStore = object : VpnDisclosureStore {
            // accept() stores nothing, so this stays false after every accept() call.
            override fun isAccepted(): Boolean = false
            override fun accept() = Unit
        }

        /** Always accepted. */
        val ACCEPTED: VpnDisclosureStore = object : VpnDisclosureStore {
            // true even if accept() is never called.
            override fun isAccepted(): Boolean = true
            override fun accept() = Unit
        }
    }
}
