/*
 * Turns free-form field-report text into suggested values for a form definition's fields, using
 * only regular expressions, keyword tables and an optional GeoFile of states, districts, talukas
 * and villages. extractSync runs its passes in a fixed order (coordinates, numbers, selects,
 * multiselects, geography, village phrase, orientation and size patterns, then sentence grouping
 * for textareas). Every pass writes into one ordered map keyed by field key; some later steps use
 * putIfAbsent or containsKey so they don't replace earlier values. The finished map goes through
 * SuggestionFilter.clean together with the definition and geo, and extract wraps that result with
 * the label.
 */
package com.jalroro.doa.geoglyphs.field.ai

import com.jalroro.doa.geoglyphs.field.domain.Coords
import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.schema.GeoFile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.max
import kotlin.math.min

/**
 * Offline extractor: keyword + pattern heuristics.
 * Implements the [Extractor] contract.
 *
 * It fills only fields it can support from the text; results are passed through [SuggestionFilter].
 */
class RuleExtractor(private val geo: GeoFile?) : Extractor {

    /**
     * Passed into every ExtractResult as the name of the source of the suggestions.
     */
    override val label = "Offline rules"

    /**
     * Has no suspension point of its own; all the work runs synchronously in extractSync on the
     * caller's coroutine.
     */
    override suspend fun extract(req: ExtractRequest) = ExtractResult(label, extractSync(req))

