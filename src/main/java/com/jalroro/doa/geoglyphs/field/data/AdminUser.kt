package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

/** User record with field roles and admin/active flags. */
@Serializable
data class AdminUser(
    val id: String,
    val name: String,
    val phone: String,
    val fieldRole: String,                 // primary role
    val fieldRoles: List<String> = emptyList(),
    val admin: Boolean = false,
    val active: Boolean = true,
    val designation: String? = null,
)
