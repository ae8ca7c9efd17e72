package com.jalroro.doa.geoglyphs.field.data

/** A photo / video pinned to a local form. */
data class MediaItem(
    val id: String,
    val formId: String,
    val kind: String,
    val path: String,
    val mime: String,
    val createdAt: Long = System.currentTimeMillis(),
    val uploaded: Boolean = false,
    val lat: Double? = null,
    val lng: Double? = null,
    val caption: String? = null,
)
