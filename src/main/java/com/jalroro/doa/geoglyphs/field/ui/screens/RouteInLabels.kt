/*
 * Holds button labels as RowScope lambdas, so each can be passed directly as a Button's content;
 * the text shown comes from t by key.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.jalroro.doa.geoglyphs.field.ui.t

internal val useMyLocationLabel: @Composable RowScope.() -> Unit = { Text(t("useMyLocation")) }

internal val undoLabel: @Composable RowScope.() -> Unit = { Text(t("undo")) }

internal val routeClearLabel: @Composable RowScope.() -> Unit = { Text(t("clear")) }
