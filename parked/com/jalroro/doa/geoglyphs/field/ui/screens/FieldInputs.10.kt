package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalroro.doa.geoglyphs.field.domain.num
import com.jalroro.doa.geoglyphs.field.domain.rows
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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
    val rows = rows(answers, def.key)
    // The count answer is truncated and then clamped, so 3.7 gives 3, 500 gives 200 and -2 gives
    // 0. It is null when countFrom is unset or its answer has no number.
    val derived = def.countFrom?.let { num(answers, it)?.toInt()?.coerceIn(0, 200) }
    val n = derived ?: rows.size // no derived count ⇒ ± buttons

    // Writes one row back into the answers, padding missing rows with empty objects.
    fun setRow(index: Int, row: JsonObject) {
        // The list is sized to the larger of n and the stored rows. Rows past a smaller derived
        // count are kept, and a larger count is padded. For example, n = 3 with one stored row
        // writes three entries, two of them empty.
        val next = MutableList(maxOf(n, rows.size)) { j -> rows.getOrElse(j) { JsonObject(emptyMap()) } }
        next[index] = row
        onChange(JsonObject(answers + (def.key to JsonArray(next))))
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (derived == null && def.countFrom != null) {
            // Count comes from another answer that is not filled in yet.
            Text("—", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        for (i in 0 until n) {
            // Rows beyond the stored array show as empty until an edit writes them through setRow.
            val row = rows.getOrElse(i) { JsonObject(emptyMap()) }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .then(Modifier)
                    .padding(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "#${i + 1}",
                        modifier = Modifier.weight(1f),
                        color = Palette.accent,
                        fontWeight = FontWeight.Bold,
                    )
                    if (derived == null && enabled) {
                        TextButton(onClick = {
                            onChange(JsonObject(answers + (def.key to JsonArray(rows.filterIndexed { j, _ -> j != i }))))
                        }) { Text("Remove") }
                    }
                }
                // Sub-fields laid out in a row when few, stacked when many — a compact grid.
                val horizontal = def.fields.size <= 2
                val cell: @Composable (Modifier) -> Unit = { mod ->
                    for (f in def.fields) Box(mod) {
                        // For a number, the shown text is rebuilt from the stored value, so 4.0
                        // shows as "4". Input that does not parse as a double leaves the stored
                        // value unchanged, and blank input removes the key. For text, an empty
                        // string removes the key rather than storing "".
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
                                // The remembered state is keyed by call position, so each row and
                                // sub-field dropdown has its own open flag.
                                var open by remember { mutableStateOf(false) }
                                OutlinedButton(onClick = { open = !open }, enabled = enabled) {
                                    val sel = str(row, f.key)
                                    // A missing or empty value shows the "Select" placeholder.
                                    Text(if (sel.isNullOrEmpty()) "Select" else sel)
                                }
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
                if (horizontal) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The weight gives each sub-field an equal share of the row width.
                    cell(Modifier.weight(1f))
                } else Column(verticalArrangement = Arrangement.spacedBy(6.dp)) { cell(Modifier.fillMaxWidth()) }
            }
        }
        // Adding is allowed only when the count is not derived and editing is enabled.
        if (derived == null && enabled) {
            // This appends one empty row, which gets filled by later edits.
            OutlinedButton(onClick = {
                onChange(JsonObject(answers + (def.key to JsonArray(rows + JsonObject(emptyMap())))))
            }) { Text("+ Add") }
        }
    }
}
