/*
 * Removes one media item through the app repository, and any failure propagates to the caller.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.MediaItem

internal suspend fun removeMediaItem(app: FieldApp, item: MediaItem) {
    app.repo.removeMedia(item)
}