    fun extractSync(req: ExtractRequest): Map<String, JsonElement> {
        val text = req.text.trim()
        // Blank or whitespace-only text returns an empty map straight away, without going through
        // SuggestionFilter.
        if (text.isEmpty()) return emptyMap()
        // Keyword matching runs on this lowercased copy, while coordinate parsing, the village
        // phrase and the textarea sentences keep the original casing.
        val lower = text.lowercase()
        // Insertion order is kept, so the map lists keys in the order the passes filled them.
        val out = linkedMapOf<String, JsonElement>()

        // 1) coordinates — a single coords field takes the first lat/lng pair; with several
        //    coords fields the pairs are routed by order + direction cues (e.g. "North/Northwest corner").
        val coordFields = req.def.fields.filter { it.type == "coords" }
        // Offsets come from text and are used as indices into lower to read the 40 characters just
        // before each pair.
        val geoCoords = findCoords(text)
        // With exactly one coords field, only the first pair in reading order is used and any
        // others are ignored.
        if (coordFields.size == 1 && geoCoords.isNotEmpty()) {
            out[coordFields[0].key] = latLngJson(geoCoords[0].second)
        } else if (coordFields.size > 1) geoCoords.forEach { (pos, ll) ->
            val window = lower.substring(max(0, pos - 40), pos)
            // Each pair goes to the first empty coords field whose key names a direction found
            // just before it, otherwise to the first empty field in definition order. For fields
            // northCorner and southCorner with "south corner 16.1234, 73.5678", the pair fills
            // southCorner; pairs beyond the number of fields find no empty field and are dropped.
            val f = coordFields.firstOrNull { k -> out[k.key] == null && dirWords(k).any { window.contains(it) } }
                ?: coordFields.firstOrNull { k -> out[k.key] == null }
            if (f != null) out[f.key] = latLngJson(ll)
        }

        // 2) numbers, scoped by a concept→word map so "25 figures" sets figureCount even when the
        //    field is one of several "count" fields (figure/approx/zone/locality)
        for (f in req.def.fields.filter { it.type == "number" }) {
            // Concept words come before label words, so for figureCount "figures" is tried first.
            val words = numberWords(f)
            var num: String? = null
            for (w in words) {
                // The first pattern takes a number before the word, allowing one word in between
                // ("25 rock figures"). The second takes a number within 25 non-digit characters
                // after the word ("depth of about 3"). The first word that gives a match decides
                // the value.
                num = Regex("(\\d+(?:\\.\\d+)?)\\s*(?:[a-z.]+\\s+)?(?:$w)\\b").find(lower)?.groupValues?.get(1)
                    ?: Regex("\\b(?:$w)\\b[^0-9.]{0,25}(\\d+(?:\\.\\d+)?)").find(lower)?.groupValues?.get(1)
                if (num != null) break
            }
            // A value outside the field's min or max leaves the field unset; no other match is
            // tried.
            num?.toDoubleOrNull()?.let { v ->
                if ((f.min == null || v >= f.min) && (f.max == null || v <= f.max))
                    // Whole values are stored as Long, so 25.0 becomes 25 while 2.5 stays a
                    // Double.
                    out[f.key] = JsonPrimitive(if (v % 1.0 == 0.0) v.toLong() else v)
            }
        }

        // 3) select / single descriptive
        for (f in req.def.fields.filter { it.type == "select" || it.type == "radio" }) {
            // Fields locked after creation are never suggested.
            if (f.lockedAfterCreate) continue
            var best: String? = null
            // Options are first looked for near a label word, so a short option is tied to the
            // part of the text about this field.
            val window = keywordWindow(lower, labelWords(f))
            if (window != null) best = optionIn(f.options, window)
            // The whole text is searched only when some option is not a generic word; for a yes/no
            // or low/high list, a value comes only from the window. An empty options list counts
            // as generic.
            if (best == null && !isGeneric(f.options)) best = optionIn(f.options, lower)
            if (best != null) out[f.key] = JsonPrimitive(best)
        }

        // 4) multiselect
        for (f in req.def.fields.filter { it.type == "multiselect" }) {
            // An option is a hit when its own text or one of its OPTION_WORDS appears; all hits
            // are kept in the options' order.
            val hits = f.options.filter { opt ->
                mentions(lower, opt) || (OPTION_WORDS[opt] ?: emptyList()).any { mentions(lower, it) }
            }
            if (hits.isNotEmpty()) out[f.key] = JsonArray(hits.map { JsonPrimitive(it) })
        }

        // 5) geography
        geo?.let { g ->
            val d = g.states.flatMap { s -> s.districts.map { s.name to it } }.firstOrNull { mentions(lower, it.second.name) }
            // The first district, in state-then-district order, whose name appears sets both state
            // and district, replacing nothing set earlier since no earlier pass writes these
            // types.
            if (d != null) {
                req.def.fields.firstOrNull { it.type == "state" }?.let { out[it.key] = JsonPrimitive(d.first) }
                req.def.fields.firstOrNull { it.type == "district" }?.let { out[it.key] = JsonPrimitive(d.second.name) }
            }
            // The first taluka mentioned wins, but a mention written as "<name> district" is
            // skipped, so a taluka named like its district does not match on that phrase.
            val tk = g.states.flatMap { s -> s.districts.flatMap { dd -> dd.talukas.map { Triple(s.name, dd.name, it) } } }
                .firstOrNull { mentions(lower, it.third) && !mentions(lower, "${it.third} district") }
            if (tk != null) {
                req.def.fields.firstOrNull { it.type == "taluka" }?.let { out[it.key] = JsonPrimitive(tk.third) }
                // District and state taken from the taluka only fill gaps left by the district
                // match above.
                req.def.fields.firstOrNull { it.type == "district" }?.let { out.putIfAbsent(it.key, JsonPrimitive(tk.second)) }
                req.def.fields.firstOrNull { it.type == "state" }?.let { out.putIfAbsent(it.key, JsonPrimitive(tk.first)) }
            }
            // Village names from every key of the map are merged and deduplicated; the first one
            // mentioned, in that merged order, is used.
            val villages = g.villages.values.flatten().distinct()
            villages.firstOrNull { mentions(lower, it) }?.let { v ->
                req.def.fields.firstOrNull { it.type == "village" }?.let { out[it.key] = JsonPrimitive(v) }
            }
        }

        // 5b) village name spoken as a phrase ("village SomeName", "गाव X"); only fills an empty field
        Regex("(?:village|gaon|गाव)\\s*[:\\-]?\\s*([A-Z\\p{IsDevanagari}][\\p{L}\\p{M}]+)")
            .find(text)?.groupValues?.get(1)?.let { name ->
                req.def.fields.firstOrNull { it.type == "village" }
                    ?.let { out.putIfAbsent(it.key, JsonPrimitive(name)) }
            }

        // 6) specific text patterns
        req.def.fields.firstOrNull { it.key == "orientation" }?.let { f ->
            Regex("(?:facing|faces|oriented|orientation)\\s*(?:is|towards|to)?\\s*[:\\-]?\\s*((?:north|south|east|west)(?:[- ](?:north|south|east|west))*)")
                .find(lower)?.groupValues?.get(1)
                ?.let { out[f.key] = JsonPrimitive(it.replaceFirstChar { c -> c.titlecase() }) }
        }
        // The matched size is stored as written in the lowercased text, for example "2.5 m by 1.8
        // m", without converting units.
        req.def.fields.firstOrNull { it.key == "heightWidth" }?.let { f ->
            Regex("(\\d+(?:\\.\\d+)?\\s*(?:m|cm|metre|meter)s?\\s*(?:x|by|×)\\s*\\d+(?:\\.\\d+)?\\s*(?:m|cm|metre|meter)s?)")
                .find(lower)?.groupValues?.get(1)?.let { out[f.key] = JsonPrimitive(it) }
        }

        // 7) long text → sentences grouped by topic; unmatched sentences go to the main description
        val textAreas = req.def.fields.filter { it.type == "textarea" }
        if (textAreas.isNotEmpty()) {
            // Splits after ., !, ? or the Devanagari danda when whitespace follows, and on
            // newlines; pieces of two characters or fewer are dropped.
            val sentences = text.split(Regex("(?<=[.!?।])\\s+|\\n+")).map { it.trim() }
                .filter { it.length > 2 }
            val byKey = linkedMapOf<String, MutableList<String>>()
            val leftover = mutableListOf<String>()
            for (s in sentences) {
                val s2 = s.lowercase()
                // A sentence goes to the first textarea, in definition order, with a topic word
                // starting at a word start; because the end is open, "geolog" matches "geology".
                val hit = textAreas.firstOrNull { f -> topicWords(f).any { w -> Regex("(^|[^\\p{L}])$w").containsMatchIn(s2) } }
                if (hit != null) byKey.getOrPut(hit.key) { mutableListOf() }.add(s) else leftover.add(s)
            }
            // Grouped sentences replace any value an earlier pass put under the same key.
            for ((k, v) in byKey) out[k] = JsonPrimitive(v.joinToString(" "))
            // Definition order decides among MAIN_DESCRIPTION keys; without one, the first
            // textarea takes the leftovers.
            val main = textAreas.firstOrNull { it.key in MAIN_DESCRIPTION } ?: textAreas.firstOrNull()
            // Unmatched sentences are dropped when the main textarea already holds topic
            // sentences.
            if (main != null && leftover.isNotEmpty() && !out.containsKey(main.key)) out[main.key] = JsonPrimitive(leftover.joinToString(" "))
        }

        return SuggestionFilter.clean(req.def, JsonObject(out), geo)
    }

