/*
 * Shared composable lambdas stored once in an object, so callers can reuse the same instances: an
 * empty RowScope slot and a back-arrow icon.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object ComposableSingletonsComponents {
    // empty RowScope content
    var emptyRowContent: @Composable (RowScope.() -> Unit) = { }

    /**
     * The auto-mirrored arrow flips in right-to-left layouts. Its description text comes from
     * t("back") and its tint from Palette.ink.
     */
    var backIcon: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = t("back"),
            tint = Palette.ink,
        )
    }
}
