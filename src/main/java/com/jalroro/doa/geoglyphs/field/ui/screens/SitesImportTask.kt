/*
 * Reads the picked sites file off the main thread, uploads its bytes to the import endpoint and
 * turns the JSON report into screen state: an error list, a summary line and a refreshed site
 * count. A failed read or upload shows a snackbar instead.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.net.Uri
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray

suspend fun importSitesTask(
    app: FieldApp,
    uri: Uri,
    importedWord: String,
    addedWord: String,
    updatedWord: String,
    errors: MutableState<List<String>>,
    resultText: MutableState<String>,
    count: MutableState<Int>,
    snack: SnackbarHostState,
    busy: MutableState<Boolean>,
) {
    runCatching {
        // Reading a content Uri blocks, so it runs on the IO dispatcher.
        val bytes = withContext(Dispatchers.IO) { readSitesBytes(app, uri) }
        app.api.importSites(bytes)
    }.onSuccess { json ->
        // The import report lists failed sources under "errors"; any of them suppress the summary.
        errors.value = json["errors"]?.jsonArray
            ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            ?: emptyList()
        // When errors are reported, resultText keeps its previous value.
        if (errors.value.isEmpty()) {
            // A missing or non-integer field counts as 0, so {"added":3} with words "Imported",
            // "added", "updated" yields "Imported: 3 added, 0 updated".
            val added = (json["added"] as? JsonPrimitive)?.intOrNull ?: 0
            val updated = (json["updated"] as? JsonPrimitive)?.intOrNull ?: 0
            resultText.value = "$importedWord: $added $addedWord, " +
                "$updated $updatedWord"
            // Refresh the cached catalog so the site count is current.
            runCatching { app.api.catalog() }.onSuccess { fresh ->
                app.repo.saveCatalog(fresh)
                // A failed catalog fetch leaves count unchanged and shows nothing.
                count.value = app.repo.catalogSites().size
            }
        }
    }.onFailure { e ->
        snack.showSnackbar(Api.message(e))
    }
    // showSnackbar suspends until the message is dismissed, so after a failure busy clears only
    // then.
    busy.value = false
}
