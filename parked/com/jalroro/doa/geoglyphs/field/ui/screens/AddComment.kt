package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord

/**
 * Failures from comment are not caught here; the caller must handle them.
 */
private suspend fun addComment(app: FieldApp, e: FormRecord, text: String) { app.repo.comment(e, text) }
