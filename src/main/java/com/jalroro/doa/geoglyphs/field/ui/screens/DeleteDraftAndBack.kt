/*
 * Removes the record through repo.deleteDraft, then calls onBack only after that call returns
 * without throwing.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.deleteDraft

internal suspend fun deleteDraftAndBack(app: FieldApp, record: FormRecord, onBack: () -> Unit) {
    app.repo.deleteDraft(record)
    onBack()
}
