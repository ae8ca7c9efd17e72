/*
 * Deletes one media item by passing it to the repository's removeMedia.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.MediaItem

internal suspend fun deleteMediaItem(app: FieldApp, item: MediaItem) {
    app.repo.removeMedia(item)
}
