package com.eldetra.app.jipjip.ui

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Content for the always-on VPN row, drawn with the given ink; a click opens the system VPN
 * settings.
 */
@Composable
internal fun AlwaysOnVpnRowContent(ink: Color, context: Context) {
    SettingRow(icon = { shield(ink) }, title = "Always-on VPN", chevron = true, onClick = { startVpnSettings(context) })
}

// Opens the system VPN settings; failures (e.g. no matching activity) are ignored.
private fun startVpnSettings(context: Context) {
    runCatching { context.startActivity(Intent("android.net.vpn.SETTINGS").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
