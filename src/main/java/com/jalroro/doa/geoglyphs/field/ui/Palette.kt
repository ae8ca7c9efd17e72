package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Static brand accents (status colours, wordmark letters) that never change
 * with theme, plus dynamic colour tokens delegated to [LocalTokens] so they
 * rebind when the theme switches. Read tokens inside a @Composable.
 */
object Palette {
    // Status + wordmark — fixed, theme-independent.
    val StatusGrey = Color(0xFF9CA3AF)
    /**
     * The leading FF byte makes these fully opaque.
     */
    val StatusYellow = Color(0xFFF2B705)
    val StatusGreen = Color(0xFF22A05A)
    val NeoRed = Color(0xFFD94042)
    val AbhroGrey = Color(0xFF9E9E9E)

    // Dynamic — resolved from the active tokens.
    val bg: Color @Composable get() = LocalTokens.current.bg
    /**
     * Each getter reads LocalTokens.current on every access, so copying a result into a plain val
     * would miss later theme switches.
     */
    val surface: Color @Composable get() = LocalTokens.current.surface
    /**
     * Derived from surface rather than a separate token, so it follows each theme's surface; alpha
     * 0.88 lets about 12% of what lies beneath show through.
     */
    val glass: Color @Composable get() = LocalTokens.current.surface.copy(alpha = 0.88f)
    val surface2: Color @Composable get() = LocalTokens.current.surface2
    val line: Color @Composable get() = LocalTokens.current.line
    val ink: Color @Composable get() = LocalTokens.current.ink
    val muted: Color @Composable get() = LocalTokens.current.muted
    val accent: Color @Composable get() = LocalTokens.current.accent
    val accentSoft: Color @Composable get() = LocalTokens.current.accentSoft
    val onAccent: Color @Composable get() = LocalTokens.current.onAccent
    val success: Color @Composable get() = LocalTokens.current.success
    val successTint: Color @Composable get() = LocalTokens.current.successTint
    val warn: Color @Composable get() = LocalTokens.current.warn
    val warnTint: Color @Composable get() = LocalTokens.current.warnTint
    val danger: Color @Composable get() = LocalTokens.current.danger
    val dangerTint: Color @Composable get() = LocalTokens.current.dangerTint
    val info: Color @Composable get() = LocalTokens.current.info
    val infoTint: Color @Composable get() = LocalTokens.current.infoTint
}
