package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.ui.checkFromSettings

/** Runs the settings update check and shows the "up to date" message when it finds nothing. */
internal suspend fun checkForUpdate(
    upToDate: String,
    updMsg: MutableState<String>,
) {
    if (checkFromSettings() == null) {
        updMsg.value = upToDate
    }
}
