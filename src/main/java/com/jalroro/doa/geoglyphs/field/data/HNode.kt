/*
 * Serializable tree node; parentId links it to a parent, and null appears to mean it has none.
 */
package com.jalroro.doa.geoglyphs.field.data

import kotlinx.serialization.Serializable

@Serializable
data class HNode(
    val id: String,
    val type: String,
    val code: String,
    val title: String,
    val parentId: String? = null
) {
    /**
     * Falls back to code when title is blank or just repeats code.
     */
    val name: String get() = if (title.isNotBlank() && title != code) title else code
}
