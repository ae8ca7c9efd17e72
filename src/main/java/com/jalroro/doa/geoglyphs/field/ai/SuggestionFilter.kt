/*
 * Filters a model's JSON answer against a form definition so it can be applied as a patch. clean
 * walks the form's fields in order and sends each present, non-null value through normalise. Only
 * after that does it prune each distanceFor field's "<key>Distance" object, because that pass
 * reads the cleaned array already stored under the field's own key. normalise picks a branch by
 * field type, and option-backed branches go through matchOption, which returns the canonical
 * option spelling. The optional GeoFile supplies names for state, district and taluka fields;
 * without it, their trimmed text passes through.
 */
package com.jalroro.doa.geoglyphs.field.ai

import com.jalroro.doa.geoglyphs.field.domain.Coords
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.schema.FormDef
import com.jalroro.doa.geoglyphs.field.schema.GeoFile
import kotlin.math.abs
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * Turns a raw model response into a cleaned patch keyed by field key, dropping
 * unknown keys, clamping enums against the real options, coercing scalars, and
 * pruning distance levels. Missing/invalid values become null (absent from the result).
 */
object SuggestionFilter {

    /**
     * Values for these field types are ignored, as are values for fields locked after creation.
     */
    private val skipTypes = setOf("photos", "auto", "computed", "repeat", "route")

    fun clean(def: FormDef, raw: JsonObject, geo: GeoFile? = null): Map<String, JsonElement> {
        val out = LinkedHashMap<String, JsonElement>()
        for (f in def.fields) {
            if (f.type in skipTypes || f.lockedAfterCreate) continue
            // An absent or JSON null value leaves the field out of the patch rather than clearing
            // it.
            val v = raw[f.key] ?: continue
            if (v is JsonNull) continue
            normalise(f, v, geo)?.let { out[f.key] = it }
        }
        // Distance map: keep only levels `available` still contains + non-blank entries.
        for (f in def.fields.filter { it.distanceFor }) {
            val rawDist = raw["${f.key}Distance"] as? JsonObject ?: continue
            // Levels come from the cleaned array, so a level that matchOption rejected loses its
            // distance entry too, and a field with no cleaned value drops the whole map.
            val available = (out[f.key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
            // With available ["A","B"] and raw {"A":"2 km","B":null,"C":"5"}, A is kept, C is
            // dropped, and B becomes "" and is removed as blank.
            val kept = rawDist.filterKeys { it in available }.mapValues { (_, v) ->
                JsonPrimitive((v as? JsonPrimitive)?.contentOrNull ?: "")
            }.filterValues { it.content.isNotBlank() }
            if (kept.isNotEmpty()) out["${f.key}Distance"] = JsonObject(kept)
        }
        return out
    }

    fun normalise(f: FieldDef, v: JsonElement, geo: GeoFile?): JsonElement? {
        // This is null for arrays and objects, so string-based branches return null for them.
        val text = (v as? JsonPrimitive)?.contentOrNull?.trim()
        return when (f.type) {
            "coords" -> {
                val ll = when (v) {
                    is JsonObject -> {
                        val lat = (v["lat"] as? JsonPrimitive)?.contentOrNull
                        // The first present key of lng, lon and long wins, and the coords are
                        // dropped unless both parts parse.
                        val lng = ((v["lng"] ?: v["lon"] ?: v["long"]) as? JsonPrimitive)?.contentOrNull
                        if (lat != null && lng != null)
                            Coords.parseOne(lat, true)?.let { la -> Coords.parseOne(lng, false)?.let { lo -> Coords.LatLng(la, lo) } }
                        else null
                    }
                    else -> Coords.parse(text)
                }
                ll?.let { JsonObject(mapOf("lat" to JsonPrimitive(it.lat), "lng" to JsonPrimitive(it.lng))) }
            }
            "number" -> {
                var n = (v as? JsonPrimitive)?.doubleOrNull
                // This runs only when the content isn't a plain number, e.g. "about 12.5 m" gives
                // 12.5 and "1,200" gives 1.
                if (n == null && text != null) n = Regex("-?\\d+(?:\\.\\d+)?").find(text)?.value?.toDoubleOrNull()
                if (n == null) return null
                // Out-of-range values are rejected, not clamped, and the negated comparison also
                // rejects NaN.
                f.min?.let { if (!(n >= it)) return null }
                f.max?.let { if (!(n <= it)) return null }
                JsonPrimitive(trimNum(n))
            }
            "select", "radio" -> text?.let { matchOption(f.options, it) }?.let { JsonPrimitive(it) }
            "multiselect" -> {
                val arr = when {
                    v is JsonArray -> v.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                    text != null -> text.split(',', ';', '/').map { it.trim() }
                    else -> emptyList()
                }
                // Deduplication happens after matching, so "tree, Trees" yields one option.
                arr.mapNotNull { matchOption(f.options, it) }.distinct()
                    .takeIf { it.isNotEmpty() }?.let { JsonArray(it.map { s -> JsonPrimitive(s) }) }
            }
            "state" -> text?.let { matchOption(geo?.stateNames() ?: emptyList(), it) ?: it }?.let { JsonPrimitive(it) }
            "district" -> text?.let { t ->
                val names = geo?.states?.flatMap { it.districts.map { d -> d.name } } ?: emptyList()
                JsonPrimitive(matchOption(names, t) ?: t)
            }
            "taluka" -> text?.let { t ->
                val talukas = geo?.states?.flatMap { s -> s.districts.flatMap { it.talukas } } ?: emptyList()
                JsonPrimitive(matchOption(talukas, t) ?: t)
            }
            else -> {
                // Empty text and the placeholders "null", "unknown" and "-" count as no value; the
                // rest is capped at 4000 characters.
                val t = text?.takeIf {
                    it.isNotEmpty() && !it.equals("null", ignoreCase = true) &&
                        !it.equals("unknown", ignoreCase = true) && it != "-"
                }
                t?.take(4000)?.let { JsonPrimitive(it) }
            }
        }
    }

    /** Case/punct-insensitive match -> exact canonical option string (singular/word-prefix fallback). */
    fun matchOption(options: List<String>, value: String): String? {
        // Punctuation becomes spaces and whitespace runs collapse, so "Semi-arid" and "semi arid"
        // compare equal.
        fun norm(s: String) = s.lowercase()
            .replace(Regex("[^\\p{L}\\p{N} ]"), " ")
            .replace(Regex("\\s+"), " ").trim()
        val n = norm(value)
        if (n.isEmpty()) return null
        options.firstOrNull { norm(it) == n }?.let { return it }
        // A single trailing "s" is ignored on both sides, so "Trees" matches the option "Tree".
        options.firstOrNull { norm(it).removeSuffix("s") == n.removeSuffix("s") }?.let { return it }
        // The first word of an option must be over three letters and prefix the value, e.g. option
        // "Banyan tree" matches "banyans nearby"; at each stage the first matching option wins.
        options.firstOrNull { norm(it).split(' ').firstOrNull()?.let { w -> w.length > 3 && n.startsWith(w) } == true }
            ?.let { return it }
        return null
    }

    /**
     * Whole values below 1e12 become Long, so 3.0 is written as 3 while 3.5 stays Double.
     */
    private fun trimNum(d: Double): Number = if (d == floor(d) && abs(d) < 1e12) d.toLong() else d
}
