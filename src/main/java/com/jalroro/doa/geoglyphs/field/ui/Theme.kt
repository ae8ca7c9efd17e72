/*
 * Builds the app's Compose theme from two fixed colour palettes. FieldTheme picks the light or
 * dark palette, publishes it through LocalTokens for screens that read tokens directly, and maps
 * the same palette onto a Material 3 ColorScheme. It also supplies fixed corner shapes and a
 * typography set, so both paths draw from identical colour values.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Palette used when dark is false; it is also the fallback LocalTokens returns when no FieldTheme
 * sits above the reader.
 */
val LightTokens = Tokens(
    dark = false,
    bg = Color(0xFFF7F3EA),
    surface = Color(0xFFFFFFFF),
    surface2 = Color(0xFFEFE8DA),
    line = Color(0xFFE2D9C7),
    ink = Color(0xFF14213D),
    muted = Color(0xFF5B6478),
    accent = Color(0xFF8A5F00),
    accentSoft = Color(0xFFE9B53F),
    onAccent = Color(0xFFF7F3EA),
    success = Color(0xFF16613C),
    successTint = Color(0xFFE3F2E9),
    warn = Color(0xFF8F5400),
    warnTint = Color(0xFFFBEFD9),
    danger = Color(0xFFB3261E),
    dangerTint = Color(0xFFFBE4E2),
    info = Color(0xFF2459B8),
    infoTint = Color(0xFFE2EAF8),
)

/**
 * Dark palette; accent and accentSoft share one colour here, so the primary and secondary roles
 * built from them look the same in dark mode.
 */
val DarkTokens = Tokens(
    dark = true,
    bg = Color(0xFF0B1426),
    surface = Color(0xFF13203A),
    surface2 = Color(0xFF1B2B4A),
    line = Color(0xFF26385C),
    ink = Color(0xFFF3EEE3),
    muted = Color(0xFFA7B0C2),
    accent = Color(0xFFF2C14E),
    accentSoft = Color(0xFFF2C14E),
    onAccent = Color(0xFF0B1426),
    success = Color(0xFF7EDBAA),
    successTint = Color(0xFF16352B),
    warn = Color(0xFFF0A54A),
    warnTint = Color(0xFF3A2A12),
    danger = Color(0xFFFF7A6E),
    dangerTint = Color(0xFF3D1A1A),
    info = Color(0xFF7FB0FF),
    infoTint = Color(0xFF1A2C4D),
)

/**
 * A static local is read without per-reader tracking, so switching palettes recomposes the whole
 * provided subtree; that fits a value that changes only with the light/dark switch.
 */
internal val LocalTokens = staticCompositionLocalOf { LightTokens }

private val serif = FontFamily.Serif

/**
 * Only the listed styles are overridden and the rest keep the Material 3 defaults; just the
 * headline and titleLarge styles use the serif family.
 */
private val typography = Typography(
    headlineMedium = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 28.sp, lineHeight = 34.sp),
    headlineSmall = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 22.sp, lineHeight = 28.sp),
    titleLarge = TextStyle(fontFamily = serif, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, lineHeight = 26.sp),
    titleMedium = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 16.sp, lineHeight = 22.sp),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 24.sp),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
)

/**
 * Both branches assign the same roles from the tokens except onSecondary, which is onAccent in
 * dark and ink in light; roles not named here keep the defaults of the chosen base scheme.
 */
private fun Tokens.scheme(): ColorScheme =
    if (dark) darkColorScheme(
        primary = accent, onPrimary = onAccent,
        primaryContainer = surface2, onPrimaryContainer = ink,
        secondary = accentSoft, onSecondary = onAccent, secondaryContainer = surface2, onSecondaryContainer = ink,
        tertiary = success,
        background = bg, onBackground = ink,
        surface = surface, onSurface = ink,
        surfaceVariant = surface2, onSurfaceVariant = muted,
        error = danger, outline = line, outlineVariant = line,
        surfaceContainer = surface, surfaceContainerHigh = surface, surfaceContainerHighest = surface2,
    ) else lightColorScheme(
        primary = accent, onPrimary = onAccent,
        primaryContainer = surface2, onPrimaryContainer = ink,
        secondary = accentSoft, onSecondary = ink, secondaryContainer = surface2, onSecondaryContainer = ink,
        tertiary = success,
        background = bg, onBackground = ink,
        surface = surface, onSurface = ink,
        surfaceVariant = surface2, onSurfaceVariant = muted,
        error = danger, outline = line, outlineVariant = line,
        surfaceContainer = surface, surfaceContainerHigh = surface, surfaceContainerHighest = surface2,
    )

/** Wraps the content in the app's Material theme. `dark` defaults to the system mode. */
@Composable
fun FieldTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // The dark flag selects one of the two fixed palettes; no palette is built at runtime.
    val tokens = if (dark) DarkTokens else LightTokens
    // Providing the tokens outside MaterialTheme lets content read LocalTokens and
    // MaterialTheme.colorScheme and get colours from the same palette.
    CompositionLocalProvider(LocalTokens provides tokens) {
        MaterialTheme(
            colorScheme = tokens.scheme(),
            shapes = Shapes(
                small = RoundedCornerShape(10.dp),
                medium = RoundedCornerShape(16.dp),
                large = RoundedCornerShape(22.dp),
            ),
            typography = typography,
            content = content,
        )
    }
}
