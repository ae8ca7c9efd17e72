/*
 * Defines two Compose screens: one shows pending sync counts, runs a sync and lists conflicting
 * records, and the other lists catalog models with download, import, use and delete actions. Both
 * get the app object from LocalApp, observe state flows with collectAsState and run long work in
 * coroutines from rememberCoroutineScope, so that work is tied to the screen's composition. Sync
 * figures are re-read from the repository each time its change flow emits. Model install state is
 * re-read when download progress changes or when a local tick counter changes; the counter is
 * passed to the download and import helpers and bumped directly on delete.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.ai.LocalModel
import com.jalroro.doa.geoglyphs.field.ai.ModelCatalog
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.ui.InfoBox
import com.jalroro.doa.geoglyphs.field.ui.FormCard
import com.jalroro.doa.geoglyphs.field.ui.Palette
import com.jalroro.doa.geoglyphs.field.ui.Screen
import com.jalroro.doa.geoglyphs.field.ui.SectionTitle
import com.jalroro.doa.geoglyphs.field.ui.glass
import com.jalroro.doa.geoglyphs.field.ui.t
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Counts and conflicts are held in local state and re-queried from the repository rather than
 * taken from the change value itself; the sync button and result box follow the sync engine's
 * state.
 */
@Composable
fun SyncScreen(onBack: () -> Unit, onOpenSite: (String) -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val sync by app.sync.state.collectAsState()
    val changes by app.repo.changes.collectAsState()
    var counts by remember { mutableStateOf(Triple(0, 0, 0)) }
    var conflicts by remember { mutableStateOf<List<FormRecord>>(emptyList()) }
    // Keyed on changes, so the effect restarts and queries both counts and conflicts again
    // whenever the repository emits a new change value, and also once on first composition.
    LaunchedEffect(changes) {
        counts = app.repo.counts()
        conflicts = app.repo.conflicts()
    }
    Screen(t("sync"), onBack = onBack) { mod ->
        Column(mod.verticalScroll(rememberScrollState()).padding(14.dp).glass().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val lastSync = app.session.lastSync
            // A lastSync of 0 means no sync has happened yet; any other value is read as epoch
            // milliseconds and formatted in the default locale with a medium date and a short
            // time.
            Text("${t("lastSync")}: ${if (lastSync == 0L) t("never") else DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(lastSync))}")
            // The Triple is read in order: first is pending forms, second is pending media, third
            // is pending actions.
            CountRow(t("pendingForms"), counts.first)
            CountRow(t("pendingMedia"), counts.second)
            CountRow(t("pendingActions"), counts.third)
            // The button is disabled while the engine is Running, so a second tap cannot launch
            // another sync; during that time the icon and label are replaced by a spinner.
            Button(
                onClick = { scope.launch { syncNowFor(app) } },
                enabled = sync !is SyncEngine.State.Running,
                modifier = Modifier.fillMaxWidth().height(52.dp),
            ) {
                if (sync is SyncEngine.State.Running) CircularProgressIndicator(Modifier.size(20.dp), color = Palette.onAccent, strokeWidth = 2.dp)
                else { Icon(Icons.Default.Sync, null); Spacer(Modifier.width(8.dp)); Text(t("syncNow")) }
            }
            // The delegated sync property cannot be smart cast, so it is copied to a local val
            // before the Failed and Done checks.
            val s = sync
            // Only Failed and Done show a box; every other state shows nothing here.
            if (s is SyncEngine.State.Failed) InfoBox(s.message, Palette.dangerTint, Palette.danger)
            else if (s is SyncEngine.State.Done) InfoBox("✓ ${s.sent} ↑  ${s.received} ↓", Palette.successTint, Palette.success)
            if (conflicts.isNotEmpty()) {
                SectionTitle(t("conflicts"))
                // Each conflicting record gets a card that opens its site by record id, and a
                // discard button that launches discardConflictAndSync in the screen's scope.
                conflicts.forEach { record ->
                    FormCard(record, record.conflict) { onOpenSite(record.id) }
                    TextButton(onClick = { scope.launch { discardConflictAndSync(app, record) } }, content = ComposableSingletonsSyncAndModels.discardLabel)
                }
            }
        }
    }
}

/**
 * A count of zero or less is shown in the success colour, and any positive count in the warning
 * colour.
 */
@Composable private fun CountRow(label: String, n: Int) = Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
    Text(label, modifier = Modifier.weight(1f))
    Text("$n", color = if (n > 0) Palette.warn else Palette.success, fontWeight = FontWeight.Bold)
}

