/*
 * Serializable bundle of hierarchy nodes and site names; both lists default to empty, so input
 * missing either field still decodes.
 */
package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.SiteName
import kotlinx.serialization.Serializable

@Serializable
data class Hierarchy(
    val nodes: List<HNode> = emptyList(),
    val siteNames: List<SiteName> = emptyList()
)
