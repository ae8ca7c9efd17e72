package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Action

/** A Manager grants a field user editing rights on this form. */
internal suspend fun Repository.grantEdit(f: FormRecord, userId: String): FormRecord = io {
    if (Action.GRANT_EDIT !in Access.actions(f.access, actor)) error("Only a Manager can give editing access")
    queue(f, Action.GRANT_EDIT, userId)
    // The user id goes into the queued action and into the local grants at once.
    save(f.copy(editGrants = f.editGrants + userId))
}
