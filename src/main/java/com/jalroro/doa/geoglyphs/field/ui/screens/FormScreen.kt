/*
 * Shows one record's form: it loads the record by id, keeps an editable copy of its answers and
 * lets the actor step through the visible questions one at a time or see them all on one page,
 * with a review page at the end. FormScreen owns every piece of state in remembered holders and
 * hands them to FormScreenContent, the dialogs and the top-level helpers, which write into them.
 * Every edit goes through update, which prunes the `_ai` list, stores the answers and schedules a
 * debounced save; when the location moved it also starts fillPlace, which writes back through the
 * same save. The shared saveJob holds the pending save: the loader keeps local answers while it
 * runs, and leaving the screen waits for it. The top-level composable values are fixed icons and
 * labels passed as button or card content.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.Comment
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import com.jalroro.doa.geoglyphs.field.data.Person
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Action
import com.jalroro.doa.geoglyphs.field.domain.Completeness
import com.jalroro.doa.geoglyphs.field.domain.PlaceFill
import com.jalroro.doa.geoglyphs.field.domain.SiteNames
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.num
import com.jalroro.doa.geoglyphs.field.domain.obj
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.schema.FormDef
import com.jalroro.doa.geoglyphs.field.ui.CompletenessBars
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.LocalLang
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.Screen
import com.jalroro.doa.geoglyphs.field.ui.SectionTitle
import com.jalroro.doa.geoglyphs.field.ui.StageChip
import com.jalroro.doa.geoglyphs.field.ui.StatusDot
import com.jalroro.doa.geoglyphs.field.ui.glass
import com.jalroro.doa.geoglyphs.field.ui.t
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A content slot that draws nothing for whatever Modifier it receives.
 */
val emptyModifierContent: @Composable (Modifier) -> Unit = { }

/**
 * Toolbar icon FormScreen shows only when the actor can edit; its button opens capture for the
 * record.
 */
val captureIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.AutoAwesome,
        contentDescription = t("capture"),
        tint = Palette.accent,
    )
}

/**
 * Toolbar icon FormScreen shows only when the actor's actions include GRANT_EDIT; its button opens
 * the people picker.
 */
val giveAccessIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.PersonAdd,
        contentDescription = t("giveAccess"),
        tint = Palette.ink,
    )
}

/**
 * Looks the same as deleteDraftIcon; FormScreen uses this one for an admin deleting a record that
 * is not provisional.
 */
val adminDeleteIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = t("delete"),
        tint = Palette.danger
    )
}

/**
 * FormScreen uses this one when the owner deletes their own provisional draft.
 */
val deleteDraftIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Delete,
        contentDescription = t("delete"),
        tint = Palette.danger
    )
}

/**
 * Row content for the stepper's back button: arrow first, then the label.
 */
val previousTextButton: @Composable (RowScope.() -> Unit) = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
    Text(t("previous"))
}

/**
 * Row content for the stepper's next button: label first, then the arrow, mirroring the back
 * button.
 */
val nextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("next"))
    Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null)
}

val submitTextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("submit"))
}

/**
 * Cancel label for the submit confirmation dialog.
 */
val cancelTextButton: @Composable (RowScope.() -> Unit) = {
    Text(t("cancel"))
}

/**
 * Cancel label for the delete-draft dialog; same text as cancelTextButton.
 */
val cancelDeleteDraftButton: @Composable (RowScope.() -> Unit) = {
    Text(t("cancel"))
}

/**
 * Cancel label for the send-back dialog; same text as cancelTextButton.
 */
val cancelSendBackButton: @Composable (RowScope.() -> Unit) = {
    Text(t("cancel"))
}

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

/**
 * Body of the CaptureNudge card: a warning-tinted icon beside a title and a short help line.
 */
