package com.jalroro.doa.geoglyphs.field.data

/** A queued approval decision awaiting sync. */
data class PendingAction(
    val id: String,
    val formId: String,
    val action: String,
    val target: String?,
    val note: String?,
    val at: Long,
)
