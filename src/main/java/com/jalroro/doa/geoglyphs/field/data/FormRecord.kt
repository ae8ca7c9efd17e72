package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.FormAccessInfo
import com.jalroro.doa.geoglyphs.field.domain.Stage
import kotlinx.serialization.json.JsonObject

/** One form as stored on the device: a row of the forms table. */
data class FormRecord(
    val id: String,
    val type: String,
    val code: String,
    val parentId: String? = null,
    val rootId: String? = null,
    val ownerId: String? = null,
    val ownerName: String? = null,
    val stage: Stage = Stage.DRAFT,
    val answers: JsonObject = JsonObject(emptyMap()),
    val title: String = code,
    val entryType: String? = null,
    val version: Int = 0,
    val dirty: Boolean = false,
    val provisional: Boolean = true,
    val conflict: String? = null,
    val editGrants: Set<String> = emptySet(),
    val notes: List<CaptureNote> = emptyList(),
    val skeleton: Boolean = false,
    val fillStatus: String? = null,
    val mandatoryPct: Int = 0,
    val allPct: Int = 0,
    val lastNote: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = createdAt,
) {
    val access: FormAccessInfo get() = FormAccessInfo(type, ownerId, stage, editGrants)
}
