package com.eldetra.app.jipjip.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

/**
 * Content for the always-on VPN row. The ink and context are fixed for each instance, so changing
 * either one needs a new instance.
 */
internal class AlwaysOnVpnRowContent(
    private val ink: Color,
    private val context: Context
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        settingsGroup: ColumnScope,
        composer: Composer,
        changed: Int
    ) {
        var dirty = changed
        // If the caller has not said whether the scope changed (the bits under 6 are zero), it is
        // compared here: 4 means changed, 2 means the same.
        if ((dirty and 6) == 0) {
            dirty = dirty or if (composer.changed(settingsGroup)) 4 else 2
        }
        // The body is skipped only when the masked flags equal 18 and the composer is skipping.
        // For example, a dirty value of 2 masks to 2, so the body runs.
        if ((dirty and 19) == 18 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(414813751, dirty, -1, "com.eldetra.app.jipjip.ui.DrawerContent.<anonymous>.<anonymous> (JipJipRoot.kt:888)")
            }
            // Each remembered value sits in its own keyed group, so the icon and click slots stay
            // apart.
            composer.startReplaceGroup(343559632)
            val inkChanged = composer.changed(ink.value.toLong())
            val iconInk = ink
            var rememberedIcon: Any? = composer.rememberedValue()
            // The icon captures only the ink, so only an ink change or an empty slot rebuilds it.
            if (inkChanged || rememberedIcon == Composer.Empty) {
                rememberedIcon = { scope: DrawScope -> scope.shield(iconInk) }
                composer.updateRememberedValue(rememberedIcon)
            }
            val icon = rememberedIcon as Function1<DrawScope, Unit>
            composer.endReplaceGroup()
            composer.startReplaceGroup(343562124)
            // The click handler captures both the scope and the context, so it is rebuilt when
            // either one changes. (dirty and 14) == 4 means the scope changed.
            val clickInvalid = ((dirty and 14) == 4) or composer.changedInstance(context)
            val clickContext = context
            var rememberedClick: Any? = composer.rememberedValue()
            if (clickInvalid || rememberedClick == Composer.Empty) {
                rememberedClick = { startVpnSettings(settingsGroup, clickContext) }
                composer.updateRememberedValue(rememberedClick)
            }
            val onClick = rememberedClick as Function0<Unit>
            composer.endReplaceGroup()
            SettingRow(
                icon,
                "Always-on VPN",
                null as String?,
                Color(0UL),
                true,
                null as Function2<Composer, Int, Unit>?,
                onClick,
                composer,
                0x6030,
                44
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }

    // Opens the system VPN settings; failures (e.g. no matching activity) are ignored.
    private fun startVpnSettings(settingsGroup: ColumnScope, context: Context) {
        runCatching { context.startActivity(Intent("android.net.vpn.SETTINGS").addFlags(268435456)) }
    }
}