    /* ---------------- helpers ---------------- */
    private fun latLngJson(c: Coords.LatLng) = JsonObject(mapOf("lat" to JsonPrimitive(c.lat), "lng" to JsonPrimitive(c.lng)))

    /** (position in [text], LatLng) for every parseable coordinate, in reading order. */
    private fun findCoords(text: String): List<Pair<Int, Coords.LatLng>> {
        // Each entry pairs the match's start offset in text with the parsed coordinate.
        val out = mutableListOf<Pair<Int, Coords.LatLng>>()
        // Ranges of DMS matches, used to skip decimal matches that overlap them so one coordinate
        // is not counted twice.
        val spans = mutableListOf<IntRange>()
        // DMS first (must contain a hemisphere after the seconds)
        Regex("\\d{1,3}\\s*°\\s*\\d{1,2}\\s*['′]\\s*(?:\\d{1,2}(?:\\.\\d+)?\\s*(?:[\"″]|''))?\\s*[NS][\\s,;]*\\d{1,3}\\s*°\\s*\\d{1,2}\\s*['′]\\s*(?:\\d{1,2}(?:\\.\\d+)?\\s*(?:[\"″]|''))?\\s*[EW]", RegexOption.IGNORE_CASE)
            .findAll(text).forEach { m -> Coords.parse(m.value)?.let { out += m.range.first to it; spans += m.range } }
        // decimal pairs — signed / optional ° / optional hemisphere; spans already matched as DMS are skipped
        Regex("(-?\\d{1,2}\\.\\d{3,})\\s*°?\\s*([NS])?\\s*[,;/ ]\\s*(-?\\d{1,3}\\.\\d{3,})\\s*°?\\s*([EW])?", RegexOption.IGNORE_CASE)
            .findAll(text).forEach { m ->
                if (spans.none { it.first <= m.range.last && m.range.first <= it.last })
                    // Both numbers need three or more decimals, so values such as 2.5 are not read
                    // as coordinates; matches that Coords.parse rejects are dropped.
                    Coords.parse(m.value)?.let { out += m.range.first to it }
            }
        // The DMS and decimal passes append separately, so sorting by offset restores reading
        // order.
        return out.sortedBy { it.first }
    }

    /**
     * Picks out the direction words inside the key, e.g. "northWestCorner" gives north and west.
     */
    private fun dirWords(f: FieldDef): List<String> =
        listOf("north", "east", "south", "west").filter { f.key.lowercase().contains(it) }

