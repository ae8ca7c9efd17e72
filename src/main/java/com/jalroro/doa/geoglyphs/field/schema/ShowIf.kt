package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Optional conditional visibility
@Serializable
data class ShowIf(
    val key: String,               // field key to observe
    @SerialName("in") val inList: List<String>? = null,     // show if value is in list
    val notIn: List<String>? = null
)
