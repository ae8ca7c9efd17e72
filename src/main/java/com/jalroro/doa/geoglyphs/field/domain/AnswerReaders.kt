package com.jalroro.doa.geoglyphs.field.domain

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** The same readers called as plain functions: str(answers, key). */
fun str(o: JsonObject, key: String): String? = o.str(key)
fun num(o: JsonObject, key: String): Double? = o.num(key)
fun list(o: JsonObject, key: String): List<String> = o.list(key)
fun obj(o: JsonObject, key: String): JsonObject? = o.obj(key)
fun rows(o: JsonObject, key: String): List<JsonObject> = o.rows(key)
fun with(o: JsonObject, key: String, value: JsonElement?): JsonObject = o.with(key, value)
