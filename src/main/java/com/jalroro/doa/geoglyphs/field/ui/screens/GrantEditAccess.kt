/*
 * Grants a person edit access to a record and reports the outcome in a snackbar, starting a sync
 * only when the grant succeeds.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.Person
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.grantEdit

internal suspend fun grantEditAccess(
    app: FieldApp, record: FormRecord, person: Person, snack: SnackbarHostState,
) {
    // Any failure from the grant is caught here and shown as a snackbar message instead of
    // reaching the caller.
    runCatching { app.repo.grantEdit(record, person.id) }
        .onSuccess {
            snack.showSnackbar("${person.name}: ✓")
            // The sync starts only after the snackbar is dismissed or times out, because
            // showSnackbar suspends until then.
            SyncEngine.kick(app)
        }
        .onFailure { snack.showSnackbar(Api.message(it)) }
}
