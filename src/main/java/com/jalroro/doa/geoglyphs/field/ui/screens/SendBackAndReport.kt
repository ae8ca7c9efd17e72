/*
 * Sends the record back to stage to with the reason text, and calls onBack only on success. A
 * failure shows Api.message in a snackbar instead.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.sendBack
import com.jalroro.doa.geoglyphs.field.domain.Stage

internal suspend fun sendBackAndReport(app: FieldApp, record: FormRecord, to: Stage, reason: MutableState<String>, onBack: () -> Unit, snack: SnackbarHostState) {
    // reason.value is read once, when the request starts.
    runCatching { app.repo.sendBack(record, to, reason.value) }
        .onFailure { snack.showSnackbar(Api.message(it)) }
        .onSuccess { onBack() }
}
