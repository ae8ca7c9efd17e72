package com.jalroro.doa.geoglyphs.field.domain

import com.jalroro.doa.geoglyphs.field.schema.PreDocumentedSite
import kotlinx.serialization.json.JsonObject

/**
 * Name-clash gate: an object file must not reuse an existing site's name, and
 * must not use a pre-documented site's name under a different abbreviation.
 * A new name is always allowed; only clashes are caught.
 */
object SiteNames {
    /**
     * Folds case and collapses whitespace runs, so "  Big   Fort " matches "big fort".
     */
    fun key(s: String?) = (s ?: "").lowercase().replace(Regex("\\s+"), " ").trim()

    /** null = the name is fine. */
    fun clash(
        a: JsonObject,
        selfId: String,
        names: List<SiteName>,
        sites: List<PreDocumentedSite>,
    ): String? {
        val n = key(str(a, "siteName"))
        // A blank name never clashes.
        if (n.isEmpty()) return null

        // selfId is skipped so a file never clashes with its own stored name.
        names.firstOrNull { it.id != selfId && key(it.name) == n }?.let {
            return "A site named \"${it.name.trim()}\" already exists (${it.code}). " +
                "Site names must be unique."
        }

        val abbr = (str(a, "abbreviation") ?: "").uppercase()
        // Only the file's abbreviation is upper-cased; the listed one is compared as stored.
        sites.firstOrNull { key(it.name) == n && it.abbreviation != abbr }?.let {
            return "\"${it.name}\" is on the Directorate's list as ${it.abbreviation}. " +
                "Use the abbreviation ${it.abbreviation}."
        }
        return null
    }
}
