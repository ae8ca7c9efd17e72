package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalroro.doa.geoglyphs.field.ui.t

/**
 * Top-level, so every use passes one shared lambda instance.
 */
val deleteCancelLabel: @Composable RowScope.() -> Unit =
    { Text(t("cancel")) }
