/*
 * Defines a fixed light-only palette, maps part of it into a Material 3 color scheme, pairs that
 * with a small custom type scale, and exposes SelraDexTheme so any composable tree can be wrapped
 * in MaterialTheme with both. VioletDeep, Amber and BgTop are not placed in the scheme, so screens
 * that need them must reference the top-level constants directly.
 */
package com.selradex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

// Palette & Theme — Light-only, System-Font.
val Violet = Color(0xFF6B4EFF)
val VioletDeep = Color(0xFF5436E0)
val Teal = Color(0xFF0EA697)
val Coral = Color(0xFFE5466A)
val Amber = Color(0xFFE0922A)
val BgTop = Color(0xFFF7F8FD)
val BgBottom = Color(0xFFEDEFF7)
val Surface1 = Color(0xFFFFFFFF)
val Surface2 = Color(0xFFF2F1FB)
val Outline = Color(0xFFE5E3F0)
val TextHi = Color(0xFF1B1A2E)
val TextLo = Color(0xFF6E6A86)

/**
 * Only the listed roles are set; every other Material role keeps the lightColorScheme default.
 * Coral serves as both tertiary and error, so error styling and tertiary accents look identical.
 */
private val Scheme = lightColorScheme(
    primary = Violet,
    onPrimary = Color.White,
    secondary = Teal,
    onSecondary = Color.White,
    tertiary = Coral,
    background = BgBottom,
    onBackground = TextHi,
    surface = Surface1,
    onSurface = TextHi,
    surfaceVariant = Surface2,
    onSurfaceVariant = TextLo,
    error = Coral,
    outline = Outline
)

/**
 * Only these five styles are customised; all others fall back to Material defaults, and the
 * negative letter spacing tightens the two headline sizes.
 */
private val AppTypography = Typography(
    headlineLarge = TextStyle(fontSize = 32.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = (-0.5).sp),
    headlineSmall = TextStyle(fontSize = 21.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.3).sp),
    titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.SemiBold),
    bodyMedium = TextStyle(fontSize = 14.sp),
    labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 0.6.sp)
)

@Composable
fun SelraDexTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, typography = AppTypography, content = content)
}
