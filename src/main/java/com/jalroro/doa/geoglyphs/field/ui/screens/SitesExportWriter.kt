package com.jalroro.doa.geoglyphs.field.ui.screens

import android.net.Uri
import com.jalroro.doa.geoglyphs.field.FieldApp

// Streams the sites export into the picked document and returns the exported count.
suspend fun exportSitesTo(app: FieldApp, uri: Uri): Long =
    app.contentResolver.openOutputStream(uri)!!.use { app.api.exportSites(it) }
