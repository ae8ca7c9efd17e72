package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.jalroro.doa.geoglyphs.field.ui.t

// ─── Pure content-slot lambdas ───────────────────────────────────────
//
// Tiny, parameterless composable lambdas (label/button content that
// doesn't depend on screen state).

internal val searchTreeText: (@Composable () -> Unit) =
    { Text(t("searchTree"), fontSize = 14.sp) }

/**
 * The RowScope receivers let these lambdas be passed straight to a Material3 button's content
 * slot.
 */
internal val startEntryButtonContent: (@Composable RowScope.() -> Unit) =
    { Text(t("startEntry")) }

internal val cancelButtonContent: (@Composable RowScope.() -> Unit) = { Text(t("cancel")) }

/**
 * t() runs each time the lambda composes, not when this top-level value is initialized.
 */
internal val newEntryTitleText: (@Composable () -> Unit) =
    { Text(t("newEntry"), style = MaterialTheme.typography.titleLarge) }
