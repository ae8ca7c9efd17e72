package com.jalroro.doa.geoglyphs.field.domain

/**
 * An assigned form's fill state as a tri-state:
 * [NOT_STARTED] · [IN_PROGRESS] · [COMPLETE].
 */
enum class FillStatus { NOT_STARTED, IN_PROGRESS, COMPLETE }
