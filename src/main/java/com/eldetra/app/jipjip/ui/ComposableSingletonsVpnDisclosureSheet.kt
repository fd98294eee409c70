package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Button labels shown by the VPN disclosure sheet.
 */
internal object `ComposableSingletons$VpnDisclosureSheetKt` {

    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Read the full Privacy Policy",
            color = JipJipColors.primary,
            fontSize = 14.sp
        )
    }

    /**
     * Left uncolored so it inherits the button's content color. Semi-bold 16sp sets it above the
     * other labels.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Agree and Connect",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * Same color and size as the terms gate's "Not Now" label.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not Now",
            color = JipJipColors.textSecondary,
            fontSize = 15.sp
        )
    }
}
