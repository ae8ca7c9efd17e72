package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord

/** Sync now. */
suspend fun syncNowFor(app: FieldApp) {
    app.sync.syncNow()
}

/** Discard the conflicted form, reset the last pull time, then sync again. */
suspend fun discardConflictAndSync(app: FieldApp, form: FormRecord) {
    app.repo.discardConflict(form)
    // Reset before syncNow so the sync that follows sees lastPull as 0.
    app.session.lastPull = 0L
    app.sync.syncNow()
}
