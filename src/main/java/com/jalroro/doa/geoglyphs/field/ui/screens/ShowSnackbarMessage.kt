package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState

/** Shows [msg] in a snackbar with the default action, dismiss and duration settings.
 *  Callers run it in a coroutine since showing a snackbar suspends. */
suspend fun showSnackbarMessage(snack: SnackbarHostState, msg: String) {
    // Suspends until the snackbar closes; the returned result is ignored.
    snack.showSnackbar(msg)
}
