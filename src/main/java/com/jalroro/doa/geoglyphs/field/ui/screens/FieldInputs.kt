/*
 * Renders one form field as an input widget, reading its current value from a JSON answers object
 * and reporting every edit as a whole new answers object through onChange. FieldInput draws the
 * label, picks a widget by the field's type and adds the hierarchy tree when the field asks for
 * it. The caller must pass the updated answers back in for the screen to change. Number and
 * coordinate inputs keep their own typed text and resync it with LaunchedEffect when the stored
 * answer changes from outside. The private answer helper clears lower geography levels, and repeat
 * groups store an array of row objects under the field key.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import com.jalroro.doa.geoglyphs.field.domain.Coords
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.num
import com.jalroro.doa.geoglyphs.field.domain.obj
import com.jalroro.doa.geoglyphs.field.domain.rows
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

// ─── Pure content-slot lambdas ───────────────────────────────────────
//
// Tiny, parameterless composable lambdas (label/text/button content that
// doesn't depend on screen state).

internal val exampleDistanceText:
    (@Composable () -> Unit) = { Text("e.g. 300 m") }

/**
 * Used as the placeholder of the coordinate text field in CoordsIn.
 */
internal val coordsHintText: (@Composable () -> Unit) =
    { Text(t("coordsHint"), fontSize = 13.sp) }

/**
 * Content of the take-photo button in PhotosIn; the icon has no content description because the
 * text beside it names the action.
 */
internal val takePhotoButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(
        Icons.Default.AddAPhoto,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(t("takePhoto"))
}

/**
 * Content of the gallery button in PhotosIn, laid out the same way as the take-photo button.
 */
internal val galleryButtonContent: (@Composable RowScope.() -> Unit) = {
    Icon(
        Icons.Default.PhotoLibrary,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text(t("gallery"))
}

/**
 * Close icon drawn in white over a photo thumbnail; it is the only element here that carries a
 * content description.
 */
internal val deleteIconContent: (@Composable () -> Unit) = {
    Icon(Icons.Default.Close, contentDescription = t("delete"), tint = Color.White)
}

/**
 * Content of the per-row delete button in RepeatIn.
 */
internal val deleteTextButtonContent: (@Composable RowScope.() -> Unit) =
    { Text(t("delete")) }

/**
 * Content of the button that appends an empty row in RepeatIn.
 */
internal val addRowButtonContent: (@Composable RowScope.() -> Unit) =
    { Text("+ " + t("addRow")) }

// Draws a field's uppercase group, its label with unit and required mark,
// an AI-filled marker and a help hint.
@Composable
fun FieldLabel(f: FieldDef, ctx: FieldContext) {
    Column {
        f.group?.let { Text(it.uppercase(), color = Palette.warn, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight with fill = false lets a long label shrink and wrap without taking the whole
            // row, so the required star after it stays visible.
            Text(f.label + (f.unit?.let { " ($it)" } ?: ""), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f, fill = false))
            if (f.required) Text(" *", color = Palette.danger, fontWeight = FontWeight.Bold)
        }
        // The AI marker appears only for keys listed in the context's aiKeys set.
        if (f.key in ctx.aiKeys) Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AutoAwesome, null, Modifier.size(14.dp), tint = Palette.warn)
            Text(" ${t("aiFilled")}", color = Palette.warn, fontSize = 12.sp)
        }
        f.hint?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
    }
}

