package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Common composables for field inputs.
 */

private fun currentText(state: MutableState<String>): String = state.value

private fun setNumberText(state: MutableState<String>, v: String) { state.value = v }

private fun onNumberInput(
    onChange: (JsonObject) -> Unit,
    answers: JsonObject,
    def: FieldDef,
    state: MutableState<String>,
    input: String,
) {
    // Only the characters are filtered, not their order, so "1-2" or "1.2.3" survives here and
    // then fails to parse below.
    val cleaned = input.filter { it.isDigit() || it == '.' || it == '-' }
    // The field keeps the cleaned text even when it is not a number yet, so partial input like "-"
    // or "." can still be typed.
    setNumberText(state, cleaned)
    val asDouble = currentText(state).toDoubleOrNull()
    // Whole values are stored as integers: 3.0 becomes 3, while 2.5 stays a double. Unparseable
    // text passes null.
    onChange(
        answers.with(
            def.key,
            asDouble?.let { if (it % 1.0 == 0.0) JsonPrimitive(it.toLong()) else JsonPrimitive(it) },
        ),
    )
}

@Composable
private fun Options(
    list: List<String>,
    selected: String?,
    enabled: Boolean,
    onPick: (String?) -> Unit,
) {
    Column {
        for (opt in list) {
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
                // The button repeats the row's toggle so a tap on it also clears the selection.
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
