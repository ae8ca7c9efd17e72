package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

@Serializable
data class BulkRolesResult(
    val users: List<AdminUser> = emptyList(),
    val updated: Int = 0,
    val skipped: List<Skipped> = emptyList(),
) {
    @Serializable
    data class Skipped(
        val id: String,
        val name: String,
        val reason: String,
    )
}