/**
 * A typed input component plus label for a [FieldDef]; picks the input widget
 * that matches the field's type.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FieldInput(def: FieldDef, answers: JsonObject, enabled: Boolean, context: FieldContext, onChange: (JsonObject) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel(def, context)
        // For a hierarchy field the tree is drawn in addition to the type's widget; for "text" and
        // "date" types the text box is suppressed below, so the tree replaces it.
        if (def.suggest == "hierarchy") {
            val p = str(answers, "attachedTo")
            // A selection counts as made when an attachedTo id is stored or the field holds the
            // sentinel string that attachAnswers stores under "site" when null is picked.
            val expanded = p != null || str(answers, def.key) == "Not listed / don't know"
            // Breadcrumb of current selection
            if (expanded) {
                // Breadcrumb built from pathOf, root first; a stored id of a Z node under L under
                // S reads "S-name (S-code) › L-name (L-code) › Z-name (Z-code)".
                Text(
                    p?.let { id -> pathOf(context.nodes, id).joinToString(" › ") { "${it.name} (${it.code})" } } ?: "Not listed / don't know",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // A pick replaces attachedTo, site, locality and zone together in one onChange call,
            // so these answers never go out of step with each other.
            HierarchyTreeView(
                nodes = context.nodes,
                value = p,
                chosen = expanded,
                onPick = { id ->
                    onChange(attachAnswers(answers, context.nodes, id))
                },
                enabled = enabled
            )
        }
        // Types not matched below fall back to a plain single-line text box.
        when (def.type) {
            "text", "date" -> {
                if (def.suggest != "hierarchy") TextIn(
                    text = str(answers, def.key) ?: "",
                    enabled = enabled
                ) { onChange(answers.answer(def, it)) }
            }
            "textarea" -> TextIn(
                text = str(answers, def.key) ?: "",
                enabled = enabled,
                multiline = true
            ) { onChange(answers.answer(def, it)) }
            "number" -> NumberIn(answers, def, enabled, onChange)
            "repeat" -> RepeatIn(def, answers, enabled, context, onChange)
            "coords" -> CoordsIn(def, answers, enabled, context, onChange)
            "route" -> RouteIn(def, answers, enabled, context, onChange)
            "photos" -> PhotosIn(enabled, context)
            "computed" -> ReadOnlyValue(context.computed[def.key] ?: "0")
            "auto" -> ReadOnlyValue(str(answers, def.key) ?: "—")
            "select", "radio" -> Options(
                list = def.options,
                selected = str(answers, def.key),
                enabled = enabled && !def.lockedAfterCreate
            ) { onChange(answers.answer(def, it)) }

            "multiselect" -> Multi(def, answers, enabled, onChange)

            // ── Geo cascade ──
            "state" -> Options(context.geo.stateNames(), str(answers, def.key), enabled) {
                // The state list comes from the geography source; answer() clears district, taluka
                // and village when the state changes.
                onChange(answers.answer(def, it))
            }

            "district" -> {
                // With no state chosen the lookup gets an empty name; an empty district list falls
                // back to free text so unknown places can still be entered.
                val districts = context.geo.districts(str(answers, "state") ?: "")
                if (districts.isEmpty())
                    TextIn(
                        text = str(answers, def.key) ?: "",
                        enabled = enabled
                    ) { onChange(answers.answer(def, it)) }
                else Options(districts, str(answers, def.key), enabled) { onChange(answers.answer(def, it)) }
            }

            "taluka" -> {
                // Talukas depend on both the state and the district; again an empty result gives a
                // free-text box.
                val tk = context.geo.talukas(str(answers, "state") ?: "", str(answers, "district") ?: "")
                if (tk.isEmpty())
                    TextIn(
                        text = str(answers, def.key) ?: "",
                        enabled = enabled
                    ) { onChange(answers.answer(def, it)) }
                else Options(
                    tk,
                    str(answers, def.key),
                    enabled
                ) { onChange(answers.answer(def, it)) }
            }

            "village" -> {
                // Free text, with chips for the other villages of the chosen taluka.
                TextIn(
                    text = str(answers, def.key) ?: "",
                    enabled = enabled
                ) { onChange(answers.answer(def, it)) }
                // Villages are looked up by taluka name alone, and the current value is filtered
                // out so the chips offer only the other villages.
                val villages = context.geo.villages(str(answers, "taluka") ?: "")
                    .filter { it != str(answers, def.key) }
                // Chips are hidden when the form is disabled or the taluka has no known villages.
                if (enabled && villages.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        villages.forEach {
                            // Picking a chip writes the village through answer(); village is the
                            // last level, so nothing below is cleared.
                            AssistChip(onClick = { onChange(answers.answer(def, it)) }, label = { Text(it) })
                        }
                    }
                }
            }

            else -> TextIn(
                text = str(answers, def.key) ?: "",
                enabled = enabled
            ) { onChange(answers.answer(def, it)) }
        }
        // The name-clash message from the context is shown only under the field keyed "siteName".
        if (def.key == "siteName") {
            context.nameClash?.let { Text(it, color = Palette.danger, fontSize = 13.sp) }
        }
    }
}

/**
 * The answers with [def]'s answer set to [v]; empty text removes it. The geography cascade reads its
 * levels by key, so a new state, district or taluka clears the levels below it.
 */
