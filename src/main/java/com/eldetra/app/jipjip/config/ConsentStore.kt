package com.eldetra.app.jipjip.config

/**
 * Durable consent for product terms and VPN capability disclosure.
 *
 * Each gate is versioned separately; a gate counts as accepted once its
 * accepted version reaches the current one.
 */
interface ConsentStore {
    fun termsAcceptedVersion(): Int
    fun termsAcceptedAtMillis(): Long
    fun vpnNoticeAcceptedVersion(): Int
    fun vpnNoticeAcceptedAtMillis(): Long

    /**
     * Uses >= so a newer accepted version still counts, while raising TERMS_VERSION makes everyone
     * accept again.
     */
    val termsAccepted: Boolean
        get() = termsAcceptedVersion() >= TERMS_VERSION

    val vpnNoticeAccepted: Boolean
        get() = vpnNoticeAcceptedVersion() >= VPN_NOTICE_VERSION

    /**
     * The default time is read at each call.
     */
    fun acceptTerms(nowMillis: Long = System.currentTimeMillis())
    fun acceptVpnNotice(nowMillis: Long = System.currentTimeMillis())

    companion object {
        const val TERMS_VERSION = 1
        // Anyone who accepted notice version 1 fails this gate until they accept again.
        const val VPN_NOTICE_VERSION = 2
        // Both gates stay unaccepted here because versions read 0 and accept calls are dropped.
        val NONE: ConsentStore = object : ConsentStore {
            override fun termsAcceptedVersion(): Int = 0
            override fun termsAcceptedAtMillis(): Long = 0
            override fun vpnNoticeAcceptedVersion(): Int = 0
            override fun vpnNoticeAcceptedAtMillis(): Long = 0
            override fun acceptTerms(nowMillis: Long) {}
            override fun acceptVpnNotice(nowMillis: Long) {}
        }
        /** Store that reports both gates as already accepted. */
        val ACCEPTED: ConsentStore = object : ConsentStore {
            override fun termsAcceptedVersion(): Int = TERMS_VERSION
            override fun termsAcceptedAtMillis(): Long = 1
            override fun vpnNoticeAcceptedVersion(): Int = VPN_NOTICE_VERSION
            override fun vpnNoticeAcceptedAtMillis(): Long = 1
            override fun acceptTerms(nowMillis: Long) {}
            override fun acceptVpnNotice(nowMillis: Long) {}
        }
    }
}
