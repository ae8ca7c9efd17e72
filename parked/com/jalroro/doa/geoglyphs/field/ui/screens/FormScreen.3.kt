package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.R
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.domain.PlaceFill
import com.jalroro.doa.geoglyphs.field.domain.num
import com.jalroro.doa.geoglyphs.field.domain.obj
import com.jalroro.doa.geoglyphs.field.schema.FormDef
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun FormScreen(app: FieldApp, recordId: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snack = remember { SnackbarHostState() }
    var loading by remember { mutableStateOf(true) }
    var record by remember { mutableStateOf<FormRecord?>(null) }
    var answers by remember { mutableStateOf(JsonObject(emptyMap())) }
    var schema by remember { mutableStateOf<FormDef?>(null) }
    var dirty by remember { mutableStateOf(false) }
    var picking by remember { mutableStateOf(false) }
    var saveJob by remember { mutableStateOf<Job?>(null) }

    val typeName = stringResource(R.string.nav_form)
    val msgPlace = stringResource(R.string.form_place_filled)
    val msgPlaceEstimated = stringResource(R.string.form_place_filled_estimated)

    LaunchedEffect(recordId) {
        val r = app.repo.getRecord(recordId)
        val s = if (r != null) app.repo.loadForm(r) else null
        // loading is cleared last, after record and schema are assigned.
        record = r; schema = s; answers = app.repo.loadAnswers(r); loading = false
    }
    // wait for any in-flight autosave before leaving so the latest edit is persisted
    val leave: () -> Unit = { scope.launch { saveJob?.let { runCatching { it.join() } }; onBack() } }
    BackHandler(enabled = dirty) { leave() }

    if (loading) { Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }; return }
    val rec = record!!
    val def = schema
    if (def == null) {
        Box(Modifier.fillMaxSize().padding(24.dp), Alignment.Center) { Text(stringResource(R.string.form_schema_missing, rec.form_type)) }
        return
    }

    // debounced autosave on every answer change
    fun save() {
        // Each change cancels the pending save, so a burst of edits within 700 ms writes once,
        // with the latest answers.
        saveJob?.cancel()
        saveJob = scope.launch {
            delay(700)
            app.repo.saveAnswers(rec, answers)
            SyncEngine.kick(app)
        }
    }
    // look the place up within 10 s, else fall back to the nearest place in the geo data
    fun fillPlace(lat: Double, lng: Double): Job = scope.launch {
        // A timeout or failed lookup becomes null and falls through to the nearest place. If that
        // is also null, nothing is filled or saved.
        val place = runCatching { withTimeout(10_000) { lookupPlace(app, lat, lng) } }.getOrNull()
            ?: PlaceFill.nearest(app.repo.geo, lat, lng)
            ?: return@launch
        val (filled, added) = PlaceFill.apply(def, answers, place)
        // When nothing was added there is no save and no snackbar.
        if (added.isEmpty()) return@launch
        answers = filled; save()
        // The message says whether the place came back marked as estimated.
        snack.showSnackbar(if (place.estimated) msgPlaceEstimated else msgPlace)
    }
    fun onMediaMessage(msg: String) { scope.launch { showMediaMessage(snack, msg) } }
    fun onMediaClick(m: MediaItem) { scope.launch { showMediaContext(app, m) } }
    val autoFilled = answers.autoFilled
    // When this is null, location edits never start a place fill.
    val locationPath: String? = def.color
    fun update(updated: JsonObject) {
        // user edits drop the edited paths from the `_ai` list
        val edited = updated.keys.filter { it != "_ai" && updated[it] != answers[it] }.toSet()
        val aiPruned = autoFilled - edited
        val provenanceChanged = aiPruned != autoFilled
        // _ai is rewritten only when an entry was dropped; otherwise updated is stored unchanged.
        val result = if (provenanceChanged)
            JsonObject(updated + ("_ai" to JsonArray(aiPruned.map { JsonPrimitive(it) })))
        else updated

        // a location change re-fills the place fields
        val moved = locationPath != null && updated.obj(locationPath) != answers.obj(locationPath)
        answers = result; save()
        if (moved) {
            val location = answers.obj(locationPath!!)
            if (location != null) {
                // Both coordinates are required; a location with only one of them never triggers a
                // place fill.
                val lat = location.num("lat")
                val lng = location.num("lng")
                if (lat != null && lng != null) fillPlace(lat, lng)
            }
        }
    }

    ScreenScaffold(title = typeName, snackbar = snack) {
            androidx.compose.foundation.layout.Column(Modifier.weight(1f)) {
                FormBody(def, answers, rec.record_id, onUpdate = ::update, media = mediaOf(rec.record_id, app), comments = emptyList(), addCount = remember { 0 },
                    onLocate = { scope.launch { snack.showSnackbar(app.repo.locationBadge(rec.media_location_id)) } },
                    onMediaMessage = ::onMediaMessage, onAnnotate = {},
                    onMediaClick = ::onMediaClick,
                    onAddMedia = { startMediaAdd(scope, snack, picking, app, rec.record_id) }, onAddComment = { text -> addComment(app, rec.record_id, text) })
            }
    }
}

/** Field paths listed under `_ai`. */
private val JsonObject.autoFilled: Set<String>
    get() = (this["_ai"] as? JsonArray)?.map { it.jsonPrimitive.content }?.toSet() ?: emptySet()
