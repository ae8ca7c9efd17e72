package com.jalroro.doa.geoglyphs.field.domain

import com.jalroro.doa.geoglyphs.field.schema.PreDocumentedSite
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Plans the records to create for a site: the SITE record and its LOCALITY, ZONE,
 * ENTRY and ETHNO children, seeded from the answers and the pre-documented site's catalogue.
 */
object PreformPlan {

    /** One record to create: its suffix, type, parent suffix, starter answers,
     *  and optionally its entry type and title. */
    data class Made(
        val suffix: String, val type: String, val parentSuffix: String?,
        val answers: JsonObject, val entryType: String? = null, val title: String? = null,
    )

    /** Records for the SITE and its children; locality codes are "L" plus the number padded to [pad] digits. */
    fun children(a: JsonObject, site: PreDocumentedSite?, pad: Int = 2): List<Made> {
        val prefill = site?.prefill.orEmpty()
        val out = mutableListOf<Made>()
        // siteName / abbreviation from the answers override the catalogued ones.
        var siteAnswers = prefill[""]?.answers ?: JsonObject(emptyMap())
        str(a, "siteName")?.let { sn -> siteAnswers = with(siteAnswers, "siteName", JsonPrimitive(sn)) }
        str(a, "abbreviation")?.let { ab -> siteAnswers = with(siteAnswers, "abbreviation", JsonPrimitive(ab)) }
        /**
         * The SITE comes first with an empty suffix, and the LOCALITY and ETHNO records name "" as
         * their parent.
         */
        out += Made("", "SITE", null, siteAnswers)                                   // the SITE: empty suffix

        // How many localities the operator asked for, capped to 0..50.
        val localities = site?.localities.orEmpty()
        /**
         * A missing count gives 0 localities. 120 is capped to 50, and a negative count becomes 0.
         */
        val n = (num(a, "localityCount")?.toInt() ?: 0).coerceIn(0, 50)
        // Codes to spawn: L01..Ln, unioned with the catalogued localities and prefilled LOCALITY keys.
        val codes = sortedSetOf<String>().apply {
            // With pad 2 and n = 3 this gives L01, L02 and L03. The sorted set merges these with
            // catalogued or prefilled codes, so a shared code yields one record.
            for (i in 1..n) add("L" + Codes.pad(i, pad))
            for (l in localities) add(l.code)
            for (k in prefill.keys) if (prefill[k]!!.type == "LOCALITY") add(k)
        }

        /**
         * The fallback title numbers localities by their position in sorted order, not by their
         * code.
         */
        codes.forEachIndexed { i, code ->
            val cat = localities.firstOrNull { it.code == code }
            val seed = prefill[code]
            val ans = seed?.answers
                ?: if (cat != null) jsonOf("localityName" to cat.name) else JsonObject(emptyMap())
            out += Made(code, "LOCALITY", "", ans,
                title = str(ans, "localityName") ?: "Locality ${i + 1}")
        }

        // Prefilled zones whose parent locality (the key without its trailing Z number) was spawned.
        prefill.keys.sorted().forEach { k ->
            val locality = k.replace(Regex("Z\\d+$"), "")
            val zone = prefill[k]!!
            if (zone.type == "ZONE" && locality in codes)
                out += Made(k, "ZONE", locality, zone.answers)
        }

        // Prefilled entries whose parent zone (the key without its trailing letter and number) was spawned.
        val spawnedZones = out.filter { it.type == "ZONE" }.map { it.suffix }.toSet()
        prefill.keys.sorted().forEach { k ->
            val z = k.replace(Regex("[A-Z]\\d+$"), "")
            val e = prefill[k]!!
            if (e.type == "ENTRY" && z in spawnedZones)
                out += Made(k, "ENTRY", z, e.answers, entryType = e.entryType)
        }

        // Ethnoarch record, when the catalogue documents one.
        prefill["E"]?.takeIf { it.type == "ETHNO" }
            ?.let { out += Made("E", "ETHNO", "", it.answers) }
        return out
    }

    /** The first catalogued site whose abbreviation, in brackets, ends the answer. */
    fun siteOf(sites: List<PreDocumentedSite>, answer: String?): PreDocumentedSite? =
        sites.firstOrNull { answer != null && answer.endsWith("(${it.abbreviation})") }

    /** Option for a value that is not in the list. */
    const val NOT_LISTED = "Not listed / don't know"
}
