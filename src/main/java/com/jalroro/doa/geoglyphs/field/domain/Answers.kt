/*
 * Reads, builds and renders a form's JSON answers through extension functions. The readers on a
 * JsonObject return null or an empty list when a key is missing or holds the wrong shape, so
 * callers need no checks. jsonOf and with build new objects through toJson and drop null values.
 * display turns any answer back into text and formats objects carrying lat and lng through Coords.
 */
package com.jalroro.doa.geoglyphs.field.domain

import kotlinx.serialization.json.*

/**
 * Null-safe extractors over the answers JsonObject.
 */
fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.contentOrNull?.takeIf { it.isNotBlank() }
/**
 * When doubleOrNull gives null, the trimmed text content is parsed instead.
 */
fun JsonObject.num(key: String): Double? = (this[key] as? JsonPrimitive)?.let { it.doubleOrNull ?: it.contentOrNull?.trim()?.toDoubleOrNull() }
/**
 * JsonNull, nested values and blank strings are skipped rather than kept as empty entries.
 */
fun JsonObject.list(key: String): List<String> = (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull?.takeIf { s -> s.isNotBlank() } } ?: emptyList()
fun JsonObject.obj(key: String): JsonObject? = this[key] as? JsonObject
fun JsonObject.rows(key: String): List<JsonObject> = (this[key] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()

/** Returns a new JsonObject with [key] replaced by [value]; `null` or JsonNull removes it. */
fun JsonObject.with(key: String, value: JsonElement?): JsonObject = JsonObject(toMutableMap().apply {
    // Removing the key for null keeps an absent answer and a null answer alike, so the readers
    // above treat both as missing.
    if (value != null && value !is JsonNull) put(key, value) else remove(key)
})

/** Builds a JsonObject from a handful of constants; null values are left out. */
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    // A value that converts to null hits continue, so its key is left out.
    for ((k, v) in pairs) put(k, v.toJson() ?: continue)
}

/**
 * Lists and maps convert recursively and drop null items; any other type falls back to its
 * toString text.
 */
fun Any?.toJson(): JsonElement? = when (this) {
    null -> null
    is JsonElement -> this
    is String -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    is Boolean -> JsonPrimitive(this)
    is List<*> -> JsonArray(mapNotNull { it.toJson() })
    is Map<*, *> -> JsonObject(entries.mapNotNull { (k, v) -> v.toJson()?.let { k.toString() to it } }.toMap())
    else -> JsonPrimitive(toString())
}

/** Renders any answer value as display text: scalars as-is, {lat,lng} as coordinates, rows joined. */
fun JsonElement?.display(): String = when (this) {
    null, JsonNull -> ""
    is JsonPrimitive -> booleanOrNull?.let { if (it) "Yes" else "No" } ?: contentOrNull.orEmpty()
    is JsonArray -> joinToString(", ") { it.display() }
    is JsonObject -> {
        val lat = this["lat"]?.jsonPrimitive?.doubleOrNull
        val lng = this["lng"]?.jsonPrimitive?.doubleOrNull
        // Both coordinates must be numeric; otherwise the object prints as pairs, so {"a":1} shows
        // as "a: 1".
        if (lat != null && lng != null) {
            Coords.format(lat, lng)
        } else {
            entries.joinToString("; ") { (k, v) -> "$k: ${v.display()}" }
        }
    }
}

fun JsonElement.asObjectOrEmpty(): JsonObject = this as? JsonObject ?: JsonObject(emptyMap())
/**
 * The jsonArray call throws on a non-array, and runCatching turns that into an empty array.
 */
fun JsonElement.asArrayOrEmpty(): JsonArray = runCatching { jsonArray }.getOrDefault(JsonArray(emptyList()))
fun JsonElement.asObjOrNull(): JsonObject? = runCatching { jsonObject }.getOrNull()
