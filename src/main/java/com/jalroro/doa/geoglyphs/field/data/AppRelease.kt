package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

/** The newest app build the server offers; [url] points at its APK. */
@Serializable
data class AppRelease(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: String? = null,
)
