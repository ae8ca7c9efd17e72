/*
 * Records one clip into a file, then stores it as audio media under the given id or deletes it if
 * too short. Failures show in a snackbar, and the recording flag is reset afterwards.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.capture.WavRecorder
import java.io.File

suspend fun recordAudio(
    recorder: WavRecorder,
    file: File,
    app: FieldApp,
    id: String,
    snack: SnackbarHostState,
    recording: MutableState<Boolean>,
) {
    // runCatching turns any exception from record into a failure result, so it reaches the
    // snackbar instead of the caller.
    val finished = runCatching { recorder.record(file) }
    finished.onSuccess { wav ->
        // Too-short clips are discarded instead of stored.
        if (wav.length() > 16044L) {
            app.repo.addMedia(id, "AUDIO", wav, "audio/wav", null, null)
        } else {
            wav.delete()
        }
    }
    finished.onFailure { snack.showSnackbar(it.message ?: "Recording failed") }
    // Runs after both branches, so the flag clears whether the clip was kept, deleted or failed.
    recording.value = false
}
