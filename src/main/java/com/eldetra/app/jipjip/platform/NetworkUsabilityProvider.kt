package com.eldetra.app.jipjip.platform

/** Whether Android has validated a non-VPN network. Null = unknown. */
interface NetworkUsabilityProvider {
    /**
     * False means no validated network was found. Null means the check failed.
     */
    fun isValidated(): Boolean?
}
