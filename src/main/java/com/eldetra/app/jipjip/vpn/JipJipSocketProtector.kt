package com.eldetra.app.jipjip.vpn

import java.net.Socket

/**
 * Slot for the hook that protects a socket so that it bypasses the tunnel
 * instead of being routed back into it.
 *
 * [current] is a plain `@Volatile` field without further synchronisation.
 */
object JipJipSocketProtector {
    @Volatile
    var current: Protector? = null

    /**
     * Clears the slot only if [owner] still holds it, so a protector set by
     * a newer owner is not wiped.
     */
    fun clearIfCurrent(owner: Protector) {
        // Uses identity (===) so that only the exact owning instance clears the slot.
        if (current === owner) current = null
    }

    /**
     * A fun interface, so a lambda can be assigned as the protector.
     */
    fun interface Protector {
        fun protect(socket: Socket): Boolean
    }
}
