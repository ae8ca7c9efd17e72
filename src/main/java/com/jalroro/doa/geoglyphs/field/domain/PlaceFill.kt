package com.jalroro.doa.geoglyphs.field.domain

import com.jalroro.doa.geoglyphs.field.schema.FormDef
import com.jalroro.doa.geoglyphs.field.schema.GeoFile
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Prefills the geography fields of a form (state -> district -> taluka -> village).
 *
 * Only blank fields are written; a field the user already filled is never overwritten.
 * Newly filled keys are added to "_ai" so they show as auto-filled.
 *
 * The place comes either from a server profile or from the nearest taluka centre
 * in the shipped geography file.
 */
object PlaceFill {

    data class Place(
        val state: String? = null,
        val district: String? = null,
        val taluka: String? = null,
        val village: String? = null,
        /** true when the place is estimated from the nearest taluka centre. */
        val estimated: Boolean = false,
    )

    /** Key of the first "coords" field, but only for forms that have a "state" field. */
    fun coordsKey(def: FormDef): String? {
        /**
         * Forms without a "state" field get no coords key, so a location fix never triggers
         * geography prefill on them.
         */
        if (def.fields.none { it.type == "state" }) return null
        return def.fields.firstOrNull { it.type == "coords" }?.key
    }

    /**
     * Place from a server profile; null when the profile names no state.
     * A "source" of "nearest" marks the place as estimated.
     */
    fun fromServer(o: JsonObject): Place? {
        val p = Place(
            state = str(o, "state"),
            district = str(o, "district"),
            taluka = str(o, "taluka"),
            village = str(o, "village"),
            estimated = str(o, "source") == "nearest",
        )
        return p.takeIf { it.state != null }
    }

    fun nearest(geo: GeoFile, lat: Double, lng: Double): Place? {
        // Centres whose value is not exactly a latitude and longitude pair are skipped. An empty
        // map gives null.
        val hit = geo.talukaCentres.entries
            .filter { it.value.size == 2 }
            .minByOrNull { km(lat, lng, it.value[0], it.value[1]) }
            ?: return null
        // 40 km cap: if we're far from every shipped taluka,
        //  fall back to no estimate (better blank than wrong).
        val d = km(lat, lng, hit.value[0], hit.value[1])
        if (d > 40.0) return null
        // keys are "state|district|taluka"
        val p = hit.key.split("|")
        // A key with fewer than three parts leaves the lower levels null. Village is always null,
        // because a taluka centre cannot name one.
        return Place(state = p.getOrNull(0), district = p.getOrNull(1),
                     taluka = p.getOrNull(2), village = null, estimated = true)
    }

    /**
     * Fill only blank geography fields; return answers + the keys we newly filled.
     * The field keys are looked up in the form definition by their type.
     * Levels are walked from state down: a level whose field is missing is skipped,
     * a missing place value or a value that differs from what was typed stops the walk.
     */
    fun apply(def: FormDef, a: JsonObject, p: Place): Pair<JsonObject, List<String>> {
        var ans = a
        val added = mutableListOf<String>()

        /** key of the first field of the given type. */
        fun keyOf(type: String): String? = def.fields.firstOrNull { it.type == type }?.key
        val pairs = listOf(
            "state" to p.state, "district" to p.district,
            "taluka" to p.taluka, "village" to p.village,
        )
        for ((type, place) in pairs) {
            val key = keyOf(type) ?: continue
            // A level is only meaningful under the one above it, so nothing below an unknown level
            // is filled.
            if (place == null) break
            val cur = str(ans, key)
            when {
                cur == null          -> { ans = with(ans, key, JsonPrimitive(place)); added.add(key) }  // blank -> fill

                // The comparison ignores case, so a typed "pune" matches "Pune" and stays exactly
                // as typed.
                !cur.equals(place, ignoreCase = true) -> break                            // mismatch -> stop
                else -> { /* matches -> leave as typed, keep walking down the hierarchy */ }
            }
        }
        if (added.isNotEmpty()) {
            // Merges with any existing "_ai" keys and removes duplicates, so repeated calls do not
            // list a key twice. A call that fills nothing leaves "_ai" untouched.
            ans = with(ans, "_ai", JsonArray((list(ans, "_ai") + added).distinct().map { JsonPrimitive(it) }))
        }
        return ans to added
    }

    private fun Double.rad() = Math.toRadians(this)

    /** Great-circle distance in km (haversine). */
    fun km(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = (lat2 - lat1).rad(); val dLon = (lon2 - lon1).rad()
        val x = sin(dLat / 2).pow(2) + cos(lat1.rad()) * cos(lat2.rad()) * sin(dLon / 2).pow(2)
        // 6371 km is the mean Earth radius. One degree of latitude comes to about 111.2 km, so the
        // 40 km cap is roughly 0.36 degrees.
        return 6371.0 * 2 * asin(sqrt(x))
    }
}
