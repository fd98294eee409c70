/*
 * Draws a round country token in Compose. FlagCoin sizes a Canvas, clips to a circle in the
 * top-left d-by-d square, hands the uppercase code to drawFlag, and then strokes a rim. drawFlag
 * picks one painter per country. Each painter fills the whole square with positions given as
 * fractions of d, and a shared star helper draws five-pointed stars. hasFlag accepts the same
 * seven codes drawFlag handles; for any other code nothing is drawn inside the clip and only the
 * rim shows.
 */
package com.eldetra.app.jipjip.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/** Whether a vector flag is drawn for this country code. */
fun hasFlag(code: String?): Boolean =
    when (code?.uppercase()) {
        "JP", "SG", "TH", "ID", "KR", "HK", "MM" -> true
        else -> false
    }

/**
 * A circular country token: the country's flag clipped to a circle, with a thin rim.
 */
@Composable
fun FlagCoin(
    countryCode: String,
    flagSize: Dp = 40.dp,
    modifier: Modifier = Modifier
) {
    Canvas(modifier = modifier.size(flagSize)) {
        // Using the smaller side keeps the coin round even when the modifier makes the canvas
        // non-square.
        val d = size.minDimension
        val circle = Path().apply {
            addOval(Rect(Offset.Zero, Size(d, d)))
        }
        // Because of the clip, painters can fill the full square and only the part inside the
        // circle stays visible.
        clipPath(circle) {
            drawFlag(countryCode.uppercase(), d)
        }
        // Thin rim around the coin.
        val ring = Color(0x1F0B1526)
        // Drawn after and outside the clip, so the rim lies over the flag's edge. Pulling the
        // radius in by half the stroke keeps the whole stroke inside the canvas: with d = 100 the
        // radius is 49.2 and the stroke spans 48.4 to 50.
        drawCircle(
            color = ring,
            radius = d / 2f - ringWidth / 2f,
            center = Offset(d / 2f, d / 2f),
            style = Stroke(width = ringWidth)
        )
    }
}

/**
 * Canvas units are pixels, so this width stays the same at any screen density.
 */
private const val ringWidth = 1.6f

// Flag colors.
private val JpWhite = Color(0xFFFFFFFF)
private val JpRed = Color(0xFFBC002D)
private val SgRed = Color(0xFFED2939)
private val HkRed = Color(0xFFDE2910)
private val ThRed = Color(0xFFA51931)
private val ThWhite = Color(0xFFF4F5F8)
private val ThBlue = Color(0xFF2D2A4A)
private val IdRed = Color(0xFFCE1126)
private val KrBlue = Color(0xFF0047A0)
private val KrRed = Color(0xFFCD2E3A)
private val MmYellow = Color(0xFFFECB00)
private val MmGreen = Color(0xFF34B233)
private val MmRed = Color(0xFFEA2839)

/**
 * There is no else branch, so an unknown or lowercase code draws nothing; FlagCoin uppercases the
 * code before calling.
 */
private fun DrawScope.drawFlag(code: String, d: Float) {
    when (code) {
        "JP" -> japan(d)
        "SG" -> singapore(d)
        "HK" -> hongKong(d)
        "TH" -> thailand(d)
        "ID" -> indonesia(d)
        "KR" -> koreaSimplified(d)
        "MM" -> myanmar(d)
    }
}

private fun DrawScope.japan(d: Float) {
    drawRect(JpWhite, size = Size(d, d))
    drawCircle(JpRed, radius = d * 0.30f, center = Offset(d / 2f, d / 2f))
}

private fun DrawScope.singapore(d: Float) {
    drawRect(SgRed, size = Size(d, d / 2f))
    drawRect(Color.White, topLeft = Offset(0f, d / 2f), size = Size(d, d / 2f))
    // A white crescent, then five small stars, on the upper half.
    val cy = d * 0.27f
    // The crescent comes from a smaller red disc drawn over the white one and shifted right, so
    // these two calls must stay in this order.
    drawCircle(Color.White, radius = d * 0.20f, center = Offset(0.28f * d, cy))
    drawCircle(SgRed, radius = d * 0.165f, center = Offset(0.35f * d, cy))
    val ring = d * 0.085f
    // Star centers sit on a circle of radius 0.085·d around (0.47·d, cy), starting straight up and
    // stepping 72°. With d = 100 the first star is at (47, 18.5).
    for (i in 0 until 5) {
        val a = -PI / 2 + i * 2 * PI / 5
        val p = Offset(
            0.47f * d + (ring * cos(a)).toFloat(),
            (ring * sin(a)).toFloat() + cy
        )
        star(p, d * 0.037f, Color.White)
    }
}

