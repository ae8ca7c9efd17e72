package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Action

/** Claim — recorded offline, in the queue like every other action. */
internal suspend fun Repository.claim(f: FormRecord): FormRecord = io {
    if (!Access.canClaim(f.access, actor)) error("This form is already being filled by someone else")
    queue(f, Action.CLAIM)
    // Ownership moves to this account locally at once, which marks the form as taken.
    save(f.copy(ownerId = account, ownerName = me.name))
}
