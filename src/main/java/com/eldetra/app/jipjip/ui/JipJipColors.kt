/*
 * Holds the app's fixed palette as one object of Color constants, plus two linear-gradient brushes
 * built from colors declared before them: grad runs from brand1 to brand2, and gradGold runs from
 * a lighter gold to gold.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

object JipJipColors { val bgTop=Color(0xFFF3F7FE); val bgBottom=Color(0xFFDDE7F8); val card=Color(0xFFFFFFFF); val cardSoft=Color(0xFFF4F7FE); val line=Color(0xFFE4EAF4); val primary=Color(0xFF2F6BFF); val brand1=Color(0xFF3B7BFF); val brand2=Color(0xFF22D3EE); val connected=Color(0xFF12B886); val danger=Color(0xFFE5574E); val gold=Color(0xFFE7A417); val textPrimary=Color(0xFF0B1526); val textSecondary=Color(0xFF5A6B85); val onPrimary=Color(0xFFFFFFFF); val grad=Brush.linearGradient(listOf(brand1,brand2)); val gradGold=Brush.linearGradient(listOf(Color(0xFFF6C64B),gold)) }
