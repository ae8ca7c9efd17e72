package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.domain.Coords
import com.jalroro.doa.geoglyphs.field.domain.Route
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t
import kotlinx.serialization.json.JsonObject

/**
 * The access road as points from GPS fixes or typed coordinates (the app has no map): the first is
 * the start of the road (A), the second its end at the geoglyph (B). With Add point on, a further
 * point goes into the leg it lies nearest and tapping a point removes it. Stored as {points:[..]}.
 */
@Composable
fun RouteIn(def: FieldDef, answers: JsonObject, enabled: Boolean, context: FieldContext, onChange: (JsonObject) -> Unit) {
    val pts = Route.read(answers, def.key)
    // Earlier point lists, newest last, for Undo.
    var history by remember(def.key) { mutableStateOf(listOf<List<Route.Pt>>()) }
    var adding by remember { mutableStateOf(false) }
    var gpsBusy by remember { mutableStateOf(false) }
    var gpsFailed by remember { mutableStateOf(false) }
    var typed by remember { mutableStateOf("") }

    fun set(next: List<Route.Pt>) {
        history = history + listOf(pts)
        onChange(answers.with(def.key, Route.toJson(next)))
    }
    // A and B are appended; later points only while adding.
    fun add(p: Route.Pt) = set(if (pts.size < 2) pts + p else Route.insert(pts, p))
    val canAdd = enabled && (pts.size < 2 || adding)

    Text(
        if (pts.isEmpty()) t("noRoad") else "${pts.size} ${t("points")} · ${Route.lengthLabel(Route.km(pts))}",
        fontWeight = FontWeight.SemiBold,
    )
    pts.forEachIndexed { i, p ->
        Text(
            "${when (i) { 0 -> "A"; pts.lastIndex -> "B"; else -> "$i" }}  ${Coords.format(p.lat, p.lng)}",
            Modifier.fillMaxWidth().clickable(enabled = enabled && adding) { set(pts.filterIndexed { j, _ -> j != i }) }
                .padding(vertical = 4.dp),
            color = Palette.muted, fontSize = 13.sp,
        )
    }
    if (!enabled) return
    Text(
        t(when { pts.isEmpty() -> "routeStart"; pts.size == 1 -> "routeEnd"; adding -> "routeAdding"; else -> "routeAdjust" }),
        color = Palette.muted, fontSize = 12.sp,
    )
    if (pts.size >= 2) FilterChip(
        selected = adding, onClick = { adding = !adding },
        label = { Text(t(if (adding) "addingPoints" else "addPoint")) },
    )
    if (canAdd) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(typed, { typed = it }, Modifier.weight(1f), singleLine = true, placeholder = coordsHintText)
        OutlinedButton(
            onClick = { Coords.parse(typed)?.let { add(Route.Pt(it.lat, it.lng)); typed = "" } },
            enabled = Coords.parse(typed) != null,
        ) { Text(t("add")) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { gpsBusy = true; gpsFailed = false }, enabled = canAdd && !gpsBusy, content = useMyLocationLabel)
        TextButton(
            onClick = { onChange(answers.with(def.key, Route.toJson(history.last()))); history = history.dropLast(1) },
            enabled = history.isNotEmpty(), content = undoLabel,
        )
        TextButton(onClick = { set(emptyList()) }, enabled = pts.isNotEmpty(), content = routeClearLabel)
    }
    if (gpsFailed) Text(t("gpsFailed"), color = Palette.danger, fontSize = 12.sp)
    // The fix is added once it arrives, like the coordinates field's GPS button.
    if (gpsBusy) LaunchedEffect(Unit) {
        val fix = context.onGps()
        gpsBusy = false
        if (fix == null) gpsFailed = true else add(Route.Pt(fix.lat, fix.lng))
    }
}
