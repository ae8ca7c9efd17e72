package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.data.HNode
import com.jalroro.doa.geoglyphs.field.data.MediaItem
import com.jalroro.doa.geoglyphs.field.domain.Coords
import com.jalroro.doa.geoglyphs.field.schema.GeoFile
import com.jalroro.doa.geoglyphs.field.schema.PreDocumentedSite

// ============================================================================
// FIELD CONTEXT — bundle of data and callbacks shared by the field inputs.
// ============================================================================

class FieldContext(
    val geo: GeoFile,
    val computed: Map<String, String>,
    val photos: List<MediaItem>,
    val aiKeys: Set<String>,
    val onCamera: () -> Unit,
    val onGallery: () -> Unit,
    val onRemovePhoto: (MediaItem) -> Unit,
    val onGps: suspend () -> Coords.LatLng?,
    val sites: List<PreDocumentedSite> = emptyList(),
    val nodes: List<HNode> = emptyList(),
    val nameClash: String? = null,
)
