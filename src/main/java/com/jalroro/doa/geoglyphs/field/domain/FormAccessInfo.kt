package com.jalroro.doa.geoglyphs.field.domain

/** What the access resolver needs to know about a form, beyond its members. */
data class FormAccessInfo(
    val type: String,
    val ownerId: String?,
    val stage: Stage,
    val editGrants: Set<String> = emptySet(),
)
