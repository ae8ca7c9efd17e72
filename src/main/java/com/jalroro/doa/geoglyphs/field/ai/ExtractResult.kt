package com.jalroro.doa.geoglyphs.field.ai

import kotlinx.serialization.json.JsonElement

/**
 * The orchestrator merges results by field key, keeping the primary engine's value first.
 */
data class ExtractResult(
    /** What produced this, e.g. "Cloud AI". */
    val engine: String,
    val fields: Map<String, JsonElement>,
    /** Set when the engine also did speech-to-text (so the UI can show/copy it). */
    val transcript: String? = null,
    /** Non-fatal note for the user, e.g. "No connection; using offline rules". */
    val warning: String? = null,
)
