/*
 * Reads and writes walking routes as JSON point lists, inserts a new point into the leg it lies
 * nearest, and measures route length. read drops malformed or non-finite points, and toJson rounds
 * coordinates to six decimals. insert picks a leg by flat, east-scaled distance, while km sums
 * great-circle legs for lengthLabel to format.
 */
package com.jalroro.doa.geoglyphs.field.domain

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin
import kotlin.math.sqrt

/** A recorded walking route: an ordered list of {lat,lng} points. */
object Route {

    data class Pt(val lat: Double, val lng: Double)

    /** Route json under [key] -> a clean point list (drop anything malformed). */
    fun read(a: JsonObject, key: String): List<Pt> =
        ((a[key] as? JsonObject)?.get("points") as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            /**
             * A missing key or a non-numeric value skips only this point.
             */
            val lat = o["lat"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            val lng = o["lng"]?.jsonPrimitive?.doubleOrNull ?: return@mapNotNull null
            if (!lat.isFinite() || !lng.isFinite()) null else Pt(lat, lng)
        }

    /** point list -> `{ points: [...] }` (6-dp round); null when empty. */
    fun toJson(pts: List<Pt>): JsonObject? {
        // An empty route gives null, not an empty points array.
        if (pts.isEmpty()) return null
        return JsonObject(mapOf("points" to JsonArray(pts.map { p ->
            JsonObject(mapOf(
                "lat" to JsonPrimitive(round6(p.lat)),
                "lng" to JsonPrimitive(round6(p.lng)),
            ))
        })))
    }

    /**
     * For example, 12.3456789 becomes 12345678.9, rounds to 12345679 and returns 12.345679.
     */
    private fun round6(v: Double): Double = Math.round(v * 1e6) / 1e6

    /** Insert [p] into the leg whose segment it lies nearest (projected, east-scaled). */
    fun insert(pts: List<Pt>, p: Pt): List<Pt> {
        // Fewer than two points form no leg, so p is appended.
        if (pts.size < 2) return pts + p
        var best = 1
        var bestD = Double.MAX_VALUE
        for (i in 1 until pts.size) {
            val d = segDist(p, pts[i - 1], pts[i])
            // Only a strictly smaller distance replaces best, so a tie keeps the earlier leg.
            if (d < bestD) { bestD = d; best = i }
        }
        // Splitting at best puts p between pts[best-1] and pts[best].
        val out = pts.subList(0, best).toMutableList()
        out.add(p)
        out.addAll(pts.subList(best, pts.size))
        return out
    }

    private fun segDist(p: Pt, a: Pt, b: Pt): Double {
        // All three points use p's latitude for the scale. At 60° latitude, k is 0.5, so a degree
        // of longitude counts half as much as a degree of latitude.
        val k = cos(Math.toRadians(p.lat))            // east-scale so east/west isn't squashed
        val px = p.lng * k; val py = p.lat
        val ax = a.lng * k; val ay = a.lat; val bx = b.lng * k; val by = b.lat
        val dx = bx - ax; val dy = by - ay
        val len2 = dx * dx + dy * dy
        // t is p's projection clamped to [0,1], so points beyond an end measure to that end. A
        // zero-length leg measures to a.
        val t = if (len2 == 0.0) 0.0 else (((px - ax) * dx + (py - ay) * dy) / len2).coerceIn(0.0, 1.0)
        return hypot(px - (ax + t * dx), py - (ay + t * dy))
    }

    /** Polyline length in km - chained haversine. */
    fun km(pts: List<Pt>): Double {
        var total = 0.0
        for (i in 1 until pts.size) {
            val a = pts[i - 1]; val b = pts[i]
            val lat1 = Math.toRadians(a.lat); val lat2 = Math.toRadians(b.lat)
            val dLat = Math.toRadians(b.lat - a.lat); val dLng = Math.toRadians(b.lng - a.lng)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
            // 12742 is 2 × 6371, so this is the haversine form 2R·asin(√h).
            total += 12742.0 * asin(sqrt(h))   // Earth's diameter in km
        }
        return total
    }

    /** "340 m" / "1.20 km". */
    fun lengthLabel(km: Double): String =
        if (km < 1.0) "${Math.round(km * 1000)} m" else String.format("%.2f km", km)
}
