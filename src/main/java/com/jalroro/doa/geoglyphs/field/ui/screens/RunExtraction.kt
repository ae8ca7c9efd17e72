package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.ai.ExtractRequest
import com.jalroro.doa.geoglyphs.field.ai.ExtractResult
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import com.jalroro.doa.geoglyphs.field.schema.FormDef

import java.io.File

internal suspend fun runExtraction(
    app: FieldApp,
    id: String,
    def: FormDef,
    lang: String,
    draft: MutableState<String>,
    recordings: MutableState<List<MediaItem>>,
    photos: MutableState<List<MediaItem>>,
    result: MutableState<ExtractResult?>,
    running: MutableState<Boolean>,
) {
    // The id must name a stored record, or !! throws before any state changes.
    val record = app.repo.get(id)!!
    // Saved notes followed by the current draft, if it is not blank.
    val allNotes = listOfNotNull(
        record.notes.map { it.text },
        listOf(draft.value).filter { it.isNotBlank() },
    ).flatten().joinToString("\n")
    // Only the newest recording is sent as the audio, and there is none when the list is
    // empty.
    val audio = recordings.value.lastOrNull()?.let { File(it.path) }
    result.value =
        app.ai.run(
            ExtractRequest(
                formType = record.type,
                def = def,
                text = allNotes,
                audio = audio,
                images = photos.value.map { File(it.path) },
                lang = lang,
                existing = record.answers,
            ),
        )
    // Running is cleared only after the result has been stored.
    running.value = false
}
