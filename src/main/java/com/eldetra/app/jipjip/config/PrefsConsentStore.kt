/*
 * Persists terms and VPN-notice acceptance as a version number plus a timestamp each, in a private
 * preferences file shared with the VPN disclosure store. Accepting records the current version
 * constant from ConsentStore; readers see 0 for both until that happens.
 */
package com.eldetra.app.jipjip.config

import android.content.Context

/** SharedPreferences-backed consent store. */
class PrefsConsentStore(context: Context) : ConsentStore {

    private val prefs = context.getSharedPreferences("jipjip_disclosure", Context.MODE_PRIVATE)

    override fun termsAcceptedVersion(): Int = prefs.getInt(KEY_TERMS_VERSION, 0)

    override fun termsAcceptedAtMillis(): Long = prefs.getLong(KEY_TERMS_AT, 0L)

    override fun acceptTerms(nowMillis: Long) {
        prefs.edit()
            .putInt(KEY_TERMS_VERSION, ConsentStore.TERMS_VERSION)
            .putLong(KEY_TERMS_AT, nowMillis)
            .apply()
    }

    override fun vpnNoticeAcceptedVersion(): Int = prefs.getInt(KEY_VPN_VERSION, 0)

    override fun vpnNoticeAcceptedAtMillis(): Long = prefs.getLong(KEY_VPN_AT, 0L)

    override fun acceptVpnNotice(nowMillis: Long) {
        prefs.edit()
            .putInt(KEY_VPN_VERSION, ConsentStore.VPN_NOTICE_VERSION)
            .putLong(KEY_VPN_AT, nowMillis)
            .apply()
    }

    private companion object {
        const val KEY_TERMS_VERSION = "terms_accepted_version"
        const val KEY_TERMS_AT = "terms_accepted_at"
        /**
         * Same key and file as PrefsVpnDisclosureStore, so accepting the notice here and accepting
         * the disclosure there overwrite the same stored version.
         */
        const val KEY_VPN_VERSION = "accepted_version"
        const val KEY_VPN_AT = "vpn_notice_accepted_at"
    }
}
