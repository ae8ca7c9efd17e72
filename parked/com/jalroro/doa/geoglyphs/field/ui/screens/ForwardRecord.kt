package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.FormRecord

private suspend fun forwardRecord(
    app: FieldApp, record: FormRecord, note: String, snack: SnackbarHostState,
) {
    // Failures are caught and shown in the snackbar, so the caller never sees them.
    runCatching { app.repo.forward(record, note) }
        .onFailure { snack.showSnackbar(Api.message(it)) }
}