val captureCard: @Composable (ColumnScope.() -> Unit) = {
    Row(
        modifier = Modifier.padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Default.AutoAwesome, contentDescription = null, tint = Palette.warn)
        Spacer(Modifier.width(10.dp))
        // The weight makes the text column take the width left after the icon, so long help text
        // wraps instead of widening the row.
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

val sendBackOutlinedButton: @Composable (RowScope.() -> Unit) = {
    Text(t("sendBack"))
}

/**
 * One record's form: loads the record with its root, photos, computed values
 * and comments, and shows the questions the actor may see.
 */
@Composable
fun FormScreen(formId: String, onBack: () -> Unit, onCapture: (String) -> Unit, onToSync: () -> Unit) {
    val app = LocalApp.current
    val lang = LocalLang.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    // changes is a key of the LaunchedEffect below, so each new value from the repository reloads
    // the record and everything derived from it.
    val changes by app.repo.changes.collectAsState()

    val actor = app.repo.actor
    var form by remember { mutableStateOf<FormRecord?>(null) }
    // Kept as a holder rather than a delegated var, because update, save and fillPlace receive the
    // holder itself and write into it from coroutines.
    val answers = remember { mutableStateOf(JsonObject(emptyMap())) }
    var root by remember { mutableStateOf<FormRecord?>(null) }
    var photos by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var computed by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val comments = remember { mutableStateOf<List<Comment>>(emptyList()) }
    // Steps 0 to questions.size - 1 are questions; step questions.size is the review page.
    val step = remember { mutableIntStateOf(0) }
    // Starts in stepper mode when the session asks for it, or when the role may not show all
    // questions; in that second case the toggle button is hidden, so stepper mode cannot be left.
    val oneAtATime = remember { mutableStateOf(app.session.oneQuestionAtATime || !Access.mayShowAllQuestions(actor.role)) }
    // Holds the latest debounced save; save cancels the previous one before starting a new one.
    val saveJob = remember { mutableStateOf<Job?>(null) }
    // True while PeoplePickerDialog is shown.
    val peopleFor = remember { mutableStateOf(false) }

    // askSubmit and askSendBack are holders because FormScreenContent opens them; the other two
    // flags are only set here.
    val askSubmit = remember { mutableStateOf(false) }
    var askReturn by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    val askSendBack = remember { mutableStateOf(false) }
    // Stays false until the first successful load, so the first load always copies the stored
    // answers into the local copy.
    var loaded by remember { mutableStateOf(false) }

    // Runs on first composition and again whenever formId or changes changes, cancelling the
    // previous run. If the record is missing, nothing is set and the placeholder screen stays.
    LaunchedEffect(formId, changes) {
        val r = app.repo.get(formId) ?: return@LaunchedEffect
        // Keep the local answers while a save is still running.
        if (!loaded || saveJob.value?.isActive != true) answers.value = r.answers
        // Unlike the answers, the record, root, photos, computed values and comments are always
        // replaced with the stored versions.
        form = r
        root = app.repo.root(r)
        photos = app.repo.media(formId, "PHOTO")
        computed = app.repo.computed(r)
        comments.value = app.repo.comments(formId)
        loaded = true
    }
    // wait for any in-flight autosave before leaving so the latest edit is persisted
    val leave: () -> Unit = { scope.launch { saveJob.value?.let { runCatching { it.join() } }; onBack() } }
    // Back is intercepted only while a save is running, so the back press waits for it through
    // leave; otherwise back is handled as usual.
    BackHandler(enabled = saveJob.value?.isActive == true) { leave() }

    // Until the record has loaded, a placeholder screen titled "…" is shown and the rest of this
    // composition is skipped.
    val r = form ?: return Screen("…", onBack = onBack) {}
    val def = app.repo.forms.form(r.type)
    val openable = Access.canView(r.access, actor)
    // Limited access shows only the fields editable after submission.
    val limited = !openable && Access.canOpenLimited(r.access, actor)
    // canEdit and mayRun come from the record's access data and the actor, as Access decides, and
    // gate the toolbar, inputs and review actions.
    val canEdit = Access.canEdit(r.access, actor)
    val mayRun = Access.actions(r.access, actor)
    // Recomputed on every composition from the local answers and photo count, so the bars move as
    // the user edits, before the save has run.
    val comp = Completeness.compute(def, answers.value, photos.size)
    // Keys listed under `_ai` in the answers; passed to the field inputs and pruned by update when
    // the user edits one of them.
    val ai = answers.value.list("_ai").toSet()

    // Media actions report messages by launching a snackbar in this screen's scope.
    val media = rememberMediaActions(formId) { scope.launch { showSnackbarMessage(snackbar, it) } }
    val coordsKey = PlaceFill.coordsKey(def)
    val placeFromGps = t("placeFromGps")
    val placeEstimated = t("placeEstimated")
    // Visibility depends on the current answers, so a question can appear or disappear as others
    // are answered; in limited mode only fields marked editableAfterSubmit are kept.
    val questions = def.fields.filter { Completeness.visible(it, answers.value) && (!limited || it.editableAfterSubmit) }
    // One more than the question count, for the review page. Example: 5 questions give total 6,
    // steps 0 to 5, with step 5 the review page.
    val total = questions.size + 1
    // Clamps the step when questions vanish. Example: on step 5 with 5 questions, an answer hides
    // 2 of them, total becomes 4, and since 5 ≥ 4 the step becomes 3, the review page.
    if (step.intValue >= total) step.intValue = questions.size

    // Site name clashes are only checked on an editable PREFORM, against the known site names and
    // catalog sites, with the record's own id passed along; otherwise null.
    val clash =
        if (r.type == "PREFORM" && canEdit) SiteNames.clash(answers.value, r.id, app.repo.siteNames(), app.repo.catalogSites())
        else null
    // Bundles the data and callbacks every FieldInput needs; removing a media item runs
    // removeMediaItem in this screen's scope.
    val context = FieldContext(
        app.repo.geo,
        computed,
        photos,
        ai,
        media.camera,
        media.gallery,
        { scope.launch { removeMediaItem(app, it) } },
        media.gps,
        app.repo.catalogSites(),
        app.repo.hierarchy(),
        clash,
    )

    // Joins the root's siteName and abbreviation with " · ". Example: siteName "North" with no
    // abbreviation gives "North"; neither gives a blank string, which becomes null. A PREFORM
    // never gets a subtitle.
    val subtitle =
        root?.let { listOfNotNull(it.answers.str("siteName"), it.answers.str("abbreviation")) }
            ?.joinToString(" · ")?.takeIf { it.isNotBlank() }?.takeIf { r.type != "PREFORM" }

    // Built anew each composition, so it captures the current record, definition, `_ai` keys and
    // place messages.
    val onChange = FormUpdateCallback(ai, coordsKey, answers, scope, saveJob, app, r, def, snackbar, placeEstimated, placeFromGps)

    // The toolbar back action is leave, so it also waits for a running save before going back.
    Screen(
        r.title,
        "${def.title} · ${r.code}",
        leave,
        onToSync,
        snackbar,
        actions = {
            if (canEdit) IconButton(onClick = { onCapture(r.id) }, content = captureIcon)
            if (Action.GRANT_EDIT in mayRun) IconButton(onClick = { peopleFor.value = true }, content = giveAccessIcon)
            if (Access.mayShowAllQuestions(actor.role)) IconButton(onClick = {
                oneAtATime.value = !oneAtATime.value
                app.session.oneQuestionAtATime = oneAtATime.value
            }) {
                // The icon and its description name the mode a tap switches to, not the current
                // one.
                Icon(
                    if (oneAtATime.value) Icons.Default.ViewAgenda else Icons.Default.ViewDay,
                    t(if (oneAtATime.value) "showAll" else "oneAtATime"),
                    tint = Palette.ink,
                )
            }
            if (r.ownerId == actor.id && r.stage == Stage.DRAFT && r.provisional) IconButton(onClick = { askReturn = true }, content = deleteDraftIcon)
            else if (app.session.user.value?.admin == true && !r.provisional) IconButton(onClick = { askDelete = true }, content = adminDeleteIcon)
        },
        bottomBar = {
            // One-at-a-time navigator: back · "Question N of M" · next; the step past the last
            // question is the review page.
            if (oneAtATime.value) Row(
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()
                    .glass(30.dp).padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Disabled on step 0, so the step never goes below zero.
                TextButton(onClick = { if (step.intValue > 0) step.intValue -= 1 }, enabled = step.intValue > 0, content = previousTextButton)
                // Shows the 1-based question number, e.g. step 2 of 7 questions reads as question
                // 3 of 7; on the review step it shows the review title.
                Text(
                    if (step.intValue < questions.size) "${t("question")} ${step.intValue + 1} ${t("of")} ${questions.size}" else t("reviewSubmit"),
                    Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                // Disabled on the last step, total - 1, which is the review page, so the step
                // never passes it.
                Button(
                    onClick = { if (step.intValue < total - 1) step.intValue += 1 },
                    enabled = step.intValue < total - 1, colors = ButtonDefaults.buttonColors(containerColor = Palette.ink),
                    content = nextButton,
                )
            }
        },
    ) { mod ->
        FormScreenContent(
            canAccess = openable || limited, isSubmitted = r.stage != Stage.DRAFT, canEdit = canEdit,
            fields = questions, record = r, result = comp, onNudge = onCapture, nudgeKey = r.id,
            scope = scope, app = app, headerText = subtitle, reviewOpen = oneAtATime, stepIndex = step,
            fieldContext = context, draft = answers, onChange = onChange, actions = mayRun, snackbar = snackbar,
            sendBackOpen = askSendBack, confirmSubmitOpen = askSubmit, comments = comments, modifier = mod,
        )
    }

    // The picker's close callback and the chosen person both lead to closing it; a pick also
    // grants edit access.
    if (peopleFor.value) PeoplePickerDialog({ peopleFor.value = false }) { onPersonPicked(scope, peopleFor, app, r, snackbar, it) }

    // The confirmation text differs for a PREFORM record.
    if (askSubmit.value) {
        AlertDialog(
            onDismissRequest = { askSubmit.value = false },
            confirmButton = { TextButton(onClick = { onConfirmClick(scope, askSubmit, app, r, answers, saveJob, onBack, snackbar) }, content = submitTextButton) },
            dismissButton = { TextButton(onClick = { askSubmit.value = false }, content = cancelTextButton) },
            title = submitText,
            text = { Text(t(if (r.type == "PREFORM") "submitPreformConfirm" else "submitConfirm")) },
        )
    }
    // On completion the dialog closes and the screen leaves through onBack directly, without
    // waiting for a save.
    if (askDelete) {
        AdminDeleteDialog(r, { askDelete = false }) {
            askDelete = false
            onBack()
        }
    }

    // Confirming closes the dialog first, then deletes the draft in a coroutine that also handles
    // going back.
    if (askReturn) {
        AlertDialog(
            onDismissRequest = { askReturn = false },
            confirmButton = {
                TextButton(onClick = { askReturn = false; scope.launch { deleteDraftAndBack(app, r, onBack) } }, content = deleteTextButton)
            },
            dismissButton = { TextButton(onClick = { askReturn = false }, content = cancelDeleteDraftButton) },
            title = deleteDraftText,
        )
    }
    // The targets depend on the record's stage and the actor.
    if (askSendBack.value) {
        val targets = Access.sendBackTargets(r.stage, actor)
        // Remembered inside the if, so the chosen target and note are dropped when the dialog
        // closes; reopening starts again with the first target and an empty note.
        val target = remember { mutableStateOf(targets.firstOrNull()) }
        val sendBackNote = remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askSendBack.value = false },
            confirmButton = {
                TextButton(
                    onClick = { onAdvanceStage(scope, target, askSendBack, app, r, sendBackNote, onBack, snackbar) },
                    enabled = readNote(sendBackNote).isNotBlank() && target.value != null, content = sendBackTextButton,
                )
            },
            dismissButton = { TextButton(onClick = { askSendBack.value = false }, content = cancelSendBackButton) },
            title = sendBackToText,
            text = {
                Column {
                    // Tapping anywhere on a row, or its radio button, selects that stage.
                    targets.forEach { stage ->
                        Row(
                            Modifier.fillMaxWidth().clickable { onStageRowClick(stage, target) },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(target.value == stage, { onStageRadioClick(stage, target) })
                            // A DRAFT target is labelled as the collector with the owner's name;
                            // any other target uses its holder's name as the label key, which
                            // relies on every non-DRAFT target having a holder.
                            Text(
                                if (stage == Stage.DRAFT) t("COLLECTOR") + " (" + (r.ownerName ?: "") + ")"
                                else t(stage.holder!!.name)
                            )
                        }
                    }
                    OutlinedTextField(
                        sendBackNote.value,
                        { sendBackNote.value = it },
                        Modifier.fillMaxWidth(),
                        label = reasonText,
                        minLines = 2,
                    )
                }
            },
        )
    }
}

