package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Action
import com.jalroro.doa.geoglyphs.field.domain.Stage

/** Send back to a stage the actor may choose; the reason is kept on the form and also
 *  left as a comment. */
internal suspend fun Repository.sendBack(f: FormRecord, to: Stage, reason: String): FormRecord = io {
    // A blank reason is rejected only after the target check; in both cases nothing is queued or
    // saved.
    if (to !in Access.sendBackTargets(f.stage, actor)) error("You cannot send this form there")
    require(reason.isNotBlank()) { "Give a reason" }
    // The target stage is queued by its enum name.
    queue(f, Action.SEND_BACK, to.name, reason)
    addCommentLocal(f, "Sent back: $reason")
    save(f.copy(stage = to, lastNote = reason))
}
