package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

/** An entry type, identified by its `code`. */
@Serializable
data class EntryType(val code: String, val label: String)