/**
 * One field edit: user edits drop the edited keys from the `_ai` list, the answers are autosaved,
 * and a changed location re-fills the place fields.
 */
internal fun update(
    aiKeys: Set<String>, coordsKey: String?, answers: MutableState<JsonObject>, scope: CoroutineScope,
    saveJob: MutableState<Job?>, app: FieldApp, record: FormRecord, def: FormDef, snack: SnackbarHostState,
    msgPlaceEstimated: String, msgPlace: String, newAnswers: JsonObject,
) {
    // Only keys present in the new answers are compared, so a key that was removed is not counted
    // as edited; `_ai` itself is never treated as an edit.
    val edited = newAnswers.keys.filter { it != "_ai" && newAnswers[it] != answers.value[it] }.toSet()
    // Example: `_ai` holds {a, b} and the user changes b, so edited is {b} and aiPruned is {a}.
    val aiPruned = aiKeys - edited
    // _ai is rewritten only when an entry was dropped; otherwise the edit is stored unchanged.
    val result = if (aiPruned != aiKeys) JsonObject(newAnswers + ("_ai" to JsonArray(aiPruned.map { JsonPrimitive(it) })))
    else newAnswers
    // Must be worked out before answers.value is replaced below; afterwards both sides would read
    // the same new value.
    val moved = coordsKey != null && newAnswers.obj(coordsKey) != answers.value.obj(coordsKey)
    // The new answers are in place before save is called, since the delayed save reads
    // answers.value when it fires.
    answers.value = result; save(scope, saveJob, app, record, answers)
    // Reads from answers.value, which by now holds the pruned result.
    val location = if (moved) answers.value.obj(coordsKey!!) else null
    val lat = location?.num("lat")
    val lng = location?.num("lng")
    // The place lookup starts only when the new location has both a lat and a lng number.
    if (lat != null && lng != null) fillPlace(scope, saveJob, app, record, def, answers, snack, msgPlaceEstimated, msgPlace, lat, lng)
}

