/*
 * Submits the phone, OTP and new PIN to reset the PIN, then sets done on success or an error
 * message on failure.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api

internal suspend fun resetPinSubmit(
    app: FieldApp,
    phone: MutableState<String>,
    otp: MutableState<String>,
    pin: MutableState<String>,
    done: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching { app.api.resetPin(phone.value, otp.value, pin.value) }
        .onSuccess { done.value = true }
        .onFailure { error.value = Api.message(it) }
    // Clears busy however the call ends.
    busy.value = false
}
