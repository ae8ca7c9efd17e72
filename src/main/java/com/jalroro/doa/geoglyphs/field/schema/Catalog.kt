package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

/**
 * Catalog of pre-documented sites.
 */
@Serializable
data class Catalog(
    val updatedAt: String? = null,
    val sites: List<PreDocumentedSite> = emptyList(),
)