// debounced autosave on every answer change
private fun save(scope: CoroutineScope, saveJob: MutableState<Job?>, app: FieldApp, record: FormRecord, answers: MutableState<JsonObject>) {
    // Cancelling the previous job restarts the 700 ms wait on each edit. Example: edits at 0, 300
    // and 600 ms cause one write at about 1300 ms.
    saveJob.value?.cancel()
    saveJob.value = scope.launch {
        delay(700)
        // Reads answers.value when the delay ends, so the write holds the latest edit, not the one
        // that scheduled it.
        app.repo.saveAnswers(record, answers.value)
        // After the write, sync is kicked so the change can be sent.
        SyncEngine.kick(app)
    }
}

// look the place up within 10 s, else fall back to the nearest place in the geo data
private fun fillPlace(
    scope: CoroutineScope, saveJob: MutableState<Job?>, app: FieldApp, record: FormRecord, def: FormDef,
    answers: MutableState<JsonObject>, snack: SnackbarHostState, msgPlaceEstimated: String, msgPlace: String,
    lat: Double, lng: Double,
): Job = scope.launch {
    // runCatching also swallows the timeout, so a slow or failed lookup falls through to the
    // nearest place in the geo data; with neither, the coroutine ends without changes.
    val place = runCatching { withTimeout(10_000) { reverseGeoPlace(app, lat, lng) } }.getOrNull()
        ?: PlaceFill.nearest(app.repo.geo, lat, lng)
        ?: return@launch
    // Applied to answers.value as it stands after the lookup, so edits made while waiting are
    // kept.
    val (filled, added) = PlaceFill.apply(def, answers.value, place)
    // When no field was added, nothing is saved and no snackbar is shown.
    if (added.isEmpty()) return@launch
    // Written directly rather than through update, so `_ai` is not pruned here and no further
    // place lookup is started.
    answers.value = filled; save(scope, saveJob, app, record, answers)
    // The message says whether the place was estimated.
    snack.showSnackbar(if (place.estimated) msgPlaceEstimated else msgPlace)
}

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
    scope: CoroutineScope,
    app: FieldApp,
    headerText: String?,
    reviewOpen: MutableState<Boolean>,
    stepIndex: MutableIntState,
    fieldContext: FieldContext,
    draft: MutableState<JsonObject>,
    onChange: (JsonObject) -> Unit,
    actions: List<Action>,
    snackbar: SnackbarHostState,
    sendBackOpen: MutableState<Boolean>,
    confirmSubmitOpen: MutableState<Boolean>,
    comments: MutableState<List<Comment>>,
    modifier: Modifier
) {
    // Every question, the review page and the header share one scrolling column.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The header card comes first in both modes.
        Card(colors = CardDefaults.cardColors(containerColor = Palette.glass)) {
            RecordCardContent(headerText, result, record)
        }
        // The notices are exclusive and checked in order: no access (only for drafts), then
        // submitted, then read-only.
        if (!canAccess && !isSubmitted) InfoBox(t("noAccess"))
        else if (isSubmitted)   InfoBox(t("lockedSubmitted"))
        else if (!canEdit)      InfoBox(t("readOnly"))

        // The question area also shows for submitted records when canAccess is false.
        if (canAccess || isSubmitted) {
            if (reviewOpen.value) {
                val step = stepIndex.value
                // Steps below the question count show that question; the step equal to it shows
                // the review page.
                if (step < fields.size) {
                    QuestionCard {
                        CurrentFieldInput(fields, canEdit, isSubmitted, fieldContext, stepIndex, draft, onChange)
                    }
                    // The capture nudge shows only on the first step of an editable draft with
                    // nothing filled in yet.
                    if (step == 0 && canEdit && record.stage == Stage.DRAFT && result.allFilled == 0) {
                        CaptureNudge { onNudge(nudgeKey) }
                    }
                } else {
                    // indexOf gives -1 for a field that is not in the current list, which maxOf
                    // turns into 0, the first question.
                    ReviewPage(
                        record, result, fields,
                        jump = { field -> stepIndex.value = maxOf(fields.indexOf(field), 0) },
                        actions = actions,
                        onSubmit = { confirmSubmitOpen.value = true },
                        onForward = { text -> scope.launch { forwardAndReport(app, record, text, snackbar) } },
                        onSendBack = { sendBackOpen.value = true },
                        onComment = { text -> scope.launch { commentOnRecord(app, record, text) } },
                        comments = comments.value
                    )
                }
            } else {
                // In list mode the nudge sits above all questions under the same conditions as in
                // stepper mode.
                if (canEdit && record.stage == Stage.DRAFT && result.allFilled == 0) {
                    CaptureNudge { onNudge(nudgeKey) }
                }
                for (field in fields) {
                    QuestionCard {
                        FieldListItem(field, canEdit, isSubmitted, fieldContext, draft, onChange)
                    }
                }
                // Selecting a field here does nothing, because every question is already on this
                // page.
                ReviewPage(
                    record, result, fields,
                    jump = { _ ->},
                    actions = actions,
                    onSubmit = { confirmSubmitOpen.value = true },
                    onForward = { text -> scope.launch { forwardAndReport(app, record, text, snackbar) } },
                    onSendBack = { sendBackOpen.value = true },
                    onComment = { text -> scope.launch { commentOnRecord(app, record, text) } },
                    comments = comments.value
                )
            }
        }
        // Extra space at the bottom so the last card is not flush with the screen edge.
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Header card content: status dot, code, provisional marker and stage chip, then the site line,
 * completeness bars and any conflict or sent-back note.
 */
@Composable
private fun ColumnScope.RecordCardContent(site: String?, result: Completeness.Result, record: FormRecord) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StatusDot(result.status.name, size = 14)
            Spacer(Modifier.width(8.dp))
            Column(Modifier.weight(1f)) {
                Text(record.code, color = Palette.accent, fontWeight = FontWeight.Bold)
                if (record.provisional) {
                    Text(t("provisional"), fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            StageChip(record.stage)
        }
        if (site != null) Text("${t("site")}: $site", fontSize = 13.sp)

        // Each bar's detail is filled/total. Example: 3 of 5 mandatory and 7 of 12 fields give
        // "3/5" and "7/12".
        CompletenessBars(
            mandatoryPct = result.mandatoryPct,
            allPct = result.allPct,
            detail = "${result.mandatoryFilled}/${result.mandatoryTotal}" to
                "${result.allFilled}/${result.allTotal}",
        )

        // A conflict message is shown in danger colours only when the record carries one.
        record.conflict?.let { InfoBox(it, Palette.dangerTint, Palette.danger) }
        record.lastNote?.let {
            InfoBox("${t("sentBackNote")}: $it", Palette.warnTint, Palette.ink)
        }
    }
}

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
    // Only called when the step is below the question count, so the index is in range.
    val field = fields[fieldIndex.intValue]
    // After submission a field stays editable only where the schema allows it.
    FieldInput(
        field,
        draft.value,
        editable || (submitted && field.editableAfterSubmit),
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
    // Same editability rule as CurrentFieldInput, for list mode.
    FieldInput(field, draft.value, editable || (submitted && field.editableAfterSubmit), context, onChange)
}

private fun onPersonPicked(
    scope: CoroutineScope,
    pickerOpen: MutableState<Boolean>,
    app: FieldApp,
    record: FormRecord,
    snackbar: SnackbarHostState,
    person: Person,
) {
    // The picker closes before the grant starts, so it never waits on the network.
    pickerOpen.value = false
    scope.launch {
        grantEditAccess(app, record, person, snackbar)
    }
}

private fun onConfirmClick(
    scope: CoroutineScope,
    confirmOpen: MutableState<Boolean>,
    app: FieldApp,
    record: FormRecord,
    draft: MutableState<JsonObject>,
    saveJob: MutableState<Job?>,
    onDone: () -> Unit,
    snackbar: SnackbarHostState,
) {
    // Closes the dialog first; any failure is reported through the snackbar instead.
    confirmOpen.value = false
    scope.launch {
        // The save job and the local answers go along, since the submit works from the edited
        // copy.
        saveAndSubmit(app, record, saveJob, draft, onDone, snackbar)
    }
}

private fun readStage(state: MutableState<Stage?>): Stage? = state.value

/**
 * Also used by FormScreen to enable the send-back confirm button.
 */
internal fun readNote(state: MutableState<String>): String = state.value

/**
 * Row taps and radio taps go through the same setter, so both select the same way.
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
    reason: MutableState<String>,
    onDone: () -> Unit,
    snackbar: SnackbarHostState,
) {
    // Nothing to do until a stage has been chosen.
    val stage = readStage(selectedStage) ?: return
    // Reached only once a stage is chosen, so with no stage the dialog stays open.
    submitOpen.value = false
    // The send-back runs in the screen's scope after the dialog has closed; onDone is passed for
    // leaving afterwards.
    scope.launch {
        sendBackAndReport(app, record, stage, reason, onDone, snackbar)
    }
}

@Composable
private fun QuestionCard(content: @Composable () -> Unit) {
    // Shared card frame for one question, used in both modes.
    Card(colors = CardDefaults.cardColors(containerColor = Palette.glass), elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)) { Column(Modifier.fillMaxWidth().padding(16.dp)) { content() } }
}

@Composable
private fun CaptureNudge(onClick: () -> Unit) {
    // The whole card is clickable and runs the capture callback.
    Card(onClick = onClick, colors = CardDefaults.cardColors(containerColor = Palette.warnTint), content = captureCard)
}

// Review section: the mandatory-field check, the comments list, the comment field
// and the submit and forward actions.
@Composable
private fun ReviewPage(
    record: FormRecord,
    result: Completeness.Result,
    fields: List<FieldDef>,
    jump: (FieldDef) -> Unit,
    actions: List<Action>,
    onSubmit: () -> Unit,
    onForward: (String) -> Unit,
    onSendBack: () -> Unit,
    onComment: (String) -> Unit,
    comments: List<Comment>,
) {
    // The comment draft is local to this ReviewPage; in stepper mode it is lost when the user
    // steps back to a question.
    var text by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle(t("reviewSubmit"))
        // Either a success notice or a list of the mandatory fields still missing.
        if (result.missingMandatory.isEmpty()) {
            InfoBox(t("allMandatoryDone"), Palette.successTint, Palette.success)
        } else {
            Text(t("missing"), color = Palette.danger, fontWeight = FontWeight.SemiBold)
            // Each missing field row calls jump; in list mode jump does nothing.
            result.missingMandatory.forEach { def ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Palette.dangerTint)
                        .clickable { jump(def) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.ErrorOutline, null, tint = Palette.danger,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(def.label, modifier = Modifier.weight(1f))
                    // The "open" hint appears only for fields in the current question list.
                    if (def in fields) Text(t("open"), color = Palette.accent, fontSize = 12.sp)
                }
            }
        }

        // The submit button is shown only with the SUBMIT action and enabled only while the
        // completeness result allows submitting.
        if (Action.SUBMIT in actions) {
            Button(
                onClick = onSubmit, enabled = result.canSubmit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.success),
            ) {
                Icon(Icons.Default.CloudUpload, null)
                Spacer(Modifier.width(8.dp))
                Text(t("submit"))
            }
        }

        // The comments section shows for actors who may forward or approve, or for anyone once
        // comments exist.
        if (Action.FORWARD in actions || Action.APPROVE in actions || comments.isNotEmpty()) {
            HorizontalDivider()
            SectionTitle(t("comments"))
            comments.forEach { c ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Palette.surface2)
                        .padding(10.dp),
                ) {
                    // Author, translated role and a short date and time in the device's default
                    // locale; at is read as epoch milliseconds.
                    Text(
                        "${c.author} · ${t(c.role)} · " + DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT
                        ).format(Date(c.at)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                    )
                    Text(c.text)
                }
            }
        }
        // The comment box and its three buttons are only for actors who may forward or approve.
        if (Action.FORWARD in actions || Action.APPROVE in actions) {
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(t("comment")) },
                minLines = 2,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Commenting clears the box; forwarding leaves the text in place and does nothing
                // while it is blank.
                OutlinedButton(
                    onClick = { if (text.isNotBlank()) onComment(text); text = "" },
                    enabled = text.isNotBlank(),
                ) {
                    Text(t("comment"))
                }
                OutlinedButton(onClick = onSendBack) {
                    Text(t("sendBack"), color = Palette.warn)
                }
                Button(
                    onClick = { if (text.isNotBlank()) onForward(text) },
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.success),
                ) {
                    // The same button approves when APPROVE is among the actions, otherwise it
                    // forwards.
                    Text(t(if (Action.APPROVE in actions) "approve" else "forward"))
                }
            }
        }
    }
}

// The state setter the send-back rows use.
private fun setStage(state: MutableState<Stage?>, stage: Stage?) {
    // Accepts null, which clears the selection.
    state.value = stage
}
