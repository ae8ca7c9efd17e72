package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.obj
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.t
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// Multi-select checkbox list; selected options may carry a distance stored under "<key>Distance".
@Composable private fun Multi(f: FieldDef, a: JsonObject, enabled: Boolean, onChange: (JsonObject) -> Unit) {
    // A missing distance object is read as an empty map.
    val sel = list(a, f.key); val dist = obj(a, f.key + "Distance") ?: JsonObject(emptyMap())
    Column {
        for (opt in f.options) {
            val on = sel.contains(opt)
            Row(Modifier.fillMaxWidth().clickable(enabled = enabled) {
                val n = if (on) sel - opt else sel + opt
                // An empty selection is passed as null rather than an empty array.
                var v = a.with(f.key, n.ifEmpty { null }?.let { JsonArray(it.map(::JsonPrimitive)) })
                // Unchecking also drops that option's distance, so no distance outlives its
                // selection; an emptied map is passed as null. Checking adds no distance entry.
                if (on && f.distanceFor) { val dd = JsonObject(dist - opt); v = v.with(f.key + "Distance", dd.takeIf { it.isNotEmpty() }) }
                onChange(v)
            }, verticalAlignment = Alignment.CenterVertically) {
                // With a null handler, clicks go to the row's clickable, so the row and the box
                // toggle the same way.
                Checkbox(checked = on, onCheckedChange = null, enabled = enabled)
                Text(opt, fontSize = 16.sp)
            }
            if (on && f.distanceFor) {
                val cur = dist.str(opt).orEmpty()
                // A blank entry drops that option's distance instead of storing whitespace.
                OutlinedTextField(
                    value = cur, onValueChange = { v -> val dd = if (v.isBlank()) JsonObject(dist - opt) else JsonObject(dist + (opt to JsonPrimitive(v))); onChange(a.with(f.key + "Distance", dd.takeIf { it.isNotEmpty() })) },
                    label = { Text(t("distanceFrom") + " " + opt.lowercase()) }, placeholder = { Text("e.g. 45 m") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(start = 40.dp, bottom = 6.dp), enabled = enabled,
                )
            }
        }
    }
}