@Composable
fun ModelsScreen(onBack: () -> Unit) {
    val app = LocalApp.current
    val models = app.ai.models
    val scope = rememberCoroutineScope()
    val progress by models.progress.collectAsState()
    // Seeded once from the session, then kept in step only by the Use and Delete handlers below; a
    // session change made elsewhere is not seen while this screen stays composed.
    var active by remember { mutableStateOf(app.session.activeModel) }
    // Remembers which model the file picker was opened for, because the picker's result callback
    // receives only the chosen URI.
    var pickTarget by remember { mutableStateOf<LocalModel?>(null) }
    val tick = remember { mutableStateOf(0) }
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val model = pickTarget
        // A null uri, such as when the picker is dismissed, skips the import.
        if (uri != null && model != null) scope.launch { importAndBump(models, model, uri, tick) }
    }
    val ram = models.deviceRamGb()
    Screen(t("models"), onBack = onBack) { mod ->
        Column(mod.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // Locale.ROOT keeps the decimal separator a dot; free space uses integer division by
            // 10^9, so 2_500_000_000 bytes shows as 2 GB.
            InfoBox("${t("ram")} ${"%.1f".format(Locale.ROOT, ram)} GB RAM · ${models.freeSpaceBytes() / 1_000_000_000} GB free. ${t("wifiNote")}")
            ModelCatalog.models.forEach { model ->
                val installed = remember(tick.value, progress) { models.installed(model) }
                // Progress is a single value for whichever model is in flight; matching modelId
                // keeps the other cards from reacting to it.
                val p = progress?.takeIf { it.modelId == model.id }
                // Counts as downloading only between the first byte and completion: done 0 gives
                // false, done 400 of 1000 gives true, and done 1000 gives false.
                val downloading = p != null && !p.finished && p.error == null && p.done < p.total && p.done > 0
                Card(colors = CardDefaults.cardColors(containerColor = Palette.glass)) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(model.name, style = MaterialTheme.typography.titleMedium, color = Palette.ink)
                        // Sizes use integer division into decimal megabytes, so 1_500_000_000
                        // bytes shows as 1500 MB.
                        Text("${model.sizeBytes / 1_000_000} MB · ${model.license} · ${if (model.audio) "speech + photos + text" else "text"}", fontSize = 12.sp)
                        Text(model.note, fontSize = 13.sp)
                        if (!models.fits(model)) Text(t("tooSmall"), color = Palette.danger, fontSize = 12.sp)
                        // The downloading check requires done > 0 and done < total, so total is
                        // nonzero here; 250 of 1000 draws as 0.25.
                        if (downloading) LinearProgressIndicator(progress = { p!!.done.toFloat() / p.total }, modifier = Modifier.fillMaxWidth())
                        p?.error?.let { Text(it, color = Palette.danger, fontSize = 12.sp) }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            if (installed) {
                                // An installed model that is active shows an in-use label;
                                // otherwise Use stores its id in the session and in local state,
                                // then calls release on app.ai.device.
                                if (active == model.id) Text("✓ ${t("inUse")}", modifier = Modifier.padding(top = 10.dp), color = Palette.success, fontWeight = FontWeight.SemiBold)
                                else Button(onClick = { app.session.activeModel = model.id; active = model.id; app.ai.device.release() }, content = ComposableSingletonsSyncAndModels.useLabel)
                                // Clears the active model only when the deleted one was in use;
                                // tick.value++ forces installed to be re-read.
                                OutlinedButton(onClick = { models.delete(model); if (active == model.id) { app.session.activeModel = null; active = null }; app.ai.device.release(); tick.value++ }, content = ComposableSingletonsSyncAndModels.deleteLabel)
                            } else {
                                // Disabled while this model's download counts as in progress by
                                // the rule above.
                                Button(enabled = !downloading, onClick = { scope.launch { downloadAndBump(models, model, tick) } }, content = ComposableSingletonsSyncAndModels.downloadLabel)
                                OutlinedButton(onClick = { pickTarget = model; picker.launch(arrayOf("*/*")) }, content = ComposableSingletonsSyncAndModels.importFileLabel)
                            }
                        }
                    }
                }
            }
            // Fixed attribution line shown under the model list.
            Text("Runtime: LiteRT-LM (Apache-2.0). Models from huggingface.co/litert-community.", color = Palette.muted, fontSize = 11.sp)
        }
    }
}
