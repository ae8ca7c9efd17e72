package com.jalroro.doa.geoglyphs.field.domain

/** Field job roles, ordered by [rank]. Contributor is the default for everyone; the rest
 *  are department roles. Unknown names resolve to [CONTRIBUTOR]. */
enum class FieldRole(val rank: Int) {
    CONTRIBUTOR(0), COLLECTOR(1), REVIEWER(2), EDITOR(3), MANAGER(4), DIRECTOR(5);

    fun isDepartment() = this != CONTRIBUTOR

    companion object {
        /**
         * Matching is exact and case-sensitive; null or unknown names give CONTRIBUTOR.
         */
        fun of(s: String?) = entries.find { it.name == s } ?: CONTRIBUTOR
    }
}
