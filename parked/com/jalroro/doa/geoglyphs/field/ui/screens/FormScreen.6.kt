package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.Person
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Input for the field the stepper currently points at.
@Composable
private fun CurrentFieldInput(
    fields: List<FieldDef>,
    editable: Boolean,
    submitted: Boolean,
    context: FieldContext,
    fieldIndex: MutableIntState,
    draft: MutableState<JsonObject>,
    onChange: (JsonObject) -> Unit,
) {
    // Throws if the stepper index is outside fields, so it must stay in 0 until fields.size and an
    // empty list cannot be shown here.
    val field = fields[readIndex(fieldIndex)]
    // After submission a field stays editable only where the schema allows it.
    FieldInput(
        field,
        readJson(draft),
        editable || (submitted && fields[readIndex(fieldIndex)].editableAfterSubmit),
        context,
        onChange,
    )
}

@Composable
private fun FieldListItem(
    field: FieldDef,
    editable: Boolean,
    submitted: Boolean,
    context: FieldContext,
    draft: MutableState<JsonObject>,
    onChange: (JsonObject) -> Unit,
) {
    // Same rule as the stepper: editable while drafting, or after submission only where the field
    // allows it.
    FieldInput(field, readJson(draft), editable || (submitted && field.editableAfterSubmit), context, onChange)
}

/**
 * Runs in the given scope, so the callback returns at once.
 */
private fun onPhotoCaptured(
    scope: CoroutineScope,
    app: FieldApp,
    record: FormRecord,
    snackbar: SnackbarHostState,
    path: String,
) {
    scope.launch {
        attachPhoto(app, record, path, snackbar)
    }
}

private fun onNoteSaved(
    scope: CoroutineScope,
    app: FieldApp,
    record: FormRecord,
    text: String,
) {
    scope.launch {
        saveNote(app, record, text)
    }
}

private fun onPersonPicked(
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    app: FieldApp,
    record: FormRecord,
    snackbar: SnackbarHostState,
    person: Person,
) {
    // Closes the picker before the assignment starts, so the dialog goes away without waiting for
    // the launched work.
    setPickerOpen(pickerOpen, false)
    scope.launch {
        assignPerson(app, record, person, snackbar)
    }
}

private fun onConfirmClick(
    scope: CoroutineScope,
    confirmOpen: MutableState<Boolean>,
    app: FieldApp,
    record: FormRecord,
    draft: MutableState<JsonObject>,
    error: MutableState<String?>,
    onDone: () -> Unit,
    snackbar: SnackbarHostState,
) {
    // Closes the dialog first; any failure is reported through error and the snackbar instead.
    setConfirmOpen(confirmOpen, false)
    scope.launch {
        confirmSubmission(app, record, draft, error, onDone, snackbar)
    }
}

/**
 * Every choice is handled the same way: the dialog closes and onDone runs whatever was picked.
 */
private fun onDismissChoice(
    onDone: () -> Unit,
    dismissOpen: MutableState<Boolean>,
    @Suppress("UNUSED_PARAMETER") choice: Int,
) {
    setDismissOpen(dismissOpen, false)
    onDone()
}

private fun onRetryClick(
    scope: CoroutineScope,
    retryOpen: MutableState<Boolean>,
    app: FieldApp,
    record: FormRecord,
    onDone: () -> Unit,
) {
    // Closes the dialog before the retry runs in the background.
    setRetryOpen(retryOpen, false)
    scope.launch {
        retrySubmission(app, record, onDone)
    }
}

private fun readStage(state: MutableState<Stage?>): Stage? = state.value

internal fun readNote(state: MutableState<String>): String = state.value

/**
 * Clicking the row or its radio button selects the same stage.
 */
private fun onStageRowClick(stage: Stage, selectedStage: MutableState<Stage?>) {
    setStage(selectedStage, stage)
}

private fun onStageRadioClick(stage: Stage, selectedStage: MutableState<Stage?>) {
    setStage(selectedStage, stage)
}

private fun onAdvanceStage(
    scope: CoroutineScope,
    selectedStage: MutableState<Stage?>,
    submitOpen: MutableState<Boolean>,
    app: FieldApp,
    record: FormRecord,
    draft: MutableState<JsonObject>,
    onDone: () -> Unit,
    snackbar: SnackbarHostState,
) {
    // Nothing to do until a stage has been chosen.
    val stage = readStage(selectedStage) ?: return
    // Reached only once a stage is chosen, so with no stage the submit dialog stays open.
    setSubmitOpen(submitOpen, false)
    scope.launch {
        advanceStage(app, record, stage, draft, onDone, snackbar)
    }
}

@Composable
private fun QuestionCard(content: @Composable () -> Unit) {
    Card(colors = CardDefaults.cardColors(containerColor = Palette.glass), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) { Column(Modifier.fillMaxWidth().padding(16.dp)) { content() } }
}

@Composable
private fun CaptureNudge(onClick: () -> Unit) {
    // The whole card is the tap target.
    Card(onClick = onClick, colors = CardDefaults.cardColors(containerColor = Palette.warnTint)) { Text("Add a record photo before you finish.", Modifier.fillMaxWidth().padding(16.dp), style = MaterialTheme.typography.bodyMedium) }
}
