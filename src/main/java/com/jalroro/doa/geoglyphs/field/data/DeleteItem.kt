/*
 * Serializable record with no default values, so decoding needs all four fields present.
 */
package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

@Serializable
data class DeleteItem(
    val id: String,
    val type: String,
    val code: String,
    val title: String,
)
