package com.jalroro.doa.geoglyphs.field.domain

/**
 * Mints the hierarchical codes: site → locality → zone → entry.
 */
object Codes {
    /**
     * padStart never truncates: pad(123, 2) gives "123", so a serial wider than width keeps all
     * its digits.
     */
    fun pad(n: Int, width: Int): String = n.toString().padStart(width, '0')

    fun site(abbreviation: String, serial: Int, width: Int = 2): String =
        abbreviation.uppercase() + pad(serial, width)            // "KA" + 01 = KA01

    fun locality(siteCode: String, n: Int, width: Int = 2): String =
        "${siteCode}L${pad(n, width)}"                           // KA01L01

    fun zone(localityCode: String, n: Int, width: Int = 2): String =
        "${localityCode}Z${pad(n, width)}"                       // KA01L01Z01

    /** entry: zone + type code + serial → KA01L01Z01DR05 */
    fun entry(zoneCode: String, typeCode: String, n: Int, width: Int = 2): String =
        zoneCode + typeCode + pad(n, width)

    /** ethno code hangs off the site, not a zone: KA01E */
    fun ethno(siteCode: String): String = "${siteCode}E"

    /**
     * Return the next serial for a prefix, given existing codes. The highest
     * existing serial + 1 (gaps are possible after deletes; we never reuse).
     */
    fun nextSerial(existing: Collection<String>, prefix: String): Int {
        // The escaped prefix matches literally, and the anchors allow only digits after it, so
        // prefix KA01L ignores KA01L01Z01.
        val re = Regex("^" + Regex.escape(prefix) + "(\\d+)$")
        // Serials too large for Int are skipped; with no match the result is 1. KA01L01 and
        // KA01L04 give 5.
        val max = existing.mapNotNull { re.find(it)?.groupValues?.get(1)?.toIntOrNull() }.maxOrNull() ?: 0
        return max + 1
    }

    /** Short public report id: the first 8 characters of the id without dashes, upper-cased. */
    fun publicReport(id: String): String =
        "PUB-" + id.replace("-", "").take(8).uppercase()
}
