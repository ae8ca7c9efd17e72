package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from stored JSON and still decode.
 */
@Serializable
data class SessionUser(
    val id: String,
    val name: String,
    val phone: String,
    /** Primary role. */
    val fieldRole: String,
    /** All roles of the user. Defaults empty. */
    val fieldRoles: List<String> = emptyList(),
    val designation: String? = null,
    val admin: Boolean = false,
    /** Whether the user has to change the password. */
    val mustChangePassword: Boolean = false,
)