private fun DrawScope.hongKong(d: Float) {
    drawRect(HkRed, size = Size(d, d))
    val c = Offset(d / 2f, d / 2f)
    // Five white petals around the center.
    val r = 0.17f * d
    // Petals use the same 72° stepping from the top; with d = 100 the top petal is centered at
    // (50, 33) with radius 10.5.
    for (i in 0 until 5) {
        val a = -PI / 2 + i * 2 * PI / 5
        val p = Offset(
            c.x + (r * cos(a)).toFloat(),
            c.y + (r * sin(a)).toFloat()
        )
        drawCircle(Color.White, radius = d * 0.105f, center = p)
    }
    // A tiny center to separate the petals.
    drawCircle(HkRed, radius = d * 0.055f, center = c)
}

/**
 * The bands are 1, 1, 2, 1 and 1 sixths tall, so the five rects tile the square with no gap.
 */
private fun DrawScope.thailand(d: Float) {
    val h = d / 6f
    drawRect(ThRed, size = Size(d, h))
    drawRect(ThWhite, topLeft = Offset(0f, h), size = Size(d, h))
    drawRect(ThBlue, topLeft = Offset(0f, 2 * h), size = Size(d, 2 * h))
    drawRect(ThWhite, topLeft = Offset(0f, 4 * h), size = Size(d, h))
    drawRect(ThRed, topLeft = Offset(0f, 5 * h), size = Size(d, h))
}

private fun DrawScope.indonesia(d: Float) {
    drawRect(IdRed, size = Size(d, d / 2f))
    drawRect(Color.White, topLeft = Offset(0f, d / 2f), size = Size(d, d / 2f))
}

private fun DrawScope.koreaSimplified(d: Float) {
    drawRect(Color.White, size = Size(d, d))
    // Simplified taegeuk: a red upper half and a blue lower half, with a small
    // red and a small blue disc on the center line.
    val c = Offset(d / 2f, d / 2f)
    val r = d * 0.26f
    // Angles are in degrees, measured clockwise from the positive x-axis. Start 180 with a 180
    // sweep covers the upper half, and start 0 covers the lower half.
    drawArc(KrRed, 180f, 180f, useCenter = true, topLeft = Offset(c.x - r, c.y - r), size = Size(2 * r, 2 * r))
    drawArc(KrBlue, 0f, 180f, useCenter = true, topLeft = Offset(c.x - r, c.y - r), size = Size(2 * r, 2 * r))
    // Each small disc has half the big radius and is centered half a radius from the middle, so
    // the two discs meet at the center.
    drawCircle(KrRed, radius = r / 2f, center = Offset(c.x - r / 2f, c.y))
    drawCircle(KrBlue, radius = r / 2f, center = Offset(c.x + r / 2f, c.y))
}

private fun DrawScope.myanmar(d: Float) {
    val h = d / 3f
    drawRect(MmYellow, size = Size(d, h))
    drawRect(MmGreen, topLeft = Offset(0f, h), size = Size(d, h))
    drawRect(MmRed, topLeft = Offset(0f, 2 * h), size = Size(d, h))
    star(Offset(d / 2f, d / 2f), d * 0.30f, Color.White)
}

/**
 * Walks ten vertices, alternating outer and inner radius 36° apart, starting at the top point.
 * With outer = 10, the first vertex is 10 above center and the second is 3.82 out at −54°.
 */
private fun DrawScope.star(center: Offset, outer: Float, color: Color) {
    val inner = outer * 0.382f
    val path = Path()
    for (i in 0 until 10) {
        val r = if (i % 2 == 0) outer else inner
        val a = -PI / 2 + i * PI / 5
        val p = Offset(
            center.x + (r * cos(a)).toFloat(),
            center.y + (r * sin(a)).toFloat()
        )
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    path.close()
    drawPath(path, color, blendMode = BlendMode.SrcOver)
}