    /**
     * The lowercased label is split on anything but a to z, so a label written only in Devanagari
     * gives no words.
     */
    private fun labelWords(f: FieldDef): List<String> {
        val lab = f.label.lowercase()
        // Words of three letters or fewer and STOP words are removed after SYNONYMS are added;
        // "Risk level" with riskLevel gives risk, level, risk, threat.
        return lab.split(Regex("[^a-z]+"))
            .let { it + (SYNONYMS[f.key] ?: emptyList()) }
            .filter { it.length > 3 && it !in STOP }
    }
    /**
     * Escaped because the words are put inside regex patterns in extractSync.
     */
    private fun numberWords(f: FieldDef): List<String> =
        ((NUMBER_WORDS[f.key] ?: emptyList()) + labelWords(f)).distinct().map { Regex.escape(it) }
    /**
     * A TOPICS entry replaces the label words completely instead of adding to them.
     */
    private fun topicWords(f: FieldDef): List<String> =
        (TOPICS[f.key] ?: labelWords(f)).map { Regex.escape(it) }

    /** A window of text around the first keyword match — keeps short-option matching accurate. */
    private fun keywordWindow(lower: String, words: List<String>): String? {
        // Words are tried in list order, so the window is around the first word found, not the
        // earliest position; it spans 15 characters before and 45 after the word.
        for (w in words) { val i = lower.indexOf(w); if (i >= 0) return lower.substring(max(0, i - 15), min(lower.length, i + w.length + 45)) }
        // No label word in the text means the select is matched only against the whole text, if at
        // all.
        return null
    }
    /**
     * Longer options are tested first, so an option whose text contains a shorter option's text
     * wins over it.
     */
    private fun optionIn(options: List<String>, text: String): String? =
        options.sortedByDescending { it.length }.firstOrNull { mentions(text, it) }

    /** Word-aware match allowing a plural suffix: "Well" matches "wells". */
    private fun mentions(text: String, phrase: String): Boolean {
        // Punctuation becomes a space and runs of spaces become \s+. For example, "Plantation /
        // farming" gives "plantation\s+farming", and only letters, their marks (Devanagari vowel
        // signs), digits and \s+ reach the pattern.
        val p = phrase.lowercase().replace(Regex("[^\\p{L}\\p{M}\\p{N} ]"), " ").trim().replace(Regex("\\s+"), "\\\\s+")
        // A phrase made only of punctuation or spaces never matches.
        if (p.isEmpty()) return false
        // The phrase must not touch a letter on either side and may end in s or es, so "Well"
        // matches "wells" but not "dwell".
        if (Regex("(^|[^\\p{L}])${p}(s|es)?($|[^\\p{L}])").containsMatchIn(text)) return true
        // Latin-script option words also match their Devanagari spellings.
        return (DEVANAGARI[phrase] ?: emptyList()).any { it in text }
    }
    /**
     * Returns true for an empty list, since all holds for no elements.
     */
    private fun isGeneric(options: List<String>) = options.all { it.lowercase() in GENERIC }

