package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord

/** Drafts owned by the signed-in user open in the editor; every other record
 *  opens the site view. */
internal class SiteOpenHandler(
    private val record: FormRecord,
    private val app: FieldApp,
    private val open: (String) -> Unit,
    private val openSite: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        val isServerDraft =
            record.stage.name == "DRAFT" &&
                record.ownerId == app.session.user.value?.id
        if (isServerDraft) open(record.id) else openSite(record.id)
    }
}
