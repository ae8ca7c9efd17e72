/*
 * Draws one site card's row for a FormRecord: a status dot from its fill status, a text column
 * with the title and a subtitle, and a stage label. As a ColumnScope extension it can only be
 * called inside a column.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.StatusDot
import com.jalroro.doa.geoglyphs.field.ui.t

@Composable
internal fun ColumnScope.SiteCardContent(record: FormRecord) {
    Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        StatusDot(record.fillStatus, size = 14)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives this column the leftover width, so the stage label stays at the row's
        // end.
        Column(Modifier.weight(1f)) {
            Text(record.title, style = MaterialTheme.typography.titleMedium)
            // Null parts are dropped and answer values lose surrounding double quotes, so code
            // K12, district "Pune" and no taluka give K12 · Pune.
            Text(
                listOfNotNull(
                        record.code,
                        record.answers["district"]?.toString()?.trim('"'),
                        record.answers["taluka"]?.toString()?.trim('"'),
                    )
                    .joinToString(" · "),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Text(t(record.stage.name), fontSize = 11.sp, color = Palette.accent)
    }
}
