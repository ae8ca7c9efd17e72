package com.jalroro.doa.geoglyphs.field.ui.screens

import android.graphics.Bitmap
import com.jalroro.doa.geoglyphs.field.capture.Photos
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that decodes the thumbnail of a photo at the default size.
 */
internal fun thumbnailOf(item: MediaItem): suspend CoroutineScope.() -> Bitmap? = {
    Photos.thumbnail(item.path)
}
