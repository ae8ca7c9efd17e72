/*
 * Signs an admin in with the entered username and password, starts a session, and puts any
 * failure's message into the shared error state.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api

internal suspend fun adminLoginSubmit(
    app: FieldApp,
    username: MutableState<String>,
    password: MutableState<String>,
    onSignedIn: (Boolean) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        app.api.adminLogin(
            username = username.value,
            password = password.value,
        )
    }.onSuccess { (token, user) ->
        startSession(app = app, token = token, user = user)
        // An admin who must change the password is not synced until after the change.
        if (!user.mustChangePassword) app.sync.syncNow()
        // The caller receives mustChangePassword only after the session has started.
        onSignedIn(user.mustChangePassword)
    }.onFailure { error.value = Api.message(it) }
    // Reached after success or a caught failure, so busy is reset either way.
    busy.value = false
}
