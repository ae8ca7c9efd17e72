/*
 * Sends the form type, text, optional voice note and language to the cloud AI, then returns its
 * "fields" after SuggestionFilter cleaning, plus any transcript.
 */
package com.jalroro.doa.geoglyphs.field.ai

import com.jalroro.doa.geoglyphs.field.data.Api
import com.jalroro.doa.geoglyphs.field.schema.GeoFile
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** Delegates extraction to the cloud AI through [Api.aiExtract]. */
class CloudExtractor(
    private val api: Api,
    private val geo: GeoFile?,
) : Extractor {
    override val label = "Cloud AI"

    override suspend fun extract(req: ExtractRequest): ExtractResult {
        // A voice note whose file no longer exists is sent as null, so only text reaches the
        // cloud.
        val resp = api.aiExtract(req.formType, req.text, req.audio?.takeIf { it.exists() }, req.lang)
        // Missing or non-object "fields" become an empty object, giving no suggestions rather than
        // an error.
        val fields = resp["fields"] as? JsonObject ?: JsonObject(emptyMap())
        val transcript = (resp["transcript"] as? JsonPrimitive)?.contentOrNull
        return ExtractResult(label, SuggestionFilter.clean(req.def, fields, geo), transcript)
    }
}
