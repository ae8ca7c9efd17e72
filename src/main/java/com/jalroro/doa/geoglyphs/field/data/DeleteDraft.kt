package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.Stage
import java.io.File

/** Deletes an unsynced draft entirely — its record and its media files. Refused for
 *  anything but the user's own provisional drafts. */
internal suspend fun Repository.deleteDraft(f: FormRecord): Unit = io {
    if (f.ownerId != account || f.stage != Stage.DRAFT || !f.provisional) {
        error("Only your own unsynced drafts can be deleted")
    }
    // A file that fails to delete is not reported, and the record is still removed.
    db.media(account, f.id).forEach { File(it.path).delete() }
    db.deleteForm(account, f.id)
    bump()
}
