package com.jalroro.doa.geoglyphs.field.ui.screens

import android.net.Uri
import com.jalroro.doa.geoglyphs.field.FieldApp

// Reads the picked file fully into memory.
suspend fun readSitesBytes(app: FieldApp, uri: Uri): ByteArray =
    app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
