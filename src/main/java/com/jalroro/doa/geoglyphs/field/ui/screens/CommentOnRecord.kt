/*
 * Passes the given comment text for a record directly to the app repository.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord

internal suspend fun commentOnRecord(app: FieldApp, record: FormRecord, text: String) {
    app.repo.comment(record, text)
}
