package com.jalroro.doa.geoglyphs.field.schema

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Root of the schema asset. Holds the whole form vocabulary — forms, the
 * entry taxonomy, child relationships and code padding.
 */
@Serializable
data class FormsFile(
    val version: Int,
    val codePadding: Map<String, Int> = emptyMap(),
    val entryTypes: List<EntryType>,
    val forms: Map<String, FormDef>,
    val children: Map<String, List<String>>
) {
    /**
     * Throws IllegalStateException for an unknown type instead of returning null.
     */
    fun form(type: String): FormDef =
        forms[type] ?: error("Unknown form type $type")

    /**
     * Label match ignores case; a null label matches nothing.
     */
    fun entryTypeByLabel(label: String?): EntryType? =
        entryTypes.find { it.label.equals(label, ignoreCase = true) }

    fun entryTypeByCode(code: String?): EntryType? =
        entryTypes.find { it.code == code }

    /** Code padding width for [level], defaulting to 2. */
    fun pad(level: String): Int = codePadding[level] ?: 2

    companion object {
        /**
         * Extra asset fields are ignored; lenient mode accepts unquoted keys and strings.
         */
        val json = Json { ignoreUnknownKeys = true; isLenient = true }

        fun parse(text: String): FormsFile =
            json.decodeFromString(serializer(), text)
    }
}
