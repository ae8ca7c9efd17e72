/*
 * Serializable holder pairing a list of DeleteItem entries with string-keyed counts and photo and
 * audio totals.
 */
package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still succeeds when any field is missing from the
 * input.
 */
@Serializable
data class DeletePreview(
    val forms: List<DeleteItem> = emptyList(),
    val count: Map<String, Int> = emptyMap(),
    val photos: Int = 0,
    val audio: Int = 0,
)