private fun JsonObject.answer(def: FieldDef, v: String?): JsonObject {
    // Cascade order; a field whose type is not one of these levels clears nothing.
    val levels = listOf("state", "district", "taluka", "village")
    // For type "district" the index is 1, so drop(2) gives ["taluka", "village"]; for "village"
    // the index is 3, so drop(4) gives an empty list.
    val below = if (def.type in levels) levels.drop(levels.indexOf(def.type) + 1) else emptyList()
    // Sets the field first (null or empty text removes it), then clears each lower level by its
    // fixed key name, whatever the field's own key is.
    return below.fold(this.with(def.key, v?.takeIf { it.isNotEmpty() }?.let(::JsonPrimitive))) { a, k -> a.with(k, null) }
}

/**
 * Display for "computed" and "auto" fields, which the user cannot edit.
 */
@Composable
private fun ReadOnlyValue(text: String) {
    Text(
        text,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .padding(horizontal = 0.dp, vertical = 6.dp),
        color = Palette.ink,
        fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
    )
}

/**
 * The multiline form is not single-line and starts three lines tall; the single-line form starts
 * one line tall.
 */
@Composable
private fun TextIn(text: String, enabled: Boolean, multiline: Boolean = false, onText: (String) -> Unit) {
    OutlinedTextField(
        value = text, onValueChange = onText, modifier = Modifier.fillMaxWidth(),
        enabled = enabled, singleLine = !multiline, minLines = if (multiline) 3 else 1,
    )
}

/**
 * Number box whose text lives in local state, so partial input like "-" or "3." can be shown while
 * only valid numbers reach the answers.
 */
@Composable
private fun NumberIn(value: JsonObject, def: FieldDef, enabled: Boolean, onChange: (JsonObject) -> Unit) {
    // Only commit well-formed, in-range numbers upstream (else drop the key).
    // Out-of-range shows an inline error instead.
    val key = def.key
    // Keyed on the field key so the text resets only for a different field; whole numbers lose the
    // fraction, so a stored 3.0 shows as "3" and 2.5 as "2.5".
    val text = remember(key) { mutableStateOf((num(value, key)?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }) ?: "") }
    val min = def.min; val max = def.max
    // Bounds are inclusive and a null bound means no limit; with min 1 and max 10, 10 passes and
    // 10.5 fails.
    fun outOfRange(x: Double) = (min != null && x < min) || (max != null && x > max)
    // Resync the typed text when the stored answer changes from outside.
    LaunchedEffect(value[key]) {
        // The effect is keyed on the raw stored element, so it also reruns after this input's own
        // commits, which is why the comparison below is by parsed value.
        val n = num(value, key)
        val typed = text.value.toDoubleOrNull()
        // Compares by parsed value, so typing "3." is not rewritten when the stored 3 comes back,
        // while an outside change replaces the text. An answer dropped for an out-of-range typed
        // number keeps that text, so its error shows.
        if (n != typed && !(n == null && typed != null && outOfRange(typed))) text.value = n?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: ""
    }
    // Validity is worked out from the local text, not the stored answer, so a dropped out-of-range
    // value still shows its error.
    val t = text.value
    val num = t.toDoubleOrNull()
    // With min 1 and max 10, "12" or "abc" is invalid while the empty text is not.
    val invalid = t.isNotEmpty() && (num == null || outOfRange(num))
    // Bounds in the error are cut to whole numbers, so min 0.5 shows as "min 0".
    val supporting: (@Composable () -> Unit)? = if (invalid) {
        { Text(listOfNotNull(min?.let { "min ${it.toLong()}" }, max?.let { "max ${it.toLong()}" }).joinToString(", ")) }
    } else null
    // Each edit updates the local text first and then commits or drops the stored answer, so the
    // box always shows what was typed.
    OutlinedTextField(
        value = t, onValueChange = { s ->
            text.value = s
            val parsed = s.toDoubleOrNull()
            when {
                // Emptying the box removes the answer.
                s.isEmpty() -> onChange(with(value, def.key, null))
                parsed == null -> onChange(with(value, def.key, null))               // not a number yet: drop
                min != null && parsed < min -> onChange(with(value, def.key, null))  // out of range yet: drop (error shown)
                max != null && parsed > max -> onChange(with(value, def.key, null))
                else -> onChange(with(value, def.key, JsonPrimitive(if (parsed % 1.0 == 0.0) parsed.toLong().toString() else parsed.toString())))
            }
        },
        modifier = Modifier.fillMaxWidth(), enabled = enabled,
        isError = invalid, supportingText = supporting,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
    )
}

