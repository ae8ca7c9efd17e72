/*
 * Removes one note from a record by handing the record and the note's id to the repository.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.CaptureNote
import com.jalroro.doa.geoglyphs.field.data.FormRecord

internal suspend fun deleteNote(
    app: FieldApp,
    record: FormRecord,
    note: CaptureNote,
) {
    app.repo.removeNote(record, note.id)
}
