/*
 * Immutable comment linked to a form through formId; the dirty flag defaults to false.
 */
package com.jalroro.doa.geoglyphs.field.data

data class Comment(
    val id: String,
    val formId: String,
    val author: String,
    val role: String,
    val text: String,
    val at: Long,
    val dirty: Boolean = false,
)
