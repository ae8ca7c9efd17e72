package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.data.Comment
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.domain.Action
import com.jalroro.doa.geoglyphs.field.domain.Completeness
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.SectionTitle
import com.jalroro.doa.geoglyphs.field.ui.t
import java.text.DateFormat
import java.util.Date

// Review section: the mandatory-field check, the comments list, the comment field
// and the submit and forward actions.
@Composable
private fun ReviewPage(
    record: FormRecord,
    result: Completeness.Result,
    fields: List<FieldDef>,
    jump: (FieldDef) -> Unit,
    actions: List<Action>,
    onSubmit: () -> Unit,
    onForward: (String) -> Unit,
    onSendBack: () -> Unit,
    onComment: (String) -> Unit,
    comments: List<Comment>,
) {
    // The draft comment is held with remember, so it lasts only while this page stays in
    // composition and is not restored after the page is recreated.
    var text by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SectionTitle(t("reviewSubmit"))
        if (result.missingMandatory.isEmpty()) {
            InfoBox(t("allMandatoryDone"), Palette.successTint, Palette.success)
        } else {
            Text(t("missing"), color = Palette.danger, fontWeight = FontWeight.SemiBold)
            result.missingMandatory.forEach { def ->
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Palette.dangerTint)
                        .clickable { jump(def) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Default.ErrorOutline, null, tint = Palette.danger,
                        modifier = Modifier.size(18.dp),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(def.label, modifier = Modifier.weight(1f))
                    // Every missing row calls jump when tapped, but the "open" hint appears only
                    // for fields contained in fields.
                    if (def in fields) Text(t("open"), color = Palette.accent, fontSize = 12.sp)
                }
            }
        }

        if (Action.SUBMIT in actions) {
            // Enabled state follows result.canSubmit rather than the missing list, so the button
            // may stay disabled even when no mandatory field is listed.
            Button(
                onClick = onSubmit, enabled = result.canSubmit,
                modifier = Modifier.fillMaxWidth().height(52.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Palette.success),
            ) {
                Icon(Icons.Default.CloudUpload, null)
                Spacer(Modifier.width(8.dp))
                Text(t("submit"))
            }
        }

        // Existing comments are shown even without forward or approve rights, so earlier remarks
        // stay readable.
        if (Action.FORWARD in actions || Action.APPROVE in actions || comments.isNotEmpty()) {
            HorizontalDivider()
            SectionTitle(t("comments"))
            comments.forEach { c ->
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Palette.surface2)
                        .padding(10.dp),
                ) {
                    Text(
                        "${c.author} · ${t(c.role)} · " + DateFormat.getDateTimeInstance(
                            DateFormat.SHORT, DateFormat.SHORT
                        ).format(Date(c.at)),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp,
                    )
                    Text(c.text)
                }
            }
        }
        if (Action.FORWARD in actions || Action.APPROVE in actions) {
            OutlinedTextField(
                value = text, onValueChange = { text = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(t("comment")) },
                minLines = 2,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The draft is cleared on every click, whether or not a comment was sent.
                OutlinedButton(
                    onClick = { if (text.isNotBlank()) onComment(text); text = "" },
                    enabled = text.isNotBlank(),
                ) {
                    Text(t("comment"))
                }
                // Sending back does not pass the draft text, so any typed comment stays in the
                // field.
                OutlinedButton(onClick = onSendBack) {
                    Text(t("sendBack"), color = Palette.warning)
                }
                // Forward or approve needs a non-blank draft, which goes to onForward as the
                // comment. The button stays enabled, a blank draft makes the click do nothing, and
                // the draft is not cleared here.
                Button(
                    onClick = { if (text.isNotBlank()) onForward(text) },
                    colors = ButtonDefaults.buttonColors(containerColor = Palette.success),
                ) {
                    // When both APPROVE and FORWARD are allowed, the label shows "approve", but
                    // the click still calls onForward.
                    Text(t(if (Action.APPROVE in actions) "approve" else "forward"))
                }
            }
        }
    }
}