/**
 * Single-choice list used for select, radio and the geography levels; it reports the picked
 * string, or null to clear.
 */
@Composable
private fun Options(
    list: List<String>,
    selected: String?,
    enabled: Boolean,
    onPick: (String?) -> Unit,
) {
    Column {
        for (opt in list) {
            // The whole row is tappable, and the radio button runs the same toggle, so both clear
            // an option that is already selected.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = enabled) {
                        // Tapping the selected option again clears it.
                        onPick(if (selected == opt) null else opt)
                    }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                RadioButton(
                    selected = selected == opt,
                    onClick = { onPick(if (selected == opt) null else opt) },
                    enabled = enabled,
                )
                Text(opt, fontSize = 16.sp)
            }
        }
    }
}

// Multi-select checkbox list; selected options may carry a distance stored under "<key>Distance".
@Composable private fun Multi(f: FieldDef, a: JsonObject, enabled: Boolean, onChange: (JsonObject) -> Unit) {
    // Selected options are a string list under the key; distances are an object under key +
    // "Distance", mapping option to the typed text, or empty when absent.
    val sel = list(a, f.key); val dist = obj(a, f.key + "Distance") ?: JsonObject(emptyMap())
    Column {
        for (opt in f.options) {
            val on = sel.contains(opt)
            // A tap toggles the option and writes the new list, removing the key once the list is
            // empty.
            Row(Modifier.fillMaxWidth().clickable(enabled = enabled) {
                val n = if (on) sel - opt else sel + opt
                var v = a.with(f.key, n.ifEmpty { null }?.let { JsonArray(it.map(::JsonPrimitive)) })
                // Unchecking also drops that option's distance, and removes the distance object
                // once it is empty; for selection [A, B] with distances {A: "300 m"}, unchecking A
                // stores [B] and no distance key.
                if (on && f.distanceFor) { val dd = JsonObject(dist - opt); v = v.with(f.key + "Distance", dd.takeIf { it.isNotEmpty() }) }
                onChange(v)
            }, verticalAlignment = Alignment.CenterVertically) {
                // onCheckedChange is null so the checkbox does not handle taps itself; the row's
                // clickable handles them.
                Checkbox(checked = on, onCheckedChange = null, enabled = enabled)
                Text(opt, fontSize = 16.sp)
            }
            // A distance box appears only under checked options and only for fields flagged
            // distanceFor.
            if (on && f.distanceFor) {
                val cur = dist.str(opt).orEmpty()
                // A blank distance removes that option's entry; any other text is stored as typed,
                // without parsing.
                OutlinedTextField(
                    value = cur, onValueChange = { v -> val dd = if (v.isBlank()) JsonObject(dist - opt) else JsonObject(dist + (opt to JsonPrimitive(v))); onChange(a.with(f.key + "Distance", dd.takeIf { it.isNotEmpty() })) },
                    label = { Text(t("distanceFrom") + " " + opt.lowercase()) }, placeholder = exampleDistanceText, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(start = 40.dp, bottom = 6.dp), enabled = enabled,
                )
            }
        }
    }
}

