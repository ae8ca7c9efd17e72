package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.domain.Coords
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// State accessors for the coordinate input.
private fun readCoordsText(state: MutableState<String>): String = state.value
private fun readFirstFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeFirstFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun readSecondFlag(state: MutableState<Boolean>): Boolean = state.value
private fun writeSecondFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }

// Keeps the raw text and stores the parsed coordinates, or null when the text doesn't parse.
private fun onCoordsChanged(
    to: (JsonObject?) -> Unit,
    values: JsonObject,
    def: FieldDef,
    s: MutableState<String>,
    v: String,
) {
    // The raw text is stored first and always, so partial or invalid input stays visible while
    // typing even when no coordinates can be saved.
    setCoordsText(s, v)
    val c = Coords.parse(v)
    // A text that doesn't parse still calls to(), passing null under def.key rather than skipping
    // the update. Parsed coordinates go in as an object with numeric "lat" and "lng".
    to(
        values.with(
            def.key,
            c?.let { JsonObject(mapOf("lat" to JsonPrimitive(it.lat), "lng" to JsonPrimitive(it.lng))) },
        )
    )
}

@Composable
fun PhotosIn(enabled: Boolean, ctx: FieldContext) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ctx.photos.forEach { item ->
                Thumb(item, onRemove = if (enabled) ({ ctx.onRemovePhoto(item) }) else null)
            }
        }
        // Camera and Gallery appear only when enabled. Disabled fields still show existing photos
        // read-only.
        if (enabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = ctx.onCamera, content = { Text("Camera") })
                OutlinedButton(onClick = ctx.onGallery, content = { Text("Gallery") })
            }
        }
    }
}
