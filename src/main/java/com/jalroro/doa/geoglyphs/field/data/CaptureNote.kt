/*
 * Serializable captured note; source defaults to "typed" and the timestamp to construction time in
 * epoch milliseconds.
 */
package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

@Serializable
data class CaptureNote(
    val id: String,
    val text: String,
    val source: String = "typed",
    val at: Long = System.currentTimeMillis(),
)
