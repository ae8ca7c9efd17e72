package com.jalroro.doa.geoglyphs.field.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.R
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.domain.Stage

/** A rounded translucent card surface. */
@Composable
fun Modifier.glass(radius: Dp = 22.dp): Modifier = clip(RoundedCornerShape(radius)).background(Palette.glass)

/** The plain background behind every screen. */
@Composable
fun Backdrop() {
    Box(Modifier.fillMaxSize().background(Palette.bg))
}

/** Title bar: back arrow, title and subtitle, the screen's actions and the language switch. */
@Composable
fun AppHeader(
    title: String,
    subtitle: String?,
    onBack: (() -> Unit)?,
    lang: String,
    onLang: (String) -> Unit,
    showLang: Boolean,
    actions: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) IconButton(onClick = onBack) { ComposableSingletonsComponents.backIcon() }
        else Spacer(Modifier.width(8.dp))
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleLarge, color = Palette.ink)
            if (subtitle != null) Text(subtitle, fontSize = 13.sp, color = Palette.muted)
        }
        actions()
        if (showLang) LANGS.forEach { (code, label) ->
            TextButton(onClick = { onLang(code) }) {
                Text(label, color = if (code == lang) Palette.accent else Palette.muted,
                    fontWeight = if (code == lang) FontWeight.Bold else FontWeight.Normal)
            }
        }
    }
}

@Composable
fun OfflineBanner() {
    Text(t("offline"), Modifier.fillMaxWidth().background(Palette.warnTint).padding(horizontal = 16.dp, vertical = 8.dp),
        color = Palette.warn, fontSize = 13.sp)
}

/** How many changes wait to sync; a tap opens the sync screen. */
@Composable
fun SyncBar(pending: Int, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(Palette.infoTint).clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("$pending ${t("waiting")}", Modifier.weight(1f), color = Palette.info, fontSize = 13.sp)
        Text(t("syncNow"), color = Palette.info, fontWeight = FontWeight.SemiBold, fontSize = 13.sp)
    }
}

/** The department's and the maker's marks under every screen. */
@Composable
fun BrandFooter() {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.doa_emblem), t("doa"), Modifier.size(24.dp))
        Column(Modifier.weight(1f).padding(horizontal = 8.dp)) {
            Text("${t("appName")} · ${t("appSub")}", fontSize = 11.sp, color = Palette.ink)
            Text("${t("govt")} · ${t("culture")}", fontSize = 10.sp, color = Palette.muted)
        }
        Text(t("poweredBy"), fontSize = 10.sp, color = Palette.muted)
        Image(painterResource(R.drawable.jalroro_mark), null, Modifier.padding(start = 4.dp).size(18.dp))
    }
}

@Composable
fun InfoBox(text: String, bg: Color = Palette.infoTint, fg: Color = Palette.ink) {
    Text(text, Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(bg).padding(12.dp), color = fg, fontSize = 14.sp)
}

@Composable
fun SectionTitle(text: String) {
    Text(text, Modifier.padding(top = 8.dp), style = MaterialTheme.typography.titleMedium, color = Palette.ink)
}

/** A form in a list: status dot, title, code and stage; a tap opens it. */
@Composable
fun FormCard(record: FormRecord, subtitle: String? = null, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().glass(16.dp).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        StatusDot(record.fillStatus, size = 12)
        Column(Modifier.weight(1f)) {
            Text(record.title, fontWeight = FontWeight.SemiBold, color = Palette.ink)
            Text(listOfNotNull(record.code, subtitle).joinToString(" · "), fontSize = 12.sp, color = Palette.muted)
        }
        StageChip(record.stage)
    }
}

/** Grey before any answer, yellow while filling, green when complete. */
@Composable
fun StatusDot(status: String?, size: Int) {
    val c = when (status) {
        "COMPLETE" -> Palette.StatusGreen
        "IN_PROGRESS" -> Palette.StatusYellow
        else -> Palette.StatusGrey
    }
    Box(Modifier.size(size.dp).clip(CircleShape).background(c))
}

@Composable
fun StageChip(stage: Stage) {
    val (bg, fg) = when (stage) {
        Stage.DRAFT -> Palette.surface2 to Palette.ink
        Stage.APPROVED -> Palette.successTint to Palette.success
        else -> Palette.infoTint to Palette.info
    }
    Text(t(stage.name), Modifier.clip(RoundedCornerShape(10.dp)).background(bg).padding(horizontal = 8.dp, vertical = 3.dp),
        color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
}

/** The form's first photo, or a plain tile while it has none. */
@Composable
fun FormThumb(form: FormRecord, size: Dp) {
    val app = LocalApp.current
    var bmp by remember(form.id) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(form.id) { bmp = formThumbBitmap(app, form) }
    val m = Modifier.size(size).clip(RoundedCornerShape(10.dp))
    bmp?.let { Image(it.asImageBitmap(), null, m, contentScale = ContentScale.Crop) }
        ?: Box(m.background(Palette.surface2))
}

/** Mandatory and all-field progress, each with its "filled/total" count. */
@Composable
fun CompletenessBars(mandatoryPct: Int, allPct: Int, detail: Pair<String, String>) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf(Triple(t("mandatory"), mandatoryPct, detail.first), Triple(t("allFields"), allPct, detail.second)).forEach { (label, pct, d) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(label, Modifier.width(96.dp), fontSize = 12.sp, color = Palette.muted)
                LinearProgressIndicator(progress = { pct / 100f }, Modifier.weight(1f), color = Palette.success, trackColor = Palette.surface2)
                Text(d, Modifier.padding(start = 8.dp), fontSize = 12.sp, color = Palette.muted)
            }
        }
    }
}