@Composable
private fun CoordsIn(
    def: FieldDef, answers: JsonObject, enabled: Boolean,
    context: FieldContext, onChange: (JsonObject) -> Unit,
) {
    // A missing object, or a lat or lng that is not a number, gives null here, and the readout and
    // resync below then do nothing.
    val ans = obj(answers, def.key)
    val lat = ans?.get("lat")?.jsonPrimitive?.doubleOrNull
    val lng = ans?.get("lng")?.jsonPrimitive?.doubleOrNull
    // The typed text is kept as local state, separate from the stored lat/lng.
    val text = remember(def.key) {
        // Initial text prefers a stored "raw" string, otherwise the formatted point, otherwise
        // empty.
        mutableStateOf(
            ans?.str("raw")
                ?: if (lat != null && lng != null) Coords.format(lat, lng) else ""
        )
    }
    // gpsBusy drives both the button state and whether the GPS effect below is in the composition.
    var gpsBusy by remember { mutableStateOf(false) }
    var gpsFailed by remember { mutableStateOf(false) }

    // When lat/lng change, sync the text unless it already parses to the
    // same point.
    LaunchedEffect(lat, lng) {
        if (lat != null && lng != null) {
            val parsed = Coords.parse(text.value)
            // Doubles are compared exactly, so text that parses to the stored point is left as the
            // user typed it.
            if (parsed == null || parsed.lat != lat || parsed.lng != lng) {
                text.value = Coords.format(lat, lng)
            }
        }
    }

    // Writes only when the text parses; unparsable text leaves the stored point unchanged rather
    // than removing it.
    fun commit() {
        val p = Coords.parse(text.value)
        if (p != null) onChange(answers.with(def.key, JsonObject(
            mapOf("lat" to JsonPrimitive(p.lat), "lng" to JsonPrimitive(p.lng)))))
    }

    // Blank text is not an error; only non-blank text that fails to parse is.
    val invalid = text.value.isNotBlank() && Coords.parse(text.value) == null
    // Every keystroke updates the text and tries a commit, so a point is stored as soon as the
    // text becomes parseable.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it; commit() },
        enabled = enabled, singleLine = true, modifier = Modifier.fillMaxWidth(),
        placeholder = coordsHintText, isError = invalid,
    )
    // The readout shows the stored point, not the typed text, in both formats.
    if (lat != null && lng != null) {
        val dms = "${Coords.format(lat, lng)}  ·  ${Coords.toDms(lat, true)} ${Coords.toDms(lng, false)}"
        Text(dms, color = Palette.success, fontSize = 12.sp)
    }
    if (enabled) {
        // The click only sets gpsBusy; that adds the request effect below, and the disabled button
        // prevents a second request while one runs.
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
        // The fix comes from the context callback; null means no fix was obtained.
        val fix = context.onGps()
        // Clearing gpsBusy takes this effect out of the next composition, but the lines after it
        // have no suspension point, so they finish first.
        gpsBusy = false
        if (fix == null) gpsFailed = true else {
            // The text is set together with the answer so the box shows the fix at once instead of
            // waiting for the lat/lng resync.
            text.value = Coords.format(fix.lat, fix.lng)
            onChange(answers.with(def.key, JsonObject(
                mapOf("lat" to JsonPrimitive(fix.lat), "lng" to JsonPrimitive(fix.lng)))))
        }
    }
}

/**
 * Photo strip whose list comes from the context rather than the answers; adding and removing
 * photos goes through context callbacks.
 */
@OptIn(ExperimentalLayoutApi::class)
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
            // A remove callback is passed only when enabled, which is what makes Thumb show its
            // close button.
            ctx.photos.forEach { item ->
                Thumb(item, onRemove = if (enabled) ({ ctx.onRemovePhoto(item) }) else null)
            }
        }
        // Capture buttons are hidden entirely while the form is disabled.
        if (enabled) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = ctx.onCamera, content = takePhotoButtonContent)
                OutlinedButton(onClick = ctx.onGallery, content = galleryButtonContent)
            }
        }
    }
}

/**
 * A 96 dp square preview with an optional close button in its top-right corner.
 */
@Composable
fun Thumb(m: MediaItem, onRemove: (() -> Unit)?) {
    // Keyed on the path, so a new path starts from null and the box stays empty until its preview
    // is decoded.
    val thumb = remember(m.path) {
        mutableStateOf<Bitmap?>(null)
    }
    // Decode the preview off the main thread whenever the media path changes
    LaunchedEffect(m.path) {
        // The decode runs on the IO dispatcher; a null result leaves the box empty.
        thumb.value = withContext(Dispatchers.IO, thumbnailOf(m))
    }

    // The image is cropped to fill the fixed square, whatever its aspect ratio.
    Box(Modifier.size(96.dp).clip(RoundedCornerShape(10.dp))) {
        thumb.value?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(96.dp),
                contentScale = ContentScale.Crop
            )
        }
        if (onRemove != null) {
            IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(28.dp), content = deleteIconContent)
        }
    }
}

/**
 * A repeated group of sub-field rows stored under `def.key`. The row count comes from the
 * `countFrom` answer when it is set (clamped to 0..200); otherwise it is the number of stored
 * rows, and rows can be added and removed.
 */
