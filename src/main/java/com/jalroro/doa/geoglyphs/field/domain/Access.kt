package com.jalroro.doa.geoglyphs.field.domain

/**
 * The access model, written down once. Visibility and action questions about forms are answered
 * here.
 */
object Access {

    /** Who may create a form of each kind, before stages apply. */
    fun canCreate(type: String, role: FieldRole, admin: Boolean = false): Boolean = when (type) {
        "PREFORM" -> admin || role.rank >= FieldRole.REVIEWER.rank
        "PUBLIC_REPORT" -> true
        "ZONE", "LOCALITY", "SITE" -> type != "SITE" && (admin || role.rank >= FieldRole.REVIEWER.rank)
        "ENTRY", "ETHNO" -> role.isDepartment()
        else -> false
    }

    /**
     * Visibility — directors see everything; owners see their drafts and public reports, and the rest
     * of their own forms from reviewer up; granted people see what they edit; past draft, reviewers
     * and above may read.
     */
    fun canView(f: FormAccessInfo, a: Actor): Boolean {
        // Directors return before any owner, grant or draft check, so none of those can hide a
        // form from them.
        if (a.role == FieldRole.DIRECTOR) return true
        if (f.ownerId == a.id) {
            return f.stage == Stage.DRAFT ||
                f.type == "PUBLIC_REPORT" ||
                a.role.rank >= FieldRole.REVIEWER.rank
        }
        // The grant check runs before the draft check, so a granted person can see someone else's
        // draft.
        if (f.editGrants.contains(a.id)) return true  // a granted person sees what they edit
        if (f.stage == Stage.DRAFT) return false       // other people's drafts stay hidden
        return a.role.rank >= FieldRole.REVIEWER.rank
    }

    /** The owner of a form that has left draft but is not yet approved gets a limited view. */
    fun canOpenLimited(f: FormAccessInfo, a: Actor): Boolean =
        f.ownerId == a.id && f.stage != Stage.DRAFT && f.stage != Stage.APPROVED

    /**
     * Writing — directors always; granted people until approval; drafts by their author; otherwise
     * whoever holds the stage's role.
     */
    fun canEdit(f: FormAccessInfo, a: Actor): Boolean {
        if (a.role == FieldRole.DIRECTOR) return true
        // Grants stop working once the form is approved. After that, only directors pass.
        if (f.editGrants.contains(a.id) && f.stage != Stage.APPROVED) return true
        // A draft with no owner passes this check for nobody. Until it is claimed, only directors
        // and grant holders can edit it.
        if (f.stage == Stage.DRAFT) return f.ownerId == a.id
        // A stage without a holder is closed to everyone not already let through above.
        val holder = f.stage.holder ?: return false
        return a.holds(holder)
    }

    /**
     * Claiming — any department worker may claim an open draft (no owner yet), except a PREFORM.
     */
    fun canClaim(f: FormAccessInfo, a: Actor): Boolean =
        f.ownerId == null && a.role.isDepartment() && f.stage == Stage.DRAFT && f.type != "PREFORM"

    /** Actions available on this form for this actor, ignoring view state. */
    fun actions(f: FormAccessInfo, a: Actor): List<Action> {
        val out = mutableListOf<Action>()
        if (canClaim(f, a)) out += Action.CLAIM
        // Submitting needs only draft ownership, not the stage role.
        if (f.stage == Stage.DRAFT && f.ownerId == a.id) out += Action.SUBMIT
        val holder = f.stage.holder
        // Directors get the stage-holder actions without holding the role.
        if (holder != null && (a.holds(holder) || a.role == FieldRole.DIRECTOR)) {
            out += Action.COMMENT
            out += Action.SEND_BACK
            // At APPROVAL, APPROVE takes the place of FORWARD. The two never appear together.
            out += if (f.stage == Stage.APPROVAL) Action.APPROVE else Action.FORWARD
            // Granting edits needs both the holder or director check and at least manager rank.
            if (a.role.rank >= FieldRole.MANAGER.rank) out += Action.GRANT_EDIT
        }
        return out
    }

    /** Earlier stages a form may be sent back to; only the stage holder or a director gets any. */
    fun sendBackTargets(stage: Stage, a: Actor): List<Stage> {
        val targets = when (stage) {
            Stage.REVIEW -> listOf(Stage.DRAFT)
            Stage.EDITING -> listOf(Stage.DRAFT, Stage.REVIEW)
            Stage.APPROVAL -> listOf(Stage.DRAFT, Stage.REVIEW, Stage.EDITING)
            else -> emptyList()
        }
        val holder = stage.holder
        val ok = a.role == FieldRole.DIRECTOR || (holder != null && a.holds(holder))
        // DRAFT, APPROVED and any other stage not listed give no targets, even for a director.
        return if (ok) targets else emptyList()
    }

    /** Forward target (a PREFORM draft goes straight to approved). */
    fun next(stage: Stage, type: String): Stage = when {
        // The PREFORM rule must come before the general DRAFT rule, or a PREFORM would go to
        // REVIEW. APPROVAL and APPROVED both lead to APPROVED.
        type == "PREFORM" && stage == Stage.DRAFT -> Stage.APPROVED
        stage == Stage.DRAFT -> Stage.REVIEW
        stage == Stage.REVIEW -> Stage.EDITING
        stage == Stage.EDITING -> Stage.APPROVAL
        else -> Stage.APPROVED
    }

    /** Reviewers and above see every question, activated or not. */
    fun mayShowAllQuestions(role: FieldRole): Boolean = role.rank >= FieldRole.REVIEWER.rank
}
