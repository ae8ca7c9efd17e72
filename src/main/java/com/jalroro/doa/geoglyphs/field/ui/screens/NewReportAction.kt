package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState

import com.jalroro.doa.geoglyphs.field.domain.FieldRole

/** Bound form of HomeScreen's newReport, carrying the role and the two states it reads. */
internal class NewReportAction(
    private val role: FieldRole,
    private val placeFor: MutableState<String?>,
    private val chooser: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The state holders themselves are passed, so newReport reads their current values on every
     * call.
     */
    override fun invoke() = newReport(role, placeFor, chooser)
}
