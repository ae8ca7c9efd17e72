/*
 * Builds a form's thumbnail from its first stored photo that still exists on disk.
 */
package com.jalroro.doa.geoglyphs.field.ui

import android.graphics.Bitmap

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.capture.Photos
import com.jalroro.doa.geoglyphs.field.data.FormRecord

import java.io.File

internal suspend fun formThumbBitmap(app: FieldApp, f: FormRecord): Bitmap? {
    // Photo paths missing on disk are skipped. If none remain, null is returned without calling
    // Photos.thumbnail.
    return app.repo.media(f.id, "PHOTO").firstOrNull { File(it.path).exists() }?.let { Photos.thumbnail(it.path, 200) }
}
