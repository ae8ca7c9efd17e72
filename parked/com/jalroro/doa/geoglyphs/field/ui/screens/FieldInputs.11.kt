package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A null row gives empty text.
 */
private fun repeatInText(answer: JsonObject?, field: FieldDef): String =
    answer?.str(field.key).orEmpty()

@Composable
private fun RepeatInNumber(answers: JsonObject, row: JsonObject, field: FieldDef, rowIndex: Int, repeatField: FieldDef, rows: List<JsonObject>, rowCount: Int, onChange: (JsonObject) -> Unit) {
    // Text that doesn't parse as a Double, including empty text, is stored as null rather than
    // kept as a string.
    OutlinedTextField(value = repeatInText(row, field), onValueChange = {
        val n = it.toDoubleOrNull()
        repeatInSetRow(rowCount, onChange, answers, repeatField, rows, rowIndex, row.with(field.key, n?.let { v -> JsonPrimitive(v) }))
    }, label = { Text(field.label) }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number), modifier = Modifier.fillMaxWidth())
}

@Composable
private fun RepeatInSelect(answers: JsonObject, row: JsonObject, field: FieldDef, rowIndex: Int, repeatField: FieldDef, rows: List<JsonObject>, rowCount: Int, onChange: (JsonObject) -> Unit) {
    // Null options give an empty menu.
    val options = field.options ?: emptyList()
    var expanded by remember { mutableStateOf(false) }
    Box {
        // The button shows the chosen option, or the field label while nothing is chosen.
        OutlinedButton(onClick = { expanded = true }) {
            Text(row.str(field.key) ?: field.label)
        }
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            options.forEach { opt ->
                DropdownMenuItem(text = { Text(opt) }, onClick = {
                    expanded = false
                    repeatInSetRow(rowCount, onChange, answers, repeatField, rows, rowIndex, row.with(field.key, JsonPrimitive(opt)))
                })
            }
        }
    }
}

@Composable
private fun RepeatInTextInput(answers: JsonObject, row: JsonObject, field: FieldDef, rowIndex: Int, repeatField: FieldDef, rows: List<JsonObject>, rowCount: Int, onChange: (JsonObject) -> Unit) {
    // Empty input is stored as null, never as an empty string.
    OutlinedTextField(
        value = repeatInText(row, field),
        onValueChange = {
            val v = it.ifEmpty { null }
            repeatInSetRow(rowCount, onChange, answers, repeatField, rows, rowIndex, row.with(field.key, v?.let(::JsonPrimitive)))
        },
        label = { Text(field.label) },
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Rebuild a repeat_in answer with row [rowIndex] replaced by [row], padding with empty rows up to [rowCount]. */
private fun repeatInSetRow(
    rowCount: Int, onChange: (JsonObject) -> Unit, answers: JsonObject, repeat: FieldDef, rows: List<JsonObject>, rowIndex: Int, row: JsonObject,
) {
    // The result has exactly max(rowCount, rowIndex + 1) rows, so stored rows past that length are
    // dropped. Example: rowCount 3, one stored row, rowIndex 0 gives [row, {}, {}].
    val next = (0 until maxOf(rowCount, rowIndex + 1)).map { i ->
        when {
            // The edited row is checked first, so it wins over an existing stored row at the same
            // index.
            i == rowIndex -> row
            i < rows.size -> rows[i]
            else -> JsonObject(emptyMap())
        }
    }
    onChange(answers.with(repeat.key, JsonArray(next)))
}

/**
 * An index outside the stored rows leaves the list unchanged.
 */
private fun removeRepeatRow(onChange: (JsonObject) -> Unit, answers: JsonObject, repeat: FieldDef, rows: List<JsonObject>, index: Int) =
    onChange(answers.with(repeat.key, JsonArray(rows.filterIndexed { i, _ -> i != index })))

/**
 * A new row starts as an empty object. Later edits fill its keys through repeatInSetRow.
 */
private fun addRepeatRow(onChange: (JsonObject) -> Unit, answers: JsonObject, repeat: FieldDef, rows: List<JsonObject>) =
    onChange(answers.with(repeat.key, JsonArray(rows + JsonObject(emptyMap()))))
