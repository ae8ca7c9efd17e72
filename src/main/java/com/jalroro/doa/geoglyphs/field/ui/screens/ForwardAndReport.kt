/*
 * Forwards the record with a note through the repository. Any thrown failure is caught and shown
 * in a snackbar with text from Api.message, while success shows nothing.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.forward

internal suspend fun forwardAndReport(app: FieldApp, record: FormRecord, note: String, snack: SnackbarHostState) {
    runCatching { app.repo.forward(record, note) }.onFailure { snack.showSnackbar(Api.message(it)) }
}
