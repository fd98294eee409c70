package com.eldetra.app.jipjip.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * With no start or end given, these gradients run from the top-left to the bottom-right of
 * whatever area they fill.
 */
object JipJipColors { val BgTop=Color(0xFFF3F7FE); val BgBottom=Color(0xFFDDE7F8); val Card=Color(0xFFFFFFFF); val CardSoft=Color(0xFFF4F7FE); val Line=Color(0xFFE4EAF4); val Primary=Color(0xFF2F6BFF); val Brand1=Color(0xFF3B7BFF); val Brand2=Color(0xFF22D3EE); val Connected=Color(0xFF12B886); val Danger=Color(0xFFE5574E); val Gold=Color(0xFFE7A417); val TextPrimary=Color(0xFF0B1526); val TextSecondary=Color(0xFF5A6B85); val OnPrimary=Color(0xFFFFFFFF); val Grad=Brush.linearGradient(listOf(Brand1,Brand2)); val GradGold=Brush.linearGradient(listOf(Color(0xFFF6C64B),Gold)) }