@Composable
private fun RepeatIn(
    def: FieldDef,
    answers: JsonObject,
    enabled: Boolean,
    context: FieldContext,
    onChange: (JsonObject) -> Unit,
) {
    // Stored rows as a list of objects; the row count is taken from derived below when it is
    // present.
    val rows = rows(answers, def.key)
    // The count answer is truncated and clamped: 3.7 gives 3, -5 gives 0 and 500 gives 200; an
    // unset answer gives null.
    val derived = def.countFrom?.let { num(answers, it)?.toInt()?.coerceIn(0, 200) }
    // With a derived count, stored rows beyond it are hidden but kept in the answers.
    val n = derived ?: rows.size // no derived count ⇒ ± buttons

    // Writes one row back into the answers, padding missing rows with empty objects.
    fun setRow(index: Int, row: JsonObject) {
        // The list is as long as the larger of n and the stored rows, so hidden rows survive; with
        // n = 3, one stored row and an edit at index 2, the result is [row0, {}, new].
        val next = MutableList(maxOf(n, rows.size)) { j -> rows.getOrElse(j) { JsonObject(emptyMap()) } }
        next[index] = row
        onChange(JsonObject(answers + (def.key to JsonArray(next))))
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (derived == null && def.countFrom != null) {
            // Count comes from another answer that is not filled in yet.
            Text("—", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // Rows missing from storage render as empty objects and are written only when edited.
        for (i in 0 until n) {
            val row = rows.getOrElse(i) { JsonObject(emptyMap()) }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .padding(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "#${i + 1}",
                        modifier = Modifier.weight(1f),
                        color = Palette.accent,
                        fontWeight = FontWeight.Bold,
                    )
                    // Deleting removes row i and shifts the later rows up, so their numbers
                    // change.
                    if (derived == null && enabled) {
                        TextButton(onClick = {
                            onChange(JsonObject(answers + (def.key to JsonArray(rows.filterIndexed { j, _ -> j != i }))))
                        }, content = deleteTextButtonContent)
                    }
                }
                // Sub-fields laid out in a row when few, stacked when many — a compact grid.
                val horizontal = def.fields.size <= 2
                // One composable renders every sub-field with the given modifier, so the same
                // cells serve both the row and the column layout.
                val cell: @Composable (Modifier) -> Unit = { mod ->
                    for (f in def.fields) Box(mod) {
                        // Number sub-fields store a numeric JSON value; blank input removes the
                        // key and unparsable input leaves the row unchanged.
                        when (f.type) {
                            "number" -> OutlinedTextField(
                                value = num(row, f.key)?.let { if (it % 1.0 == 0.0) it.toLong().toString() else "$it" } ?: "",
                                onValueChange = { v ->
                                    val nr = row.toMutableMap()
                                    if (v.isBlank()) nr -= f.key else v.toDoubleOrNull()?.let { nr[f.key] = JsonPrimitive(it) }
                                    setRow(i, JsonObject(nr))
                                },
                                enabled = enabled,
                                label = { Text(f.label + (f.unit?.let { " ($it)" } ?: "")) },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                                singleLine = true,
                            )
                            "select" -> {
                                // The open flag is remembered inside the loop, so each select cell
                                // keeps its own menu state.
                                var open by remember { mutableStateOf(false) }
                                OutlinedButton(onClick = { open = !open }, enabled = enabled) {
                                    val sel = str(row, f.key)
                                    Text(if (sel.isNullOrEmpty()) "Select" else sel)
                                }
                                // Choosing an option writes it into this row through setRow and
                                // closes the menu.
                                DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                                    for (o in f.options) {
                                        DropdownMenuItem(text = { Text(o) }, onClick = {
                                            val nr = row.toMutableMap()
                                            nr[f.key] = JsonPrimitive(o)
                                            setRow(i, JsonObject(nr))
                                            open = false
                                        })
                                    }
                                }
                            }
                            else -> OutlinedTextField(
                                value = str(row, f.key) ?: "",
                                onValueChange = { v ->
                                    val nr = row.toMutableMap()
                                    if (v.isEmpty()) nr -= f.key else nr[f.key] = JsonPrimitive(v)
                                    setRow(i, JsonObject(nr))
                                },
                                enabled = enabled,
                                label = { Text(f.label) },
                                singleLine = true,
                            )
                        }
                    }
                }
                // Weight is used only in the row layout, so up to two sub-fields share the width
                // equally.
                if (horizontal) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    cell(Modifier.weight(1f))
                } else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { cell(Modifier.fillMaxWidth()) }
            }
        }
        // Adding appends an empty object; it is offered only when the count is not derived.
        if (derived == null && enabled) {
            OutlinedButton(onClick = {
                onChange(JsonObject(answers + (def.key to JsonArray(rows + JsonObject(emptyMap())))))
            }, content = addRowButtonContent)
        }
    }
}
