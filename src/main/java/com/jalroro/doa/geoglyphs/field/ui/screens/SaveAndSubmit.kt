/*
 * Saves a record's current answers and submits the saved record, starting a sync and usually
 * navigating back when submission succeeds.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

internal suspend fun saveAndSubmit(
    app: FieldApp,
    record: FormRecord,
    saveJob: MutableState<Job?>,
    answers: MutableState<JsonObject>,
    onBack: () -> Unit,
    snack: SnackbarHostState,
) {
    // Waits for any pending save job so that it finishes before this final save.
    saveJob.value?.join()
    // This save is not inside runCatching, so a save failure propagates instead of showing a
    // snackbar.
    val saved = app.repo.saveAnswers(record, answers.value)
    runCatching { app.repo.submit(saved) }.onSuccess {
                SyncEngine.kick(app)
                // PREFORM records stay on this screen after submitting, and every other type goes
                // back.
                if (record.type != "PREFORM") onBack()
            }.onFailure { snack.showSnackbar(Api.message(it)) }
}
