/*
 * Merges picked answers into a stored record, notes which keys came from picks under "_ai", saves
 * the record, starts a sync and then opens the form.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.with

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

internal suspend fun saveAnswersAndOpen(
    app: FieldApp,
    id: String,
    picked: Map<String, JsonElement>,
    openForm: () -> Unit,
) {
    val record = app.repo.get(id)!!
    var answers = record.answers
    picked.forEach { (key, value) -> answers = answers.with(key, value) }
    // Track the picked keys under "_ai", leaving out distance fields.
    val suggested = (answers.list("_ai") + picked.keys.filter { !it.endsWith("Distance") }).distinct()
    // For example, a stored "_ai" of [height] with picks height and widthDistance stays [height],
    // because distinct drops the repeat.
    answers = answers.with("_ai", JsonArray(suggested.map { JsonPrimitive(it) }))
    // The save is awaited before the sync kick and openForm, so the form opens only after the
    // write finishes.
    app.repo.saveAnswers(record, answers)
    SyncEngine.kick(app)
    openForm()
}
