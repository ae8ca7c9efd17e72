package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import kotlinx.serialization.json.JsonObject

/**
 * A typed input component plus label for a [FieldDef]; picks the input widget
 * that matches the field's type.
 */
@Composable
fun FieldInput(def: FieldDef, answers: JsonObject, enabled: Boolean, context: FieldContext, onChange: (JsonObject) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FieldLabel(def, context)
        if (def.suggest == "hierarchy") {
            val p = str(answers, "attachedTo")
            // The breadcrumb and the tree's unknown option appear once a node is attached or the
            // unknown answer is already stored.
            val expanded = p != null || str(answers, def.key) == "Not listed / don't know"
            // Breadcrumb of current selection
            if (expanded) {
                Text(
                    p?.let { id -> pathOf(context.nodes, id).joinToString(" › ") { "${it.name} (${it.code})" } } ?: "Not listed / don't know",
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            HierarchyTreeView(
                nodes = context.nodes,
                selectedId = p,
                useUnknown = expanded,
                onSelect = { id ->
                    onChange(answers.hierarchyChanged(context, id))
                },
                enabled = enabled
            )
        }
        // This runs for hierarchy fields too, so a hierarchy field of any other type shows its own
        // widget below the tree.
        when (def.type) {
            "text", "date" -> {
                // Hierarchy fields of type text or date get no text box, because the tree view
                // above is their only input.
                if (def.suggest != "hierarchy") TextIn(
                    s = str(answers, def.key) ?: "",
                    enabled = enabled
                ) { onChange(answers.fieldTextChanged(def, it)) }
            }
            "textarea" -> TextIn(
                s = str(answers, def.key) ?: "",
                enabled = enabled,
                multiline = true
            ) { onChange(answers.textAreaChanged(def, it)) }
            "number" -> NumberIn(answers, def, enabled, onChange)
            "repeat" -> RepeatIn(def, answers, enabled, context, onChange)
            "coords" -> CoordsIn(def, answers, enabled, context, onChange)
            "route" -> RouteIn(def, answers, enabled, context, onChange)
            "photos" -> PhotosIn(enabled, context)
            "computed" -> ReadOnlyValue(context.computed[def.key] ?: "0")
            "auto" -> ReadOnlyValue(str(answers, def.key) ?: "—")
            "select", "radio" -> Options(
                options = def.options,
                selected = str(answers, def.key),
                enabled = enabled && !def.lockedAfterCreate
            ) { onChange(answers.optionChanged(def, it)) }

            "multiselect" -> Multi(def, answers, enabled, onChange)

            // ── Geo cascade ──
            "state" -> Options(context.geo.stateNames(), str(answers, def.key), enabled) {
                onChange(answers.stateChanged(def, it))
            }

            "district" -> {
                val districts = context.geo.districts(str(answers, "state"))
                // With no known districts for the chosen state, entry falls back to free text
                // instead of an empty option list.
                if (districts.isEmpty())
                    TextIn(
                        s = str(answers, def.key) ?: "",
                        enabled = enabled
                    ) { onChange(answers.districtTextChanged(def, it)) }
                else Options(districts, str(answers, def.key), enabled) { onChange(answers.districtChanged(def, it)) }
            }

            "taluka" -> {
                val tk = context.geo.talukas(str(answers, "state"), str(answers, "district"))
                // Talukas are looked up by both state and district; an empty result falls back to
                // free text, like districts.
                if (tk.isEmpty())
                    TextIn(
                        s = str(answers, def.key) ?: "",
                        enabled = enabled
                    ) { onChange(answers.talukaTextChanged(def, it)) }
                else Options(
                    tk,
                    str(answers, def.key),
                    enabled
                ) { onChange(answers.talukaChanged(def, it)) }
            }

            "village" -> {
                // Free text, with chips for the other villages of the chosen taluka.
                TextIn(
                    s = str(answers, def.key) ?: "",
                    enabled = enabled
                ) { onChange(answers.villageTextChanged(def, it)) }
                val villages = context.geo.villages(str(answers, "taluka"))
                    .filter { it != str(answers, def.key) }
                // Chips are hidden while disabled, so they give no way to change a read-only
                // answer.
                if (enabled && villages.isNotEmpty()) {
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        villages.forEach {
                            AssistChip(onClick = { onChange(answers.villageSelected(def, it)) }, label = { Text(it) })
                        }
                    }
                }
            }

            else -> TextIn(
                s = str(answers, def.key) ?: "",
                enabled = enabled
            ) { onChange(answers.defaultTextChanged(def, it)) }
        }
        // A name clash is shown only under the site name field, even though it is held in the
        // shared context.
        if (def.key == "siteName") {
            context.nameClash?.let { Text(it, color = Palette.danger, fontSize = 13.sp) }
        }
    }
}
