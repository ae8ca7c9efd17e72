package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.domain.Completeness
import com.jalroro.doa.geoglyphs.field.ui.CompletenessBars
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.StageChip
import com.jalroro.doa.geoglyphs.field.ui.StatusDot
import com.jalroro.doa.geoglyphs.field.ui.t

@Composable
private fun ColumnScope.RecordCardContent(site: String?, result: Completeness.Result, record: FormRecord) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // StatusDot gets the status as its enum name, so renaming a Completeness constant
            // changes what it receives.
            StatusDot(result.status.name, size = 14)
            Spacer(Modifier.width(8.dp))
            // Weight 1f gives the code column all width left after the dot, keeping StageChip at
            // the row's right end.
            Column(Modifier.weight(1f)) {
                Text(record.code, color = Palette.accent, fontWeight = FontWeight.Bold)
                if (record.provisional) {
                    Text(t("provisional"), fontSize = 11.sp,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            StageChip(record.stage)
        }
        // A null site drops the whole line, label included.
        if (site != null) Text("${t("site")}: $site", fontSize = 13.sp)

        // Mandatory counts come first in the pair, all-field counts second, e.g. "3/5" to "7/12".
        CompletenessBars(
            mandatoryPct = result.mandatoryPct,
            allPct = result.allPct,
            detail = "${result.mandatoryFilled}/${result.mandatoryTotal}" to
                "${result.allFilled}/${result.allTotal}",
        )

        // Conflict and sent-back note are independent, so both boxes can show, conflict first.
        record.conflict?.let { InfoBox(it, Palette.dangerTint, Palette.danger) }
        record.lastNote?.let {
            InfoBox("${t("sentBackNote")}: $it", Palette.warnTint, Palette.ink)
        }
    }
}
