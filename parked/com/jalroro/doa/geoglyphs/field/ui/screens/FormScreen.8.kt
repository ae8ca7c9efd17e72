package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.jalroro.doa.geoglyphs.field.data.Comment
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import com.jalroro.doa.geoglyphs.field.domain.Stage
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

// Small state readers and setters used by the form and review screens, plus the
// handlers that pass the review text on and then clear it.

private fun readLongState(state: State<Long>): Long = state.value

/**
 * Takes a non-null record; setSavedRecord is the variant that can reset the state to null.
 */
private fun setRecord(state: MutableState<FormRecord?>, record: FormRecord) {
    state.value = record
}

private fun setJsonObject(state: MutableState<JsonObject>, obj: JsonObject) {
    state.value = obj
}

private fun setSavedRecord(state: MutableState<FormRecord?>, record: FormRecord?) {
    state.value = record
}

private fun setMediaItems(state: MutableState<List<MediaItem>>, items: List<MediaItem>) {
    state.value = items
}

private fun setAnswers(state: MutableState<Map<String, String>>, answers: Map<String, String>) {
    state.value = answers
}

private fun setComments(state: MutableState<List<Comment>>, comments: List<Comment>) {
    state.value = comments
}

/**
 * Writes intValue so the index is stored without boxing.
 */
private fun setIndex(state: MutableIntState, index: Int) {
    state.intValue = index
}

private fun setJob(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

private fun setStage(state: MutableState<Stage?>, stage: Stage?) {
    state.value = stage
}

private fun setInput(state: MutableState<String>, text: String) {
    state.value = text
}

private fun reviewText(state: MutableState<String>): String = state.value

private fun setReviewText(state: MutableState<String>, text: String) {
    state.value = text
}

/**
 * The text is handed on before the field is cleared, so onSubmit gets the typed value; if onSubmit
 * throws, the field keeps its text.
 */
private fun submitReviewText(onSubmit: (String) -> Unit, state: MutableState<String>) {
    onSubmit(reviewText(state))
    setReviewText(state, "")
}

/**
 * Blank or whitespace-only text is passed on as null, so the handler sees no review; any other
 * text goes through untrimmed.
 */
private fun submitOptionalReviewText(onSubmit: (String?) -> Unit, state: MutableState<String>) {
    val text = reviewText(state)
    onSubmit(if (text.isBlank()) null else text)
    setReviewText(state, "")
}
