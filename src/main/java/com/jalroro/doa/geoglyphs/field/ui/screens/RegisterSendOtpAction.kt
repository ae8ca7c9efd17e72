/*
 * Moves registration to the next step. A known phone yields "exists". Otherwise the code waits for
 * a captcha token, requests a code and yields "code". A failure sets error and leaves step
 * unchanged.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull

internal class RegisterSendOtpAction(
    private val app: FieldApp,
    private val phone: MutableState<String>,
    private val captcha: MutableState<CompletableDeferred<String?>?>,
    private val otp: MutableState<String>,
    private val step: MutableState<String>,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        runCatching {
            // An early "exists" result skips the captcha wait and sendOtp.
            if (app.api.phoneExists(phone.value)) return@runCatching "exists"
            // Publish the deferred so the captcha UI can complete it with a token
            val deferred = CompletableDeferred<String?>()
            captcha.value = deferred
            // Waits up to 190 seconds; on timeout token is null and sendOtp still runs with it.
            val token = withTimeoutOrNull(190_000) { awaitRegisterToken(deferred) }
            // otp is overwritten only when sendOtp returns a non-null code.
            app.api.sendOtp(phone.value, token)?.also { otp.value = it }
            "code"
        }.onSuccess { step.value = it }.onFailure { error.value = Api.message(it) }
        busy.value = false
    }
}
