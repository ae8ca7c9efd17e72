/*
 * Bundles one footer entry's label, icon, selection flag, optional tint and click action.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Only label, icon and onClick are required; selected defaults to false and tint to null.
 */
data class FooterItem(
		val label: String,
		val icon: ImageVector,
		val selected: Boolean = false,
		val tint: Color? = null,
		val onClick: () -> Unit
)
