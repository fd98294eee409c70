package com.eldetra.app.jipjip.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color

/**
 * Content for the privacy, terms, support, licences and version rows.
 */
@Composable
internal fun SettingsGroupContent(
    ink: Color,
    context: Context,
    policyDoc: MutableState<PolicyDocument?>,
    showLicences: MutableState<Boolean>,
) {
    // The privacy, terms and licences rows all draw with doc. Only the label and the value
    // written on click differ.
    SettingRow(icon = { doc(ink) }, title = "Privacy Policy", chevron = true, onClick = { policyDoc.value = PolicyDocument.PRIVACY })
    // Dividers go only between rows, so five rows get four dividers.
    RowDivider()
    SettingRow(icon = { doc(ink) }, title = "Terms of Service", chevron = true, onClick = { policyDoc.value = PolicyDocument.TERMS })
    RowDivider()
    SettingRow(icon = { mail(ink) }, title = "Contact support", chevron = true, onClick = { contactSupport(context) })
    RowDivider()
    // This handler only ever sets the flag to true; the dialog sets it back.
    SettingRow(icon = { doc(ink) }, title = "Open source licences", chevron = true, onClick = { showLicences.value = true })
    RowDivider()
    // The version row has no chevron and no click handler, unlike the other rows. Its text is a
    // literal and must be edited here when the version changes.
    SettingRow(icon = { info(ink) }, title = "Version", subtitle = "1.4.1")
}

// Opens a mail client addressed to support; failures are ignored.
private fun contactSupport(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@vpnapp.example")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
