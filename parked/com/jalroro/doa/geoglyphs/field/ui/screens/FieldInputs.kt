package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalroro.doa.geoglyphs.field.ui.t

// ─── Pure content-slot lambdas ───────────────────────────────────────
//
// Tiny, parameterless composable lambdas (label/text/button content that
// doesn't depend on screen state).

internal val exampleDistanceText:
    (@Composable () -> Unit) = { Text("e.g. 300 m") }

internal val coordsHintText: (@Composable () -> Unit) =
    { Text(t("coordsHint"), fontSize = 13.sp) }

/**
 * contentDescription is null because the translated label in the same row already names the
 * button. The 6 dp spacer separates the icon from the text.
 */
internal val takePhotoButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(
        Icons.Default.AddAPhoto,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(t("takePhoto"))
}

internal val galleryButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(
        Icons.Default.PhotoLibrary,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(t("gallery"))
}

/**
 * Unlike the button icons, this one has no text beside it, so contentDescription carries its only
 * accessible name.
 */
internal val deleteIconContent: (@Composable () -> Unit) = {
    Icon(Icons.Default.Close, contentDescription = t("delete"), tint = Color.White)
}

internal val deleteTextButtonContent: (@Composable RowScope.() -> Unit) =
    { Text(t("delete")) }

/**
 * The "+ " prefix sits outside t(), so every language shows it whatever the translation says.
 */
internal val addRowButtonContent: (@Composable RowScope.() -> Unit) =
    { Text("+ " + t("addRow")) }
