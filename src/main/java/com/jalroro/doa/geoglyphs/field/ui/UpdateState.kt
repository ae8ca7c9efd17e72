/*
 * Holds update-check values as Compose snapshot state in one process-wide object, so composables
 * reading them recompose whenever any value changes.
 */
package com.jalroro.doa.geoglyphs.field.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.jalroro.doa.geoglyphs.field.data.AppRelease

/** App-wide update-check state. */
internal object UpdateState {
    val release: MutableState<AppRelease?> = mutableStateOf<AppRelease?>(null)
    val later: MutableState<Int?> = mutableStateOf<Int?>(null)
    val checking: MutableState<Boolean> = mutableStateOf(false)
    val lastChecked: MutableState<Long> = mutableStateOf(0L)
}
