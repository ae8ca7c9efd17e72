package com.jalroro.doa.geoglyphs.field.domain

/**
 * The stages a site file moves through, in order; [holder] is the role
 * holding the file at that stage, or null when no role holds it.
 */
enum class Stage(val holder: FieldRole?) {
    DRAFT(null),
    REVIEW(FieldRole.REVIEWER),
    EDITING(FieldRole.EDITOR),
    APPROVAL(FieldRole.MANAGER),
    APPROVED(null),
    ;

    companion object {
        /** Unknown or null names fall back to [DRAFT]. */
        fun of(s: String?) = entries.firstOrNull { it.name == s } ?: DRAFT
    }
}
