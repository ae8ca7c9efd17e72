/*
 * Serializable form definition with a title, a list of FieldDef entries, and a description that
 * defaults to null and may be left out of decoded input.
 */
package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

@Serializable
data class FormDef(val title: String, val description: String? = null, val fields: List<FieldDef>)
