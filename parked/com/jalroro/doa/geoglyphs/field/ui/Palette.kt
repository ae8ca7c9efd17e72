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
    val Bg: Color @Composable get() = LocalTokens.current.bg
    /**
     * Each getter reads LocalTokens.current on every access, so copying a result into a plain val
     * would miss later theme switches.
     */
    val Surface: Color @Composable get() = LocalTokens.current.surface
    /**
     * Derived from surface rather than a separate token, so it follows each theme's surface; alpha
     * 0.88 lets about 12% of what lies beneath show through.
     */
    val Glass: Color @Composable get() = LocalTokens.current.surface.copy(alpha = 0.88f)
    val Surface2: Color @Composable get() = LocalTokens.current.surface2
    val Line: Color @Composable get() = LocalTokens.current.line
    val Ink: Color @Composable get() = LocalTokens.current.ink
    val Muted: Color @Composable get() = LocalTokens.current.muted
    val Accent: Color @Composable get() = LocalTokens.current.accent
    val AccentSoft: Color @Composable get() = LocalTokens.current.accentSoft
    val OnAccent: Color @Composable get() = LocalTokens.current.onAccent
    val Success: Color @Composable get() = LocalTokens.current.success
    val SuccessTint: Color @Composable get() = LocalTokens.current.successTint
    val Warn: Color @Composable get() = LocalTokens.current.warn
    val WarnTint: Color @Composable get() = LocalTokens.current.warnTint
    val Danger: Color @Composable get() = LocalTokens.current.danger
    val DangerTint: Color @Composable get() = LocalTokens.current.dangerTint
    val Info: Color @Composable get() = LocalTokens.current.info
    val InfoTint: Color @Composable get() = LocalTokens.current.infoTint
}
