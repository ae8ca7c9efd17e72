/*
 * Holds one serializable locality record with a required code and name, plus an optional village
 * and coordinates.
 */
package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

/**
 * Village, lat and lng default to null, so input may omit them.
 */
@Serializable
data class CatalogLocality(
    val code: String,
    val name: String,
    val village: String? = null,
    val lat: Double? = null,
    val lng: Double? = null,
)
