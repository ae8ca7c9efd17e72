/*
 * Discards a media item by asking the repository to remove it through removeMedia.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.MediaItem

internal suspend fun discardMediaItem(app: FieldApp, item: MediaItem) {
    app.repo.removeMedia(item)
}
