/*
 * Submits a registration with the entered phone, code, PIN and trimmed name, then starts a session
 * with the returned token and user and calls onDone. On failure it stores a message in error
 * instead.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api

internal class RegisterCompleteAction(
    private val app: FieldApp,
    private val phone: MutableState<String>,
    private val otp: MutableState<String>,
    private val pin: MutableState<String>,
    private val name: MutableState<String>,
    private val onDone: () -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        runCatching {
            app.api.register(phone.value, otp.value, pin.value, name.value.trim())
        }.onSuccess { (token, user) ->
            startSession(app, token, user); onDone()
        }.onFailure { error.value = Api.message(it) }
        // Runs after either outcome, since it sits outside runCatching.
        busy.value = false
    }
}
