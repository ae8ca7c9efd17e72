package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ViewAgenda
import androidx.compose.material.icons.filled.ViewDay
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Action
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.glass
import com.jalroro.doa.geoglyphs.field.ui.t

@Composable
fun FormScreen(
    app: FieldApp,
    formId: String,
    expanded: Boolean,
    actions: List<Action>,
    value: String,
    onAction: (String) -> Unit,
) {
    val user by app.session.user.collectAsState()
    val compact = LocalRole.current is Role.Shader
    // The local copy lets the null check below smart-cast, since a delegated property cannot be
    // smart-cast.
    val actor = user
    val record = remember(formId) { app.forms.db.get(formId) }
    // This needs both a signed-in user and a stored record. Otherwise only the header and a
    // not-found note show, with back still working.
    if (actor == null || record == null) {
        Column {
            HeaderBar(onBack = { app.router.back() })
            Text(t("notFound"), Modifier.padding(24.dp), color = Palette.muted)
        }
        return
    }
    // Keyed on id and version, so a newly saved version is decrypted again while recompositions
    // reuse the result.
    val fhir = remember(record.id, record.version) { app.forms.decrypt(record, actor.id) }
    val isLead = Access.canGrantEdit(actor)
    // The lead override is passed to the stage check only for leads who are not LIAISON, and
    // canDraft must hold as well.
    val canEdit = Access.canDraft(actor, record) &&
        Access.canEdit(actor.role, record.stage, isLead && actor.role != Role.LIAISON)

    // Hide the content from screen readers while a modal sheet (grant / admin) is up.
    val modalOpen = LocalState.current || LocalAdmin.current
    // The empty block drops every description in the column, so screen readers skip it. The sheets
    // are drawn outside this column and stay readable.
    val backdropMod = if (modalOpen) Modifier.clearAndSetSemantics { } else Modifier

    // Every field id, page by page, with its question and label.
    val fieldList = remember(fhir) {
        // Sections whose field has no glyph add nothing. Each glyph page adds one entry, so a
        // two-page glyph gives two questions.
        GlyphSectionRegistry.all.flatMap { it.items }.flatMap { item ->
            val g = app.glyphs.glyphForField[item.fieldId] ?: return@flatMap emptyList()
            // Missing answers and NONE both read as empty. Trimming then removes stray separators:
            // an empty header with body "x" gives ", x", which trims to "x", and two empty answers
            // give "".
            fun q(id: String) = fhir[id]?.takeIf { it != NONE }.orEmpty()
            (1..g.pages).map { p ->
                Assign.linkIds(g, p).let { slots -> Assign.Field(item.fieldId, "${q(slots.header)}, ${q(slots.body)}".trim(',', ' '), item.label) }
            }
        }
    }
    val questions = fieldList.map { it.question }

    val showGrant = rememberSaveable { mutableStateOf(false) }
    val oneAtATime = rememberSaveable { mutableStateOf(app.session.oneQuestionAtATime) }
    val showSubmit = rememberSaveable { mutableStateOf(false) }
    val showSaved = rememberSaveable { mutableStateOf(false) }
    val showAdmin = rememberSaveable { mutableStateOf(false) }
    val questionIndex = rememberSaveable { mutableIntStateOf(0) }
    var barVisible by remember { mutableStateOf(true) }

    // This runs once each time the screen enters composition. A non-forced backup may do nothing.
    LaunchedEffect(Unit) { app.touchBackup(force = false) }

    Column(backdropMod) {
        HeaderBar(onBack = ({ app.router.back() }), center = { }, end = {
            if (compact && !expanded) IconButton(onClick = remember(onAction, value) { { onAction(value) } }) { }
            if (actions.contains(Action.GRANT_EDIT)) IconButton(onClick = remember { { showGrant.value = true } }) { }
            if (Access.mayShowAllQuestions(actor.role)) IconButton(onClick = remember(app) {
                {
                    // The new mode is written to the session too, so later screens open in it.
                    oneAtATime.value = !oneAtATime.value
                    app.session.setOneQuestionAtATime(oneAtATime.value)
                }
            }) {
                Icon(
                    if (oneAtATime.value) Icons.Default.ViewAgenda else Icons.Default.ViewDay,
                    t(if (oneAtATime.value) "showAll" else "oneAtATime"),
                    tint = Palette.ink,
                )
            }
            if (record.ownerId == actor.id && record.stage == Stage.DRAFT && record.provisional) IconButton(onClick = remember { { showSubmit.value = true } }) { }
            else if (app.session.user.value?.admin == true && !record.provisional) IconButton(onClick = remember { { showAdmin.value = true } }) { }
        })

        // Dismissal is kept with remember only, so the bar returns once this screen is rebuilt
        // after recreation.
        if (barVisible) app.engine.BackupBar(modifier = Modifier.fillMaxWidth()) { barVisible = false }

        if (record.provisional) Text(
            t("provisionalBanner"),
            Modifier.padding(horizontal = 12.dp, vertical = 8.dp).fillMaxWidth()
                .background(Palette.error.copy(alpha = 0.08f), RoundedCornerShape(12.dp)).border(1.dp, Palette.error.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                .padding(12.dp),
            color = Palette.ink, fontSize = fontSp(13),
        )

        // One-at-a-time navigator: back · "Question N of M" · next.
        if (oneAtATime.value && (compact || expanded)) {
            // This is at least 1, so the next bound of count - 1 never goes negative. With no
            // questions, next stays disabled and the label reads reviewSubmit.
            val count = questions.size.coerceAtLeast(1)
            Row(
                Modifier.padding(horizontal = 12.dp, vertical = 4.dp).fillMaxWidth()
                    .glass(30.dp).padding(horizontal = 6.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(onClick = remember { { if (questionIndex.intValue > 0) questionIndex.intValue -= 1 } }, enabled = questionIndex.intValue > 0) { }
                Text(
                    if (questionIndex.intValue < questions.size) "${t("question")} ${questionIndex.intValue + 1} ${t("of")} ${questions.size}" else t("reviewSubmit"),
                    Modifier.weight(1f), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, textAlign = TextAlign.Center,
                )
                Button(
                    onClick = remember(count) { { if (questionIndex.intValue < count - 1) questionIndex.intValue += 1 } },
                    enabled = questionIndex.intValue < count - 1, colors = ButtonDefaults.buttonColors(containerColor = Palette.ink),
                ) { }
            }
        }

        // Pinned questions, above the pager.
        FormPane(
            application = app, record = record, fhir = fhir, canEdit = canEdit, actor = actor,
            pinnedOnly = true, oneQuestionAtATime = false, questionIndex = questionIndex.intValue,
        )

        // Questions pager.
        FormPane(
            application = app, record = record, fhir = fhir, canEdit = canEdit, actor = actor,
            oneQuestionAtATime = oneAtATime.value, questionIndex = questionIndex.intValue,
        )
    }

    // Leadership is checked again, so a saved open flag shows no sheet after access is lost.
    if (isLead && showGrant.value) GrantSheet(app, actor, record) { showGrant.value = false }
    if (user?.admin == true && showAdmin.value) AdminAccessSheet(app, record) { showAdmin.value = false }
}
