/*
 * Records VPN disclosure acceptance in the same preferences file and keys that PrefsConsentStore
 * uses for the VPN notice.
 */
package com.eldetra.app.jipjip.config

import android.content.Context

/** SharedPreferences-backed store for the VPN usage disclosure acceptance. */
class PrefsVpnDisclosureStore(context: Context) : VpnDisclosureStore {

    private val prefs = context.getSharedPreferences(
        "jipjip_disclosure",
        Context.MODE_PRIVATE,
    )

    /**
     * A missing value reads as 0, so acceptance holds only once a stored version reaches
     * CURRENT_VERSION; a higher stored version still counts.
     */
    override fun isAccepted(): Boolean =
        prefs.getInt(KEY_VERSION, 0) >= VpnDisclosureStore.CURRENT_VERSION

    override fun accept() {
        prefs.edit()
            .putInt(KEY_VERSION, VpnDisclosureStore.CURRENT_VERSION)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    private companion object {
        const val KEY_VERSION = "accepted_version"
        const val KEY_ACCEPTED_AT = "vpn_notice_accepted_at"
    }
}
