/*
 * Serializable model of a state holding its name and districts.
 */
package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

@Serializable
data class StateGeo(val name: String, val districts: List<District>)
