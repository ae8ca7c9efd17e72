package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.domain.num
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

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

@Composable
private fun TextIn(text: String, enabled: Boolean, multiline: Boolean, onText: (String) -> Unit) {
    OutlinedTextField(
        value = text, onValueChange = onText, modifier = Modifier.fillMaxWidth(),
        enabled = enabled, singleLine = !multiline, minLines = if (multiline) 3 else 1,
    )
}

@Composable
private fun NumberIn(value: JsonObject, def: FieldDef, enabled: Boolean, onChange: (JsonObject) -> Unit) {
    // Only commit well-formed, in-range numbers upstream (else drop the key).
    // Out-of-range shows an inline error instead.
    val key = def.key
    // Keyed on the field key so switching to another field starts fresh text; whole numbers drop
    // the ".0" (5.0 shows "5", 2.5 shows "2.5").
    val text = remember(key) { mutableStateOf((num(value, key)?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() }) ?: "") }
    // Resync the typed text when the stored answer changes from outside.
    LaunchedEffect(value[key]) {
        val n = num(value, key)
        // Compares by parsed value, so typing "3." is not rewritten when the stored 3 comes back,
        // while an outside change replaces the text.
        if (n != text.value.toDoubleOrNull()) text.value = n?.let { if (it % 1.0 == 0.0) it.toLong().toString() else it.toString() } ?: ""
    }
    val t = text.value
    val min = def.min; val max = def.max
    val num = t.toDoubleOrNull()
    // Empty text is never an error: a blank field just means no answer.
    val invalid = t.isNotEmpty() && (num == null || (min != null && num < min) || (max != null && num > max))
    val supporting: (@Composable () -> Unit)? = if (invalid) {
        { Text(listOfNotNull(min?.let { "min ${it.toLong()}" }, max?.let { "max ${it.toLong()}" }).joinToString(", ")) }
    } else null
    // Accepted numbers are stored as JSON strings in the same whole-number form, so 7.0 is stored
    // as "7".
    OutlinedTextField(
        value = t, onValueChange = { s ->
            text.value = s
            val parsed = s.toDoubleOrNull()
            when {
                // Clearing the field removes the key rather than storing an empty value.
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
