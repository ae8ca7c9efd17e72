/*
 * Runs the sites export on the IO dispatcher, reports success or the error message through a
 * snackbar, then clears the caller's busy flag.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Off-loads the export → file stream, confirms with a snackbar, and restores the busy flag.
internal suspend fun runSitesExport(
    app: FieldApp,
    uri: Uri,
    snack: SnackbarHostState,
    exportedMsg: String,
    busy: MutableState<Boolean>,
) {
    // Errors from opening or writing the document are caught here and shown as a snackbar message
    // instead of being thrown to the caller.
    runCatching { withContext(Dispatchers.IO) { exportSitesTo(app, uri) } }
        .onSuccess { snack.showSnackbar(exportedMsg) }
        .onFailure { snack.showSnackbar(Api.message(it)) }
    // Runs after either branch, and only after showSnackbar has finished suspending, so the flag
    // stays true while the message is on screen.
    busy.value = false
}
