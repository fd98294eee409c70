/*
 * Defines the app's Material 3 look: a light color scheme filled from JipJipColors and a
 * typography derived from the current Material typography with heavier weights and tighter
 * spacing. It also provides a reusable card surface and a Card box built on it. JipJipTheme must
 * wrap any content that should pick up these colors and text styles.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * JipJip Material 3 theme and card helpers.
 */
private val JipJipTypography
    /**
     * The getter is composable because it reads MaterialTheme.typography. When JipJipTheme
     * evaluates it as an argument, it copies the enclosing theme's styles, not its own. Negative
     * letter spacing tightens headings; for example, displaySmall loses 1.sp per character gap.
     */
    @Composable get() = MaterialTheme.typography.copy(
        displaySmall = MaterialTheme.typography.displaySmall.copy(
            fontWeight = FontWeight.ExtraBold, letterSpacing = (-1).sp
        ),
        headlineMedium = MaterialTheme.typography.headlineMedium.copy(
            fontWeight = FontWeight.Bold, letterSpacing = (-0.5).sp
        ),
        headlineSmall = MaterialTheme.typography.headlineSmall.copy(
            fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp
        ),
        titleMedium = MaterialTheme.typography.titleMedium.copy(
            fontWeight = FontWeight.SemiBold, letterSpacing = (-0.1).sp
        ),
        bodyLarge = MaterialTheme.typography.bodyLarge.copy(lineHeight = 24.sp),
        bodyMedium = MaterialTheme.typography.bodyMedium.copy(lineHeight = 21.sp),
        labelLarge = MaterialTheme.typography.labelLarge.copy(
            fontWeight = FontWeight.SemiBold, letterSpacing = 0.2.sp
        ),
        labelSmall = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.Medium, letterSpacing = 0.8.sp
        ),
    )

/**
 * Colors not passed to lightColorScheme keep that function's defaults, so secondary and tertiary
 * roles are not tied to JipJipColors.
 */
@Composable
fun JipJipTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = JipJipColors.primary,
            onPrimary = JipJipColors.onPrimary,
            background = JipJipColors.bgBottom,
            onBackground = JipJipColors.textPrimary,
            surface = JipJipColors.card,
            onSurface = JipJipColors.textPrimary,
            error = JipJipColors.danger,
        ),
        typography = JipJipTypography,
        content = content,
    )
}

/** Layered card recipe: soft shadow + surface fill + hairline. */
fun Modifier.card(radius: Int = 18): Modifier = this
    .shadow(
        elevation = 10.dp,
        shape = RoundedCornerShape(radius.dp),
        clip = false,
        ambientColor = Color(0x14203A6B),
        spotColor = Color(0x14203A6B),
    )
    .clip(RoundedCornerShape(radius.dp))
    .background(JipJipColors.card)
    .border(1.dp, JipJipColors.line, RoundedCornerShape(radius.dp))

/** Full-width padded box using the card recipe. */
@Composable
fun Card(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier runs first, then full width, then the card recipe, then padding. The
    // 16.dp padding therefore insets content inside the clipped, bordered surface. The card uses
    // its 18-unit default radius, and its shadow is drawn unclipped before the clip so it stays
    // visible outside the rounded corners.
    Box(modifier.fillMaxWidth().card().padding(16.dp)) { content() }
}
