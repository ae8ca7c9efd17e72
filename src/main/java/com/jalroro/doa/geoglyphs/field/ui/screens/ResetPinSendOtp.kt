/*
 * Requests an OTP for a PIN reset by placing a fresh deferred in captcha for the UI to complete
 * with a token, then sending that token with the phone number.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun resetPinSendOtp(
    app: FieldApp,
    captcha: MutableState<CompletableDeferred<String?>?>,
    phone: MutableState<String>,
    otp: MutableState<String>,
    sent: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        val pending = CompletableDeferred<String?>()
        captcha.value = pending
        // Wait for the captcha to hand back a token; null if it times out.
        val token = withTimeoutOrNull(190_000L) { ResetPinCaptchaToken(pending).run() }
        val devOtp = app.api.sendOtp(phone.value, token)
        // A non-null reply is copied into otp, and sent still becomes true when the reply is null.
        if (devOtp != null) otp.value = devOtp
    }.onSuccess { sent.value = true }
        .onFailure { error.value = Api.message(it) }
    // Runs after success or failure, so busy is always cleared.
    busy.value = false
}
