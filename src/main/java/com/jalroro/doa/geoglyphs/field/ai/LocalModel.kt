package com.jalroro.doa.geoglyphs.field.ai

/** A LiteRT-LM `.litertlm` model the user can download and run on-device. */
data class LocalModel(
    val id: String,
    val name: String,
    val file: String,
    val url: String,
    val sizeBytes: Long,
    val minRamGb: Int,
    val audio: Boolean,
    val vision: Boolean,
    val license: String,
    val note: String,
)
