package com.jalroro.doa.geoglyphs.field.domain

import java.util.Locale
import kotlin.math.abs
import kotlin.math.floor

/**
 * GPS coordinate token parsing.
 */
object Coords {

    data class LatLng(val lat: Double, val lng: Double)

    private val number = Regex("-?\\d+(?:[.,]\\d+)?")

    /**
     * Parse a single coordinate token. Accepts signed decimals, prefixed hemisphere
     * (`N 15.1234567`), suffixed hemisphere (`15.1234567 N`),
     * spaced/separated DMS (`15°10'43.29"N`), and hemisphere-prefixed DMS
     * (`N 15°10'43.29"`). Null if not a confident fit.
     */
    fun parseOne(raw: String, isLat: Boolean): Double? {
        val u = raw.trim().uppercase()
        if (u.isEmpty()) return null
        val hemi = Regex("[NSEW]").find(u)?.value
        /**
         * A comma decimal separator is read as a dot, so "15,5" gives 15.5.
         */
        val nums = number.findAll(u).map { it.value.replace(',', '.').toDouble() }.toList()
        if (nums.isEmpty() || nums.size > 3) return null          // deg, min, sec

        val d = nums[0]
        val m = if (nums.size > 1) nums[1] else 0.0
        val s = if (nums.size > 2) nums[2] else 0.0
        /**
         * Minutes and seconds must each lie in [0, 60), or the token is rejected.
         */
        if (m < 0 || m >= 60 || s < 0 || s >= 60) return null     // not valid minutes/seconds
        // fractional non-negative degrees can't be followed by minutes/seconds
        if (nums.size > 1 && d != floor(d) && d >= 0) return null

        /**
         * Example: 15°10'43.29" gives 15 + 10/60 + 43.29/3600 = 15.1786917, stored as 15.178692.
         */
        var v = abs(d) + m / 60.0 + s / 3600.0
        // signed decimal: a leading "-" means S (latitude) / W (longitude)
        if (d < 0 || hemi == "S" || hemi == "W") v = -v

        // a hemisphere that contradicts the axis disqualifies the token
        if (hemi != null && (isLat && (hemi == "E" || hemi == "W") || !isLat && (hemi == "N" || hemi == "S"))) return null
        val max = if (isLat) 90.0 else 180.0
        /**
         * The range limit applies after the sign, so -91 latitude fails like 91.
         */
        if (abs(v) > max) return null
        return round6(v)
    }

    /** Parse a combined coordinate string into a [LatLng], or null if not a pair. */
    fun parse(raw: String?): LatLng? {
        if (raw.isNullOrBlank()) return null
        // normalize: drop lat/lng labels, unify DMS prime/quote glyphs to ' and "
        var clean = raw.trim().uppercase()
            .replace(Regex("\\b(LAT(ITUDE)?|LONG?(ITUDE)?|LNG)\\b[:=]?"), " ")
            .replace('\u2032', '\'')     // prime
            .replace('\u2033', '"')      // double prime
            .replace("''", "\"")    // two single quotes ~ double prime

        // standalone hemisphere letters, even jammed together (non-hemisphere chars flank them)
        val semis = Regex("(?<![A-Z])[NS](?![A-Z])").findAll(clean).toList()
        val ews = Regex("(?<![A-Z])[EW](?![A-Z])").findAll(clean).toList()
        // Either exactly one N/S with one E/W, or no hemisphere letters; a lone axis letter
        // rejects the pair.
        if (semis.size > 1 || ews.size > 1 || semis.isEmpty() != ews.isEmpty()) return null

        val split: Pair<String, String> = if (semis.isNotEmpty()) {
            val s = semis[0]; val e = ews[0]
            when {
                s.range.first < e.range.first -> {
                    val firstDigit = number.find(clean)?.range?.first ?: 0
                    // A number before the N/S letter means the letters are suffixes, so latitude
                    // ends just after it.
                    if (firstDigit < s.range.first)               // lat first, hemispheres suffixed
                        Pair(clean.substring(0, s.range.last + 1), clean.substring(s.range.last + 1))
                    else                                          // lat first, hemispheres prefixed
                        Pair(clean.substring(s.range.first, e.range.first), clean.substring(e.range.first))
                }
                else -> {
                    val firstDigit = number.find(clean)?.range?.first ?: 0
                    if (firstDigit < e.range.first)               // lng first, hemispheres suffixed
                        Pair(clean.substring(e.range.last + 1), clean.substring(0, e.range.last + 1))
                    else                                          // lng first, hemispheres prefixed
                        Pair(clean.substring(s.range.first), clean.substring(e.range.first, s.range.first))
                }
            }
        } else {
            // no hemispheres at all → split numerically at the token midpoint
            val toks = number.findAll(clean).map { it.value }.toList()
            // Only 2, 4 or 6 numbers split evenly into decimal, degree-minute or DMS halves; "15
            // 10 -10 5" gives "15 10" and "-10 5".
            if (toks.size != 2 && toks.size != 4 && toks.size != 6) return null
            val mid = toks.size / 2
            // Halves are rejoined with spaces so parseOne still sees separate numbers.
            Pair(toks.take(mid).joinToString(" "), toks.drop(mid).joinToString(" "))
        }

        val (latRaw, lngRaw) = split
        val lat = parseOne(latRaw, true) ?: return null
        val lng = parseOne(lngRaw, false) ?: return null
        return LatLng(lat, lng)
    }

    /** Canonical decimal display: "6.654321, -10.123456". */
    fun format(lat: Double, lng: Double): String =
        String.format(Locale.ROOT, "%.6f, %.6f", lat, lng)

    /** Render one axis as DMS: `15°10'43.3"N`. */
    fun toDms(v: Double, isLat: Boolean): String {
        val hemi = when {
            isLat -> if (v >= 0) "N" else "S"
            else -> if (v >= 0) "E" else "W"
        }
        val a = abs(v)
        // Truncates the absolute value; the hemisphere letter alone carries the sign.
        var deg = a.toInt()
        val minF = (a - deg) * 60
        var min = minF.toInt()
        var sec = Math.round((minF - min) * 600) / 10.0
        // Seconds that round to 60.0 carry into the minutes, and 60 minutes into the degrees.
        if (sec >= 60) { sec -= 60; min++ }
        if (min == 60) { min = 0; deg++ }
        return String.format(Locale.ROOT, "%d\u00b0%02d'%04.1f\"%s", deg, min, sec, hemi)
    }

    /**
     * Six decimals, the same precision that format prints.
     */
    private fun round6(v: Double): Double = Math.round(v * 1e6) / 1e6
}
