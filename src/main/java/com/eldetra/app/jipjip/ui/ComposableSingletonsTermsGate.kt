package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Button labels shown by the terms gate.
 */
internal object `ComposableSingletons$TermsGateKt` {

    /**
     * No color is set, so the text takes the content color that the enclosing button provides.
     */
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Agree and Continue",
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The secondary color and smaller size, without semi-bold, make this option less prominent
     * than agreeing.
     */
    val `lambda-2`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Not Now",
            color = JipJipColors.textSecondary,
            fontSize = 15.sp
        )
    }

    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
            color = JipJipColors.primary,
            fontSize = 15.sp
        )
    }
}
