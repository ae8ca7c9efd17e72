package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

/**
 * A site that is already documented in the catalog. The state defaults to
 * Maharashtra, and coordinates are optional.
 *
 * @property localities the localities catalogued for this site.
 * @property placeholder true for placeholder entries. Catalogued sites leave
 *   this false.
 */
@Serializable
data class PreDocumentedSite(
    val name: String,
    val abbreviation: String,
    val state: String = "Maharashtra",
    val district: String = "",
    val taluka: String = "",
    val village: String = "",
    val lat: Double? = null,
    val lng: Double? = null,
    val localities: List<CatalogLocality> = emptyList(),
    val placeholder: Boolean = false,
    val siteCode: String? = null,
    // Prefill values for this site, keyed by name.
    val prefill: Map<String, Prefill> = emptyMap(),
) {
    /**
     * Built on every read with no backing field, so serialization leaves it out. An empty
     * abbreviation still gives empty parentheses, e.g. "Site ()".
     */
    val label: String get() = "$name ($abbreviation)"
}
