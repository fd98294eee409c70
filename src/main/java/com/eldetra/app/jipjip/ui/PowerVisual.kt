package com.eldetra.app.jipjip.ui

import androidx.compose.ui.graphics.Color

/** Colours of the power control: ring, glow and glyph. */
internal data class PowerVisual(
    val ring: Color,
    val glow: Color,
    val glyph: Color,
)
