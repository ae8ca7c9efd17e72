package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.domain.Coords
import com.jalroro.doa.geoglyphs.field.domain.obj
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
private fun CoordsIn(
    def: FieldDef, answers: JsonObject, enabled: Boolean,
    context: FieldContext, onChange: (JsonObject) -> Unit,
) {
    val ans = obj(answers, def.key)
    val lat = ans?.get("lat")?.jsonPrimitive?.doubleOrNull
    val lng = ans?.get("lng")?.jsonPrimitive?.doubleOrNull
    // The typed text is kept as local state, separate from the stored lat/lng.
    val text = remember(def.key) {
        mutableStateOf(
            ans?.str("raw")
                ?: if (lat != null && lng != null) Coords.format(lat, lng) else ""
        )
    }
    var gpsBusy by remember { mutableStateOf(false) }
    var gpsFailed by remember { mutableStateOf(false) }

    // When lat/lng change, sync the text unless it already parses to the
    // same point.
    LaunchedEffect(lat, lng) {
        if (lat != null && lng != null) {
            val parsed = Coords.parse(text.value)
            // Exact comparison keeps the user's own spelling while typing. Each parseable
            // keystroke is committed and comes back here, and without this check it would be
            // reformatted mid-edit.
            if (parsed == null || parsed.lat != lat || parsed.lng != lng) {
                text.value = Coords.format(lat, lng)
            }
        }
    }

    fun commit() {
        val p = Coords.parse(text.value)
        // Unparseable or blank text commits nothing, so the previously stored point stays in the
        // answers.
        if (p != null) onChange(answers.with(def.key, JsonObject(
            mapOf("lat" to JsonPrimitive(p.lat), "lng" to JsonPrimitive(p.lng)))))
    }

    // Empty input is not shown as an error, only text that fails to parse.
    val invalid = text.value.isNotBlank() && Coords.parse(text.value) == null
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it; commit() },
        enabled = enabled, singleLine = true, modifier = Modifier.fillMaxWidth(),
        placeholder = { Text(t("coordsPlaceholder")) }, isError = invalid,
    )
    if (lat != null && lng != null) {
        val dms = "${Coords.format(lat, lng)}  ·  ${Coords.toDms(lat, true)} ${Coords.toDms(lng, false)}"
        Text(dms, color = Palette.success, fontSize = 12.sp)
    }
    if (enabled) {
        // Disabling while busy allows only one request at a time. Each attempt clears the last
        // failure.
        OutlinedButton(onClick = { gpsBusy = true; gpsFailed = false }, enabled = !gpsBusy) {
            if (gpsBusy) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            else Icon(Icons.Default.MyLocation, null, Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text(if (gpsBusy) t("gettingGps") else t("useGps"))
        }
        if (gpsFailed) Text(t("gpsFailed"), color = Palette.danger, fontSize = 12.sp)
    }
    // GPS request dispatched only while busy.
    if (gpsBusy) LaunchedEffect(Unit) {
        val fix = context.onGps()
        // Nothing after this suspends, so the remaining lines still run before the effect leaves
        // composition.
        gpsBusy = false
        if (fix == null) gpsFailed = true else {
            // Setting the text here makes the sync effect find a match and leave it unchanged.
            text.value = Coords.format(fix.lat, fix.lng)
            onChange(answers.with(def.key, JsonObject(
                mapOf("lat" to JsonPrimitive(fix.lat), "lng" to JsonPrimitive(fix.lng)))))
        }
    }
}
