package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

/**
 * Semantic colour tokens.
 * Screens reach colour via `LocalTokens.current` (status palette, tints, fine inks);
 * the Material `colorScheme` is filled from the same values for the M3 components.
 */
@Immutable
class Tokens(
    val dark: Boolean,
    val bg: Color,
    val surface: Color,
    val surface2: Color,
    val line: Color,
    val ink: Color,
    val muted: Color,
    val accent: Color,
    val accentSoft: Color,
    val onAccent: Color,
    val success: Color,
    val successTint: Color,
    val warn: Color,
    val warnTint: Color,
    val danger: Color,
    val dangerTint: Color,
    val info: Color,
    val infoTint: Color,
)
