/*
 * Describes a serializable prefill with a required type, an optional source entry type, and JSON
 * answers that default to empty.
 */
package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class Prefill(
    val type: String,
    val entryType: String? = null,    // source entry type
    val answers: JsonObject = JsonObject(emptyMap())
)
