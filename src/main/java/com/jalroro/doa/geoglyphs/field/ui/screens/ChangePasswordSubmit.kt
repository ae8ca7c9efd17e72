/*
 * Changes the password, reloads the user into the session, then syncs and calls onDone, putting
 * any failure's message into the error state.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.Api

internal suspend fun changePasswordSubmit(
    app: FieldApp,
    current: MutableState<String>,
    next: MutableState<String>,
    onDone: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        app.api.changePassword(current.value, next.value)
        // The block's result is the user from me(), and a failed changePassword skips this call.
        app.api.me()
    }.onSuccess { user ->
        app.session.updateUser(user)
        app.sync.syncNow()
        onDone()
    }.onFailure { error.value = Api.message(it) }
    busy.value = false
}
