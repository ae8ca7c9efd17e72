package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.HNode
import com.jalroro.doa.geoglyphs.field.data.addChild

/** Adds an ENTRY child of the given type under the zone and opens it; a failure is shown in the snackbar. */
internal suspend fun addChildAndOpen(
    app: FieldApp,
    zone: HNode,
    type: String,
    open: (String) -> Unit,
    snack: SnackbarHostState,
) {
    // runCatching turns a missing zone or any failure from the repo into a snackbar message
    // instead of a crash.
    runCatching {
        // The zone is re-read by id, so a zone that is not stored on the phone fails here.
        app.repo.addChild(app.repo.get(zone.id) ?: error("Sync first to get this zone on the phone"), "ENTRY", type)
    }.onSuccess { open(it.id) }.onFailure { snack.showSnackbar(it.message ?: "Could not add") }
}
