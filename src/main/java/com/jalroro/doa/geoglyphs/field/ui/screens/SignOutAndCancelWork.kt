package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.work.WorkManager
import com.jalroro.doa.geoglyphs.field.FieldApp

/** Cancels all scheduled work, clears the session and then notifies the caller. */
internal suspend fun signOutAndCancelWork(
    app: FieldApp,
    onSignedOut: () -> Unit,
) {
    WorkManager.getInstance(app).cancelAllWork()
    app.session.signOut()
    onSignedOut()
}
