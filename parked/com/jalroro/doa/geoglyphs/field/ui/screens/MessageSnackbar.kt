package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState

/**
 * Suspends until the snackbar is dismissed or times out.
 */
suspend fun showMessage(snack: SnackbarHostState, msg: String) {
    snack.showSnackbar(msg)
}
