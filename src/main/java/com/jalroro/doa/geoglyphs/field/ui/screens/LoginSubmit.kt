/*
 * Signs a user in with phone and PIN, starts a session, syncs right away and then calls
 * onSignedIn, putting any failure's message into the error state.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api

internal suspend fun loginSubmit(
    app: FieldApp,
    phone: MutableState<String>,
    pin: MutableState<String>,
    onSignedIn: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        app.api.login(phone = phone.value, pin = pin.value)
    }.onSuccess { (token, user) ->
        startSession(app = app, token = token, user = user)
        // Unlike admin login, sync is never deferred here.
        app.sync.syncNow()
        onSignedIn()
    }.onFailure { error.value = Api.message(it) }
    // Reached after success or a caught failure.
    busy.value = false
}
