package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Action
import com.jalroro.doa.geoglyphs.field.domain.Stage

/** Forward one stage — at the approval stage this is queued as the approval. A non-blank
 *  note is also left as a comment. */
internal suspend fun Repository.forward(f: FormRecord, note: String?): FormRecord = io {
    val allowed = Access.actions(f.access, actor)
    if (Action.FORWARD !in allowed && Action.APPROVE !in allowed) error("You cannot forward this form")
    // The stage alone picks the queued action; which of the two permissions the actor holds does
    // not matter.
    val action = if (f.stage == Stage.APPROVAL) Action.APPROVE else Action.FORWARD
    queue(f, action, note = note)
    // The note is queued even when blank, but only a non-blank note becomes a comment.
    if (!note.isNullOrBlank()) addCommentLocal(f, note)
    save(f.copy(stage = Access.next(f.stage, f.type)))
}
