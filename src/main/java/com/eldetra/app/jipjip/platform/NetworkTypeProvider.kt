package com.eldetra.app.jipjip.platform

/** Current network type, or null when unknown. */
interface NetworkTypeProvider {
    /**
     * The Android implementation returns "wifi", "mobile", "ethernet" or "other".
     */
    fun current(): String?
}
