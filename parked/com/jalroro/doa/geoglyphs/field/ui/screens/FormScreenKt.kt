package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.domain.Completeness
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.schema.FormDef
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t
import kotlinx.coroutines.CoroutineScope

// Scrolling body of the form: the header card, an access notice, then the questions.
// With reviewOpen set, one question is shown per step and the review page follows the
// last step; otherwise all questions are listed above the review page.
@Composable
private fun FormScreenContent(
    canAccess: Boolean,
    isSubmitted: Boolean,
    canEdit: Boolean,
    fields: List<FieldDef>,
    record: FormRecord,
    result: Completeness.Result,
    onNudge: (String) -> Unit,
    nudgeKey: String,
    notes: List<String>,
    scope: CoroutineScope,
    app: FieldApp,
    headerText: String,
    reviewOpen: MutableState<Boolean>,
    stepIndex: MutableIntState,
    fieldContext: FieldContext,
    flaggedIds: Set<String>,
    recordId: String,
    formDef: FormDef,
    submitLabel: String,
    saveLabel: String,
    captureOpen: MutableState<Boolean>,
    nudgeOpen: MutableState<Boolean>,
    snackbar: SnackbarHostState,
    confirmReview: MutableState<Boolean>,
    confirmSubmitOpen: MutableState<Boolean>,
    comments: MutableState<List<Comment>>,
    modifier: Modifier
) {
    // Padding comes after verticalScroll, so it lies inside the scrolled content and scrolls with
    // it.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Card(colors = CardDefaults.cardColors(containerColor = Palette.glass)) {
            FormCardContent(headerText, result, record)
        }
        // Only one notice is shown. The no-access notice applies only while the record is
        // unsubmitted, and the submitted notice takes precedence over the read-only one.
        if (!canAccess && !isSubmitted) InfoBox(t("noAccess"))
        else if (isSubmitted)   InfoBox(t("lockedSubmitted"))
        else if (!canEdit)      InfoBox(t("readOnly"))

        // A submitted record stays viewable even without access, in read-only form under the
        // locked notice.
        if (canAccess || isSubmitted) {
            if (reviewOpen.value) {
                val step = stepIndex.value
                // stepIndex runs from 0 to fields.size; any step at or past fields.size shows the
                // review page, so with an empty field list the review page comes up at once.
                if (step < fields.size) {
                    QuestionCard {
                        QuestionCardBody(
                            fields = fields, canEdit = canEdit, isSubmitted = isSubmitted,
                            fieldContext = fieldContext, flaggedIds = flaggedIds,
                            recordId = recordId, scope = scope, app = app, record = record,
                            formDef = formDef, submitLabel = submitLabel, saveLabel = saveLabel,
                            stepIndex = stepIndex, captureOpen = captureOpen,
                            nudgeOpen = nudgeOpen, snackbar = snackbar
                        )
                    }
                    // The nudge appears only on the first step, for an editable draft with nothing
                    // filled yet.
                    if (step == 0 && canEdit && record.stage == Stage.DRAFT && result.allFilled == 0) {
                        CaptureNudge { onNudge(nudgeKey) }
                    }
                } else {
                    ReviewPage(
                        record, result, fields,
                        onFieldSelected = { field -> stepIndex.value = maxOf(fields.indexOf(field), 0) },
                        notes = notes,
                        onOpenReview = { confirmReview.value = true },
                        onSubmitRequested = { text -> submitRecord(scope, app, record, snackbar, text) },
                        onConfirmOpen = { confirmSubmitOpen.value = true },
                        onSaveRequested = { text -> saveRecord(scope, app, record, text) },
                        comments = comments.value
                    )
                }
            } else {
                // This is the same condition as the stepped view minus the step check, so the
                // nudge sits above the full list.
                if (canEdit && record.stage == Stage.DRAFT && result.allFilled == 0) {
                    CaptureNudge { onNudge(nudgeKey) }
                }
                for (field in fields) {
                    QuestionCard {
                        FieldCardBody(
                            field = field, canEdit = canEdit, isSubmitted = isSubmitted,
                            fieldContext = fieldContext, flaggedIds = flaggedIds,
                            recordId = recordId, scope = scope, app = app, record = record,
                            formDef = formDef, submitLabel = submitLabel, saveLabel = saveLabel,
                            captureOpen = captureOpen, nudgeOpen = nudgeOpen, snackbar = snackbar
                        )
                    }
                }
                // Selecting a field here does nothing, because every question is already on this
                // page. Submit and save go through the list-specific variants.
                ReviewPage(
                    record, result, fields,
                    onFieldSelected = { _ ->},
                    notes = notes,
                    onOpenReview = { confirmReview.value = true },
                    onSubmitRequested = { text -> submitRecordFromList(scope, app, record, snackbar, text) },
                    onConfirmOpen = { confirmSubmitOpen.value = true },
                    onSaveRequested = { text -> saveRecordFromList(scope, app, record, text) },
                    comments = comments.value
                )
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
