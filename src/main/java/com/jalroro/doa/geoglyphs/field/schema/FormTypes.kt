package com.jalroro.doa.geoglyphs.field.schema

/**
 * Form type keys, as used to look up form definitions in [FormsFile.forms].
 */
object FormTypes {
    /**
     * Values must match schema form keys exactly; form() lookup is case-sensitive.
     */
    const val SITE = "SITE"
    const val ZONE = "ZONE"
    const val ETHNO = "ETHNO"
    const val LOCALITY = "LOCALITY"
    const val ENTRY = "ENTRY"
    const val PUBLIC_REPORT = "PUBLIC_REPORT"
    const val PREFORM = "PREFORM"
}
