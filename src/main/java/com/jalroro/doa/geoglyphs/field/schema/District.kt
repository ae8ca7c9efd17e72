/*
 * Serializable district record pairing its name with its list of taluka names.
 */
package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

@Serializable
data class District(val name: String, val talukas: List<String>)
