package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

/** The latest app build the server offers. */
@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String? = null,
)