    /**
     * Word tables shared by every instance; keys are field keys or option texts exactly as written
     * in the definition.
     */
    companion object {
        /**
         * Label words too common to tie a value to one field.
         */
        private val STOP = setOf("number", "description", "details", "general", "other", "maximum", "nearby", "name", "names", "with", "from", "this", "that", "(if", "any)")
        /**
         * Option words that would match unrelated sentences if searched across the whole text.
         */
        private val GENERIC = setOf("low", "moderate", "high", "critical", "yes", "no", "good", "positive", "negative", "not sure", "slope", "other")
        /**
         * Textarea keys that receive sentences no topic claimed.
         */
        private val MAIN_DESCRIPTION = setOf("generalDescription", "description", "observation", "otherObservations")

        // extra label words for fields whose label words may not appear in the text.
        private val SYNONYMS = mapOf(
            "riskLevel" to listOf("risk", "threat"),
            "condition" to listOf("condition", "state", "preserv"),
            "engravingType" to listOf("positive", "negative", "relief"),
            "technique" to listOf("technique", "made by", "carved"),
            "landUse" to listOf("land", "used"),
            "topography" to listOf("surface", "terrain")
        )
        // multiselect colloquial synonyms
        private val OPTION_WORDS: Map<String, List<String>> = mapOf(
            "Quarrying" to listOf("quarry", "quarries", "mining", "खाण", "खदान"),
            "Construction" to listOf("building work", "construction work", "बांधकाम", "निर्माण"),
            "Road work" to listOf("road widening", "new road", "road construction"),
            "Plantation / farming" to listOf("plantation", "farming", "cashew", "mango orchard", "शेती"),
            "Overgrown vegetation" to listOf("overgrown", "grass cover"),
            "Vandalism" to listOf("vandal", "graffiti", "scratched names"),
            "Erosion" to listOf("eroded", "eroding", "धूप")
        )
        // concept → count words, tried in order before the label words
        private val NUMBER_WORDS: Map<String, List<String>> = mapOf(
            "figureCount" to listOf("figures", "figure", "carvings", "engravings", "motifs"),
            "approxCount" to listOf("figures", "carvings", "engravings"),
            "elevation" to listOf("elevation", "altitude", "masl", "m asl"),
            "grooveDepth" to listOf("deep", "depth"),
            "grooveWidth" to listOf("groove width", "wide"),
            "area" to listOf("sq m", "sqm", "square metres", "square meters", "area"),
            "zoneCount" to listOf("zones"),
            "localityCount" to listOf("localities"),
            "dots" to listOf("dots", "cupules"),
            "animals" to listOf("animals", "animal"),
            "humans" to listOf("humans", "human figures", "human"),
            "birds" to listOf("birds", "bird"),
            "objects" to listOf("objects"),
            "designs" to listOf("designs", "motifs"),
            "flora" to listOf("flora", "plants", "trees"),
            "abstract" to listOf("abstract")
        )
        // long-text topic words per textarea key
        private val TOPICS: Map<String, List<String>> = mapOf(
            "vegetation" to listOf("vegetation", "tree", "trees", "grass", "shrub", "bush", "plant", "झाड", "गवत", "\u092a\u0947\u0921\u093c"),
            "fauna" to listOf("fauna", "bird", "deer", "snake", "monkey", "leopard", "animals seen", "wildlife"),
            "waterSource" to listOf("water", "well", "river", "stream", "spring", "pond", "lake", "creek", "विहीर", "नदी", "पाणी"),
            "modernHabitation" to listOf("habitation", "house", "houses", "settlement", "hamlet", "people live", "वस्ती", "घर"),
            "villagesAround" to listOf("villages around", "surrounding villages", "nearby village", "settlements around"),
            "quarry" to listOf("quarry", "quarrying", "mining", "खाण"),
            "protection" to listOf("protect", "protection", "fence", "notified", "recommend"),
            "drainage" to listOf("drain", "drainage", "runoff", "rainwater", "flows"),
            "cracks" to listOf("crack", "cracks", "fissure", "fracture", "भेग"),
            "slope" to listOf("slope", "slopes", "incline", "gradient", "उतार"),
            "damages" to listOf("damage", "damaged", "broken", "vandal", "eroded", "scratched"),
            "theme" to listOf("theme", "depict", "depicts", "shows", "represent", "scene"),
            "topography" to listOf("topograph", "plateau", "flat", "terrain", "laterite"),
            "geology" to listOf("geolog", "laterite", "basalt", "rock formation"),
            "rockType" to listOf("rock type", "laterite rock", "basalt rock"),
            "landmarks" to listOf("landmark", "temple", "hill", "tower"),
            "archaeologicalRemains" to listOf("remains", "pottery", "sherd", "potsherd", "microlith", "artefact", "artifact"),
            "culturalLandscape" to listOf("cultural", "shrine", "ritual", "worship", "deity"),
            "accessRoute" to listOf("reach", "road", "route", "path", "km from", "walk"),
            "access" to listOf("reach", "road", "route", "path", "km from", "walk"),
            "localNames" to listOf("locally called", "local name", "known as", "called"),
            "immediateMeasures" to listOf("urgent", "immediate", "needs to be", "must be"),
            "ownershipDetails" to listOf("owner", "owned by", "belongs to")
        )
        // Devanagari spellings of option words
        private val DEVANAGARI: Map<String, List<String>> = mapOf(
            "Well" to listOf("विहीर", "कुआँ"),
            "River" to listOf("नदी"),
            "Stream" to listOf("ओढा", "नाला"),
            "Creek" to listOf("खाडी"),
            "Natural pond" to listOf("तलाव", "\u0924\u093e\u0932\u093e\u092c"),
            "Perennial spring" to listOf("बारमाही झरा"),
            "Seasonal spring" to listOf("झरा"),
            "Animals" to listOf("प्राणी", "जानवर"),
            "Humans" to listOf("माणूस", "मानव"),
            "Birds" to listOf("पक्षी"),
            "Quarrying" to listOf("खाण"),
            "Hill" to listOf("डोंगर", "टेकडी"),
            "Valley" to listOf("दरी")
        )
    }
}
