/*
 * Describes one form field as serializable data: a key, label and type string, plus optional
 * bounds, pattern, visibility rule and nested child fields; isInput has no backing field, so it is
 * derived from type and never serialized.
 */
package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable

/**
 * Every property except key, label and type has a default, so decoded input may omit them.
 */
@Serializable
data class FieldDef(
    val key: String,
    val label: String,
    val type: String,
    val required: Boolean = false,
    val options: List<String> = emptyList(),
    val showIf: ShowIf? = null,
    val auto: String? = null,
    val hint: String? = null,
    val unit: String? = null,
    val group: String? = null,
    val editableAfterSubmit: Boolean = false,
    val lockedAfterCreate: Boolean = false,
    val countFrom: String? = null,
    val fields: List<FieldDef> = emptyList(),
    val compute: String? = null,
    val min: Double? = null,
    val max: Double? = null,
    val pattern: String? = null,
    val distanceFor: Boolean = false,
    val suggest: String? = null,
    val ai: String? = null,
) {
    // Auto-filled and computed fields take no user input.
    val isInput: Boolean get() = type != "auto" && type != "computed"
}
