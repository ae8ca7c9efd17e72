/*
 * Groups string constants naming each form field input kind. Because each is a const val, it is
 * inlined as a literal wherever it is used, and can serve as a when-branch value or an annotation
 * argument.
 */
package com.jalroro.doa.geoglyphs.field.schema

/** The set of input types a form field can have. */
object FieldType {
    const val TEXT = "text"
    const val TEXTAREA = "textarea"
    const val NUMBER = "number"
    const val DATE = "date"
    const val SELECT = "select"
    const val MULTISELECT = "multiselect"
    const val RADIO = "radio"
    const val PHOTOS = "photos"
    const val COORDS = "coords"
    const val ROUTE = "route"
    const val REPEAT = "repeat"
    const val COMPUTED = "computed"
    const val AUTO = "auto"
    const val STATE = "state"
    const val DISTRICT = "district"
    const val TALUKA = "taluka"
    const val VILLAGE = "village"
}
