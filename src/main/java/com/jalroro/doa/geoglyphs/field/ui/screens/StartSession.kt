package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.SessionUser
import com.jalroro.doa.geoglyphs.field.data.SyncEngine

/** Stores the signed-in user with its token and starts the periodic background sync. */
internal fun startSession(app: FieldApp, token: String, user: SessionUser) {
    app.session.signIn(user, token)
    SyncEngine.schedule(app)
}
