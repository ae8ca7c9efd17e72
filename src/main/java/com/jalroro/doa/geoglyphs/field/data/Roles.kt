package com.jalroro.doa.geoglyphs.field.data

/** This user's roles; an empty list falls back to the single fieldRole. */
fun rolesOf(fieldRole: String, fieldRoles: List<String>): List<String> =
    fieldRoles.ifEmpty { listOf(fieldRole) }
