package com.jalroro.doa.geoglyphs.field.domain

/**
 * The signed-in person, reduced to what access decisions need: who they are, and the department
 * roles they hold — the canonical role plus any extra department roles.
 */
data class Actor(
    val id: String,
    val role: FieldRole,
    val roles: Set<FieldRole> = setOf(role),
) {
    /**
     * Also checks role directly, because roles may be passed without it.
     */
    fun holds(r: FieldRole): Boolean = r == role || r in roles

    companion object {
        fun of(id: String, fieldRole: String?, fieldRoles: List<String>?): Actor {
            // Non-department roles are dropped, and CONTRIBUTOR is used if none remain. Among
            // equal ranks the first one wins, taking fieldRoles in order and then fieldRole.
            val all = ((fieldRoles ?: emptyList()).map(FieldRole::of) + FieldRole.of(fieldRole))
                .toSet().filter { it.isDepartment() }.ifEmpty { listOf(FieldRole.CONTRIBUTOR) }.toSet()
            // The highest-ranked department role becomes the canonical one.
            return Actor(id, all.reduce { a, b -> if (b.rank > a.rank) b else a }, all)
        }
    }
}
