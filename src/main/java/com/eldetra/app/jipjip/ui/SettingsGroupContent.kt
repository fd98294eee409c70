package com.eldetra.app.jipjip.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Content for the privacy, terms, support, licences and version rows. Each row keeps one
 * remembered icon and, if it takes clicks, one remembered click handler.
 */
internal class SettingsGroupContent(
    private val ink: Color,
    private val context: Context,
    private val policyDoc: MutableState<PolicyDocument?>,
    private val showLicences: MutableState<Boolean>
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        settingsGroup: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // If the caller left the scope's state unknown (the bits under 6 are clear), it is
        // resolved here: 4 if the scope changed, 2 if not.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(settingsGroup)) 4 else 2
        }
        // The body is skipped only when the masked flags equal 18 and the composer is skipping.
        // Any other pattern redraws all five rows.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(393143264, dirty, -1, "com.eldetra.app.jipjip.ui.DrawerContent.<anonymous>.<anonymous> (JipJipRoot.kt:896)")
            }
            // Every remember call sits in its own keyed group, so a row's icon and its click
            // handler never share a slot.
            composer.startReplaceGroup(343570989)
            val privacyInkChanged = composer.changed(ink.value.toLong())
            val privacyInk = ink
            var rememberedPrivacyIcon: Any? = composer.rememberedValue()
            if (privacyInkChanged || rememberedPrivacyIcon == Composer.Empty) {
                rememberedPrivacyIcon = { scope: DrawScope -> scope.doc(privacyInk) }
                composer.updateRememberedValue(rememberedPrivacyIcon)
            }
            val privacyIcon = rememberedPrivacyIcon as Function1<DrawScope, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(343573825)
            val privacyState = policyDoc
            var rememberedPrivacyClick: Any? = composer.rememberedValue()
            // This handler has no key. The first one built is reused while this group stays
            // composed, and it keeps writing to the policyDoc state it captured then.
            if (rememberedPrivacyClick == Composer.Empty) {
                rememberedPrivacyClick = { privacyState.value = PolicyDocument.PRIVACY }
                composer.updateRememberedValue(rememberedPrivacyClick)
            }
            val onPrivacyClick = rememberedPrivacyClick as Function0<Unit>
            composer.endReplaceGroup()
            SettingRow(
                privacyIcon,
                "Privacy Policy",
                null as String?,
                Color(0UL),
                true,
                null as Function2<Composer, Int, Unit>?,
                onPrivacyClick,
                composer,
                0x186030,
                44
            )
            // Dividers go only between rows, so five rows get four dividers.
            RowDivider(composer, 0)
            composer.startReplaceGroup(343576845)
            // The privacy, terms and licences rows all draw with doc. Only the label and the value
            // written on click differ.
            val termsInkChanged = composer.changed(ink.value.toLong())
            val termsInk = ink
            var rememberedTermsIcon: Any? = composer.rememberedValue()
            if (termsInkChanged || rememberedTermsIcon == Composer.Empty) {
                rememberedTermsIcon = { scope: DrawScope -> scope.doc(termsInk) }
                composer.updateRememberedValue(rememberedTermsIcon)
            }
            val termsIcon = rememberedTermsIcon as Function1<DrawScope, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(343579743)
            val termsState = policyDoc
            var rememberedTermsClick: Any? = composer.rememberedValue()
            if (rememberedTermsClick == Composer.Empty) {
                rememberedTermsClick = { termsState.value = PolicyDocument.TERMS }
                composer.updateRememberedValue(rememberedTermsClick)
            }
            val onTermsClick = rememberedTermsClick as Function0<Unit>
            composer.endReplaceGroup()
            SettingRow(
                termsIcon,
                "Terms of Service",
                null as String?,
                Color(0UL),
                true,
                null as Function2<Composer, Int, Unit>?,
                onTermsClick,
                composer,
                0x186030,
                44
            )
            RowDivider(composer, 0)
            composer.startReplaceGroup(343582702)
            val mailInkChanged = composer.changed(ink.value.toLong())
            val mailInk = ink
            var rememberedMailIcon: Any? = composer.rememberedValue()
            if (mailInkChanged || rememberedMailIcon == Composer.Empty) {
                rememberedMailIcon = { scope: DrawScope -> scope.mail(mailInk) }
                composer.updateRememberedValue(rememberedMailIcon)
            }
            val mailIcon = rememberedMailIcon as Function1<DrawScope, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(343585356)
            // The contact handler captures the scope and the context, so a change to either one
            // rebuilds it.
            val contactInvalid = composer.changedInstance(context) or ((dirty and 14) == 4)
            val contactContext = context
            var rememberedContactClick: Any? = composer.rememberedValue()
            if (contactInvalid || rememberedContactClick == Composer.Empty) {
                rememberedContactClick = { contactSupport(settingsGroup, contactContext) }
                composer.updateRememberedValue(rememberedContactClick)
            }
            val onContactClick = rememberedContactClick as Function0<Unit>
            composer.endReplaceGroup()
            SettingRow(
                mailIcon,
                "Contact support",
                null as String?,
                Color(0UL),
                true,
                null as Function2<Composer, Int, Unit>?,
                onContactClick,
                composer,
                0x6030,
                44
            )
            RowDivider(composer, 0)
            composer.startReplaceGroup(343602925)
            val licencesInkChanged = composer.changed(ink.value.toLong())
            val licencesInk = ink
            var rememberedLicencesIcon: Any? = composer.rememberedValue()
            if (licencesInkChanged || rememberedLicencesIcon == Composer.Empty) {
                rememberedLicencesIcon = { scope: DrawScope -> scope.doc(licencesInk) }
                composer.updateRememberedValue(rememberedLicencesIcon)
            }
            val licencesIcon = rememberedLicencesIcon as Function1<DrawScope, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(343605938)
            val licencesState = showLicences
            var rememberedLicencesClick: Any? = composer.rememberedValue()
            // This handler is built once and only ever sets the flag to true, never back to false.
            if (rememberedLicencesClick == Composer.Empty) {
                rememberedLicencesClick = { licencesState.value = true }
                composer.updateRememberedValue(rememberedLicencesClick)
            }
            val onLicencesClick = rememberedLicencesClick as Function0<Unit>
            composer.endReplaceGroup()
            SettingRow(
                licencesIcon,
                "Open source licences",
                null as String?,
                Color(0UL),
                true,
                null as Function2<Composer, Int, Unit>?,
                onLicencesClick,
                composer,
                0x186030,
                44
            )
            RowDivider(composer, 0)
            composer.startReplaceGroup(343608494)
            val infoInkChanged = composer.changed(ink.value.toLong())
            val infoInk = ink
            var rememberedInfoIcon: Any? = composer.rememberedValue()
            if (infoInkChanged || rememberedInfoIcon == Composer.Empty) {
                rememberedInfoIcon = { scope: DrawScope -> scope.info(infoInk) }
                composer.updateRememberedValue(rememberedInfoIcon)
            }
            val infoIcon = rememberedInfoIcon as Function1<DrawScope, Unit>
            composer.endReplaceGroup()
            // The version row gets false and no click handler, unlike the other rows. Its text is
            // a literal and must be edited here when the version changes.
            SettingRow(infoIcon, "Version", "1.4.1", Color(0UL), false, null as Function2<Composer, Int, Unit>?, null as Function0<Unit>?, composer, 0x1b0, 120)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    // Opens a mail client addressed to support; failures are ignored.
    private fun contactSupport(settingsGroup: ColumnScope, context: Context) {
        runCatching { context.startActivity(
                Intent("android.intent.action.SENDTO", Uri.parse("mailto:support@vpnapp.example")).addFlags(268435456)
            ) }
    }
}
