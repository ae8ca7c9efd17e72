package com.jalroro.doa.geoglyphs.field.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
private fun Secondary(label: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(
        modifier.height(52.dp).clip(RoundedCornerShape(12.dp)).background(InkPaper)
            .clickable(onClick = onClick), contentAlignment = Alignment.Center
    ) { Text(label, color = T.ink, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
}

/**
 * Draws an L-shaped bracket at each corner, on top of the content.
 */
private fun Modifier.glyphCorners(): Modifier = drawWithCache {
    // Sized from the shorter side so brackets stay in proportion; a 192-pixel square gets arms of
    // about 30.7 pixels. Recomputed only when the size changes.
    val arm = size.minDimension * 0.16f
    val w = 3f
    val c = InkGlyphLine
    onDrawWithContent {
        drawContent()
        // The 14 inset is in raw pixels, not dp, so it looks smaller on denser screens.
        val x1 = 14f; val y1 = 14f
        val x2 = size.width - 14f; val y2 = size.height - 14f
        listOf(
            Offset(x1, y1) to Pair(Offset(x1 + arm, y1), Offset(x1, y1 + arm)),
            Offset(x2, y1) to Pair(Offset(x2 - arm, y1), Offset(x2, y1 + arm)),
            Offset(x1, y2) to Pair(Offset(x1 + arm, y2), Offset(x1, y2 - arm)),
            Offset(x2, y2) to Pair(Offset(x2 - arm, y2), Offset(x2, y2 - arm)),
        ).forEach { (corner, pts) ->
            drawLine(c, corner, pts.first, w, cap = StrokeCap.Round)
            drawLine(c, corner, pts.second, w, cap = StrokeCap.Round)
        }
    }
}

@Composable
fun Thumb(m: MediaItem, onRemove: (() -> Unit)?) {
    // Keying on the path resets to null, so a new item never shows the previous item's bitmap
    // while loading.
    val thumb = remember(m.path) {
        mutableStateOf<Bitmap?>(null)
    }
    // Decode the preview off the main thread whenever the media path changes
    LaunchedEffect(m.path) {
        // A path change cancels this load. A null result leaves the box empty.
        thumb.value = withContext(Dispatchers.IO) { loadThumbnail(m) }
    }

    Box(Modifier.size(96.dp).clip(RoundedCornerShape(10.dp))) {
        thumb.value?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.size(96.dp),
                contentScale = ContentScale.Crop
            )
        }
        // A null callback hides the remove button entirely.
        if (onRemove != null) {
            IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(28.dp)) {
            }
        }
    }
}
