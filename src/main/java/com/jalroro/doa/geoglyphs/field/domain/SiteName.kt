package com.jalroro.doa.geoglyphs.field.domain

import kotlinx.serialization.Serializable

/** One site as locally known: its id, its code and its name. */
@Serializable
data class SiteName(val id: String, val code: String, val name: String)
