/*
 * Keeps small composable pieces (icons, labels, a help box and an empty slot) as top-level lambda
 * values, so screens can pass the same instance into slot parameters instead of writing a new
 * lambda each time. The receiver type decides where each one fits: RowScope for button content,
 * LazyItemScope for a lazy list item, and none for plain slots.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t

internal val newPreformHelpItem: @Composable LazyItemScope.() -> Unit = { InfoBox(t("newPreformHelp")) }

internal val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        t("delete"),
        tint = Palette.danger,
    )
}

internal val addIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Add, null,
        modifier = Modifier.size(16.dp),
    )
}

internal val claimLabel: @Composable RowScope.() -> Unit = { Text(t("claim")) }

internal val cancelLabel: @Composable RowScope.() -> Unit = { Text(t("cancel")) }

internal val emptyItem: @Composable () -> Unit = {}

internal val entryTypeCancelLabel: @Composable RowScope.() -> Unit = { Text(t("cancel")) }

internal val entryTypeLabel: @Composable () -> Unit = { Text(t("entryType")) }
