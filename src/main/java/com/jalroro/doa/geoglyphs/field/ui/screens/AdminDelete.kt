/*
 * Shows a confirmation dialog for an admin deleting a form record together with the forms below
 * it. When it opens, it fetches a delete preview from the API for the form's id. That preview
 * drives the summary text, the list of affected forms and the count on the delete button. Deletion
 * runs only once the preview has loaded and the acknowledgement box is ticked, through the
 * repository in a coroutine. Success hands the returned Int to the caller; failure shows a message
 * and re-enables the buttons.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.DeletePreview
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t
import com.jalroro.doa.geoglyphs.field.ui.tr
import kotlinx.coroutines.launch

/**
 * Admin delete with a strong confirmation. Loads a preview of everything that will be removed (this
 * form + anything below it). The operator must tick a box acknowledging the removal is permanent.
 * Failures surface here, never get swallowed.
 */
@Composable
fun AdminDeleteDialog(f: FormRecord, onDismiss: () -> Unit, onDeleted: (Int) -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    // Keyed by the form id, so opening the dialog for another form starts with no preview, no
    // error and the box unticked.
    var preview by remember(f.id) { mutableStateOf<DeletePreview?>(null) }
    var error by remember(f.id) { mutableStateOf<String?>(null) }
    var ack by remember(f.id) { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }

    LaunchedEffect(f.id) {
        runCatching { app.api.deletePreview(f.id) }
            .onSuccess { preview = it }
            .onFailure {
                // This runs in the effect's coroutine, outside composition, hence the English-only
                // t0 lookup; a provisional form gets that fixed message instead of the API's own
                // error text.
                error = if (f.provisional) t0("deleteNotOnServer") else Api.message(it)
            }
    }

    // The preview's form list counts the selected form itself, so one is subtracted: three forms
    // give below = 2, and a missing preview gives 1 - 1 = 0.
    val below = (preview?.forms?.size ?: 1) - 1

    AlertDialog(
        onDismissRequest = { if (!deleting) onDismiss() },
        title = { Text("${t("delete")} ${f.code}?") },
        text = {
            Column(Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // The spinner shows only while the preview request has neither succeeded nor
                // failed.
                if (preview == null && error == null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(); Text("  ${t("checkingBelow")}")
                    }
                }
                preview?.let { p ->
                    val files = listOfNotNull(
                        p.photos.takeIf { it > 0 }?.let { "$it ${t("photosWord")}" },
                        p.audio.takeIf { it > 0 }?.let { "$it ${t("recordingsWord")}" }
                    ).joinToString(", ")
                    // With below = 2 this appends " + 2 " followed by the translated word for
                    // forms below; with 0 it adds nothing.
                    val belowText = if (below > 0) " + $below ${t("formsBelow")}" else ""
                    Text(
                        "${f.title}$belowText${if (files.isNotEmpty()) " ($files)" else ""}. ${t("deleteWarning")}",
                        color = Palette.danger, fontWeight = FontWeight.SemiBold
                    )
                    if (below > 0) {
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Lists every form in the preview, including the selected one, not
                            // only those below it.
                            p.forms.forEach { Text("${it.code} · ${it.title}", color = Palette.muted, fontSize = 13.sp) }
                        }
                    }
                    // The whole row toggles the acknowledgement, so tapping the label works as
                    // well as tapping the box.
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.clickable { ack = !ack }) {
                        Checkbox(checked = ack, onCheckedChange = { ack = it })
                        Text(t("understandUndone"))
                    }
                }
                error?.let { Text(it, color = Palette.danger) }
            }
        },
        confirmButton = {
            TextButton(enabled = preview != null && ack && !deleting, onClick = {
                deleting = true
                scope.launch {
                    // On success the caller receives the repository's Int result; on failure the
                    // message is shown and deleting is cleared, so Delete and Cancel become usable
                    // again.
                    runCatching { app.repo.adminDelete(f, app.api) }
                        .onSuccess { onDeleted(it) }
                        .onFailure { error = Api.message(it); deleting = false }
                }
            }) { Text(if (deleting) "…" else "${t("delete")} ${preview?.forms?.size ?: ""}", color = Palette.danger) }
        },
        dismissButton = { TextButton(enabled = !deleting, onClick = onDismiss, content = deleteCancelLabel) }
    )
}

// English text, usable outside composition.
private fun t0(key: String): String = tr("en", key)

/**
 * Typed as a RowScope composable lambda so it can be passed directly as a TextButton's content.
 */
val deleteCancelLabel: @Composable RowScope.() -> Unit =
    { Text(t("cancel")) }
