package com.jalroro.doa.geoglyphs.field.ai

import com.jalroro.doa.geoglyphs.field.schema.FormDef
import kotlinx.serialization.json.JsonObject
import java.io.File

/** Everything any tier needs: the form and whatever the user captured (voice/photo/typed). */
data class ExtractRequest(
    val formType: String,
    val def: FormDef,
    /** Free text typed by the user and/or an already-produced transcript. */
    val text: String,
    /** A voice note to transcribe + extract from. */
    val audio: File? = null,
    /** Photos captured for the form. */
    val images: List<File> = emptyList(),
    /** Language hint. */
    val lang: String = "en",
    /** Anything already entered for the form. */
    val existing: JsonObject = JsonObject(emptyMap()),
)
