package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t

/**
 * Ignores the Modifier it receives and draws nothing.
 */
val emptyModifierContent: @Composable (Modifier) -> Unit = { }

/**
 * This icon has no text beside it, so it carries its own description for screen readers.
 */
val captureIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.AutoAwesome,
        contentDescription = t("capture"),
        tint = Palette.accent,
    )
}

val giveAccessIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = t("giveAccess"),
        tint = Palette.ink,
    )
}

val deleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = t("delete"),
        tint = Palette.danger
    )
}

val deleteIconSecond: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = t("delete"),
        tint = Palette.danger
    )
}

/**
 * The icon has no description because the adjacent text labels the button. AutoMirrored arrows
 * flip in right-to-left layouts.
 */
val previousTextButton: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    Text(t("previous"))
}

val nextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("next"))
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
}

val submitTextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("submit"))
}

val cancelTextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("cancel"))
}

val cancelTextButtonSecond: @Composable (RowScope.() -> Unit) = {
    Text(t("cancel"))
}

val cancelTextButtonThird: @Composable (RowScope.() -> Unit) = {
    Text(t("cancel"))
}

/**
 * This has no RowScope receiver, so it fits slots that don't supply a Row. The label is looked up
 * each time it composes, not when the val is created.
 */
val submitText: @Composable () -> Unit = {
    Text(t("submit"))
}

val deleteTextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("delete"))
}

val deleteDraftText: @Composable () -> Unit = {
    Text(t("deleteDraft"))
}

val sendBackTextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("sendBack"))
}

val sendBackToText: @Composable () -> Unit = {
    Text(t("sendBackTo"))
}

val reasonText: @Composable () -> Unit = {
    Text(t("reason"))
}

val captureCard: @Composable (ColumnScope.() -> Unit) = {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The title text beside the icon already names the card, so the icon is left out of
        // accessibility.
        Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = Palette.warn)
        Spacer(Modifier.width(10.dp))
        // weight(1f) comes from the enclosing Row's scope, so this column takes the width left
        // after the icon and spacer and its help text wraps instead of pushing the row wider.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                t("capture"),
                color = Palette.ink,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                t("captureHelp"),
                fontSize = 13.sp,
            )
        }
    }
}

val submitButton: @Composable (RowScope.() -> Unit) = {
    Text(t("submit"))
}

val commentText: @Composable () -> Unit = {
    Text(t("comment"))
}

val commentOutlinedButton: @Composable (RowScope.() -> Unit) = {
    Text(t("comment"))
}

val sendBackOutlinedButtonSecond: @Composable (RowScope.() -> Unit) = {
    Text(t("sendBack"))
}
