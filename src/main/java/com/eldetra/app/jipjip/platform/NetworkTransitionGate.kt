package com.eldetra.app.jipjip.platform

/**
 * Pure decision: does this transport + validation event warrant one
 * predictable engine rebuild? The first observation only seeds the state;
 * a changed transport always rebuilds, and on the same transport a rebuild
 * happens only when the network turns from unvalidated to validated.
 */
class NetworkTransitionGate {
    private var last: Seen? = null

    /**
     * Example: (1,false) only seeds. (1,true) returns true. (1,true) again returns false. (0,true)
     * returns true.
     */
    fun onTransport(transport: Int /* 1 wifi, 0 cellular, -1 other */, validated: Boolean = true): Boolean {
        val now = Seen(transport, validated)
        val previous = last
        last = now
        if (previous == null) return false
        if (previous.transport != transport) return true
        return !previous.validated && validated
    }

    fun reset() {
        last = null
    }

    private data class Seen(val transport: Int, val validated: Boolean)
}
