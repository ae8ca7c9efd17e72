package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.t

// Draws a field's uppercase group, its label with unit and required mark,
// an AI-filled marker and a help hint.
@Composable
fun FieldLabel(f: FieldDef, ctx: FieldContext) {
    Column {
        // A null group draws no header line.
        f.group?.let { Text(it.uppercase(), color = Palette.warn, fontSize = 11.sp, fontWeight = FontWeight.SemiBold) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight with fill = false lets a long label shrink and wrap, so the required mark
            // stays in the row; label "Depth" with unit "m" reads "Depth (m)".
            Text(f.label + (f.unit?.let { " ($it)" } ?: ""), style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f, fill = false))
            if (f.required) Text(" *", color = Palette.danger, fontWeight = FontWeight.Bold)
        }
        // The marker shows only for keys listed in ctx.aiKeys.
        if (f.key in ctx.aiKeys) Row(verticalAlignment = Alignment.CenterVertically) {
            // No content description; the text beside the icon carries the meaning.
            Icon(Icons.Default.AutoAwesome, null, Modifier.size(14.dp), tint = Palette.warn)
            Text(" ${t("aiFilled")}", color = Palette.warn, fontSize = 12.sp)
        }
        f.hint?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
    }
}
