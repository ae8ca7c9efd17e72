package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

/** A workflow participant. */
@Serializable
data class Person(
    val id: String,
    val name: String,
    val fieldRole: String,
    val designation: String? = null,
)
