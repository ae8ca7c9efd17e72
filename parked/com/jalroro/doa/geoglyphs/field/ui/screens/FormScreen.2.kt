package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.Comment
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Completeness
import com.jalroro.doa.geoglyphs.field.domain.PlaceFill
import com.jalroro.doa.geoglyphs.field.domain.SiteNames
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.ui.LocalLang
import com.jalroro.doa.geoglyphs.field.ui.Screen
import com.jalroro.doa.geoglyphs.field.ui.t
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

/**
 * One record's form: loads the record with its root, photos, computed values
 * and comments, and shows the questions the actor may see.
 */
@Composable
fun FormScreen(id: String, onBack: () -> Unit, openCapture: (String) -> Unit, openSync: () -> Unit) {
    val app = LocalApp.current
    val lang = LocalLang.current
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val changes by app.repo.changes.collectAsState()

    val actor = app.repo.actor
    var form by remember { mutableStateOf<FormRecord?>(null) }
    var answers by remember { mutableStateOf(JsonObject(emptyMap())) }
    var root by remember { mutableStateOf<FormRecord?>(null) }
    var photos by remember { mutableStateOf<List<MediaItem>>(emptyList()) }
    var computed by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var comments by remember { mutableStateOf<List<Comment>>(emptyList()) }
    var step by remember { mutableIntStateOf(0) }
    // Roles that may not show all questions always get one question at a time. The value is read
    // only when this screen first composes, so later session or role changes do not reset it.
    var oneAtATime by remember { mutableStateOf(app.session.oneQuestionAtATime || !Access.mayShowAllQuestions(actor.role)) }
    var saveJob by remember { mutableStateOf<Job?>(null) }
    var peopleFor by remember { mutableStateOf(false) }

    var askSubmit by remember { mutableStateOf(false) }
    var askReturn by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    var askSendBack by remember { mutableStateOf(false) }
    var loaded by remember { mutableStateOf(false) }

    // Reloads whenever the repository reports changes, not only when the id changes. If the record
    // is missing, the effect stops before setting form, so the placeholder screen stays.
    LaunchedEffect(id, changes) {
        val r = app.repo.get(id) ?: return@LaunchedEffect
        // Keep the local answers while a save is still running.
        if (!loaded || saveJob?.isActive != true) answers = r.answers
        form = r
        root = app.repo.root(r)
        photos = app.repo.media(id, "PHOTO")
        computed = app.repo.computed(r)
        comments = app.repo.comments(id)
        // Set last, so the first load always takes the stored answers, even if a save is already
        // running.
        loaded = true
    }

    // Until the first load finishes, only a placeholder screen is shown.
    val r = form ?: return Screen("…", onBack = onBack) {}
    val def = app.repo.forms.form(r.type)
    val openable = Access.canView(r.access, actor)
    // Limited access shows only the fields editable after submission.
    val limited = !openable && Access.canOpenLimited(r.access, actor)
    val canEdit = Access.canEdit(r.access, actor)
    val mayRun = Access.actions(r.access, actor)
    // The photo count is part of completeness, so adding or removing photos changes it.
    val comp = Completeness.compute(def, answers, photos.size)
    val ai = answers.list("_ai").toSet()

    val media = rememberMediaActions(id) { scope.launch { snackbar.showSnackbar(it) } }
    val coordsKey = PlaceFill.coordsKey(def)
    val placeFromGps = t("placeFromGps")
    val placeEstimated = t("placeEstimated")
    val questions = def.fields.filter { Completeness.visible(it, answers) && (!limited || it.editableAfterSubmit) }
    val total = questions.size + 1
    // The extra step past the last question is the closing page. With 5 visible questions, total
    // is 6 and step runs 0 to 5. If new answers hide two questions, a step of 5 is pulled back to
    // 3, that same closing page.
    if (step >= total) step = questions.size

    // Name clashes are only checked for PREFORM records the actor can edit. Otherwise clash is
    // null.
    val clash =
        if (r.type == "PREFORM" && canEdit) SiteNames.clash(answers, r.id, app.repo.siteNames(), app.repo.catalogSites())
        else null
    val context = FieldContext(
        app.repo.geo,
        computed,
        photos,
        ai,
        media.camera,
        media.gallery,
        { },
        media.gps,
        app.repo.catalogSites(),
        app.repo.hierarchy(),
        clash,
    )

    // For example, "North Ridge · NR". A missing part is dropped. The result is null when both
    // parts are missing or blank, and for PREFORM records.
    val subtitle =
        root?.let { listOfNotNull(it.answers.str("siteName"), it.answers.str("abbreviation")) }
            ?.joinToString(" · ")?.takeIf { it.isNotBlank() }?.takeIf { r.type != "PREFORM" }

    Screen(
        r.title,
        "${def.title} · ${r.code}",
        onBack,
        openSync,
        snackbar,
        actions = { },
        bottomBar = { },
    ) { }

    if (peopleFor) PeoplePickerDialog({ peopleFor = false }) { peopleFor = false }

    if (askSubmit) {
        AlertDialog(
            onDismissRequest = { askSubmit = false },
            confirmButton = { TextButton(onClick = { askSubmit = false }) { } },
            dismissButton = { TextButton(onClick = { askSubmit = false }) { } },
            title = { },
            text = { Text(t(if (r.type == "PREFORM") "submitPreformConfirm" else "submitConfirm")) },
        )
    }
    if (askDelete) {
        AdminDeleteDialog(r, { askDelete = false }) {
            askDelete = false
            // After deletion the record no longer exists, so the screen closes.
            onBack()
        }
    }

    if (askReturn) {
        AlertDialog(
            onDismissRequest = { askReturn = false },
            confirmButton = {
                TextButton(onClick = { askReturn = false }) { }
            },
            dismissButton = { TextButton(onClick = { askReturn = false }) { } },
            title = { },
        )
    }
    if (askSendBack) {
        val targets = Access.sendBackTargets(r.stage, actor)
        // These states are remembered inside the dialog branch, so they reset each time the dialog
        // opens. The first target is preselected. Confirm stays disabled until a target is chosen
        // and a non-blank note is written.
        var target by remember { mutableStateOf(targets.firstOrNull()) }
        var sendBackNote by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { askSendBack = false },
            confirmButton = { TextButton(onClick = { askSendBack = false }, enabled = sendBackNote.isNotBlank() && target != null) { } },
            dismissButton = { TextButton(onClick = { askSendBack = false }) { } },
            title = { },
            text = {
                Column {
                    targets.forEach { stage ->
                        Row(
                            Modifier.fillMaxWidth().clickable { target = stage },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(target == stage, { target = stage })
                            Text(
                                if (stage == Stage.DRAFT) t("COLLECTOR") + " (" + (r.ownerName ?: "") + ")"
                                else t(stage.holder!!.name)
                            )
                        }
                    }
                    OutlinedTextField(
                        sendBackNote,
                        { sendBackNote = it },
                        Modifier.fillMaxWidth(),
                        label = { },
                        minLines = 2,
                    )
                }
            },
        )
    }
}
