package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed or its action is used.
 */
internal suspend fun showSnackbarMessage(state: SnackbarHostState, msg: String) {
    state.showSnackbar(msg)
}
