package com.jalroro.doa.geoglyphs.field.data

import android.content.Context
import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Action
import com.jalroro.doa.geoglyphs.field.domain.Actor
import com.jalroro.doa.geoglyphs.field.domain.Codes
import com.jalroro.doa.geoglyphs.field.domain.Completeness
import com.jalroro.doa.geoglyphs.field.domain.FieldRole
import com.jalroro.doa.geoglyphs.field.domain.PreformPlan
import com.jalroro.doa.geoglyphs.field.domain.Season
import com.jalroro.doa.geoglyphs.field.domain.SiteName
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import com.jalroro.doa.geoglyphs.field.schema.Catalog
import com.jalroro.doa.geoglyphs.field.schema.FormsFile
import com.jalroro.doa.geoglyphs.field.schema.GeoFile
import com.jalroro.doa.geoglyphs.field.schema.PreDocumentedSite
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.time.LocalDate
import java.util.UUID

/**
 * Local store for forms, media and comments.
 *
 * Every write bumps [changes]; screens observe it to refresh.
 */
class Repository(
    private val context: Context,
    val session: Session,
    val db: Db,
) {
    val forms: FormsFile = context.assets.open("forms.json").bufferedReader().use { it.readText() }.let { FormsFile.parse(it) }
    /** The bundled geo data; the fallback for [catalogSites]. */
    val geo: GeoFile = context.assets.open("geo.json").bufferedReader().use { it.readText() }.let { GeoFile.parse(it) }
    // The fetched catalog, saved by [saveCatalog].
    private val catalogFile: File get() = File(context.filesDir, "catalog.json")
    /** Pre-documented sites: the fetched catalog first, the bundled list
     *  while there is none (or it is empty or unreadable). */
    fun catalogSites(): List<PreDocumentedSite> =
        runCatching {
            FormsFile.json.decodeFromString(Catalog.serializer(), catalogFile.readText()).sites
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: geo.preDocumentedSites

    // The fetched hierarchy, saved by [saveHierarchy].
    private val hierarchyFile: File get() = File(context.filesDir, "hierarchy.json")
    /** The fetched hierarchy. It has no bundled fallback: empty means nothing
     *  has been fetched yet. */
    fun hierarchy(): List<HNode> = runCatching {
        FormsFile.json.decodeFromString(Hierarchy.serializer(), hierarchyFile.readText()).nodes
    }.getOrDefault(emptyList())

    /** The site names from the fetched hierarchy; empty if there is none. */
    fun siteNames(): List<SiteName> = runCatching {
        FormsFile.json.decodeFromString(Hierarchy.serializer(), hierarchyFile.readText()).siteNames
    }.getOrDefault(emptyList())
    /** Whole-file replace: JSON in, JSON saved, only if it parses. */
    fun saveHierarchy(json: String) {
        val parsed = runCatching { FormsFile.json.decodeFromString(Hierarchy.serializer(), json) }
        // The parsed value serves only as validation; the raw string is what gets written. A
        // failed parse leaves the file and [changes] untouched.
        if (parsed.isSuccess) { hierarchyFile.writeText(json); bump() }
    }
    /** Save a fetched catalog. Parsed before it is written: a bad fetch must
     *  not replace a good reference. */
    fun saveCatalog(json: String) {
        val parsed = runCatching { FormsFile.json.decodeFromString(Catalog.serializer(), json) }
        if (parsed.isSuccess) { catalogFile.writeText(json); bump() }
    }

    /** Bumped whenever data changes; screens observe this to refresh. */
    private val _changes = MutableStateFlow(0L)
    val changes: StateFlow<Long> = _changes

    fun bump() { _changes.value = _changes.value + 1 }

    /** [reviewQueue], reloaded on every change; the home tabs read it. */
    val review = changes.map { reviewQueue() }

    // ---------- Identity ----------
    internal val me get() = session.user.value ?: error("Not signed in")
    internal val account: String get() = me.id
    val actor: Actor get() = Actor.of(me.id, me.fieldRole, me.fieldRoles)

    /**
     * Media are kept per account; the directory is created on demand.
     */
    fun mediaDir(): File = File(context.filesDir, "media/$account").apply { mkdirs() }

    /** A form by id. */
    suspend fun get(id: String): FormRecord? = io { db.form(account, id) }

    // ---------- Reads ----------
    suspend fun myForms(): List<FormRecord> = io {
        // Rows flagged skeleton are left out.
        db.forms(account, "ownerId=? AND skeleton=0", arrayOf(account))
    }

    /** Pre-forms, by title. */
    suspend fun sites(): List<FormRecord> = io {
        db.forms(account, "type=?", arrayOf("PREFORM"), order = "title")
    }

    /** Site forms, by title. */
    suspend fun siteForms(): List<FormRecord> = io {
        db.forms(account, "type=?", arrayOf("SITE"), order = "title")
    }

    suspend fun children(parentId: String): List<FormRecord> = io {
        db.forms(account, "parentId=?", arrayOf(parentId), order = "code")
    }

    /** Forms at a stage held by one of my roles (all review stages for the
     *  director); my own forms are left out unless I am the director. */
    suspend fun reviewQueue(): List<FormRecord> = io {
        // This local shadows the property `me`: here it is the Actor, not the signed-in user.
        val me = actor
        // Roles ranked below REVIEWER see an empty queue.
        if (me.role.rank < FieldRole.REVIEWER.rank) emptyList() else {
            val stages = if (me.role == FieldRole.DIRECTOR) {
                listOf(Stage.REVIEW, Stage.EDITING, Stage.APPROVAL)
            } else Stage.entries.filter { it.holder != null && me.holds(it.holder) }
            // Returns early because an empty IN () list cannot be queried. Stage names come from
            // the Stage enum entries.
            if (stages.isEmpty()) emptyList()
            else db.forms(account, "stage IN (${stages.joinToString { "'${it.name}'" }}) AND skeleton=0")
                .filterNot { it.ownerId == account && me.role != FieldRole.DIRECTOR }
        }
    }

    /** The root of a form, if it has one. */
    suspend fun root(f: FormRecord): FormRecord? = f.rootId?.let { get(it) }

    suspend fun media(formId: String, kind: String? = null) = io { db.media(account, formId, kind) }

    suspend fun comments(formId: String) = io { db.comments(account, formId) }

    suspend fun counts() = io { db.counts(account) }

    suspend fun conflicts() = io { db.forms(account, "conflict IS NOT NULL") }

    /** Resolve computed fields live, from current data. */
    suspend fun computed(f: FormRecord): Map<String, String> = io {
        val def = forms.form(f.type)
        // Loaded only if some field counts children, then shared by all of them.
        val children by lazy { db.forms(account, "parentId=?", arrayOf(f.id)) }
        def.fields.filter { it.type == "computed" && it.compute != null }.associate { fld ->
            val parts = fld.compute!!.split(":")
            fld.key to when {
                parts[0] == "childCount" -> {
                    val ct = parts.getOrNull(1)
                    val ent = parts.getOrNull(2)?.split(",")
                    // With no third part, children of every entry type are counted.
                    children.count { it.type == ct && (ent == null || it.entryType in ent) }.toString()
                }
                else -> ""
            }
        }
    }

    // ---------- Creation (offline) ----------
    internal fun newId() = UUID.randomUUID().toString()

    /** Seed answers for every `auto` field of a form type: today's date, the
     *  signed-in user's name or the current season. */
    internal fun autoAnswers(type: String): JsonObject {
        var out = JsonObject(emptyMap())
        forms.form(type).fields.filter { it.type == "auto" }.forEach { f ->
            val v = when (f.auto) {
                "today" -> LocalDate.now().toString()
                "user" -> me.name
                "season" -> Season.of(LocalDate.now())
                else -> null
            }
            // JsonObject is immutable; `with` returns a new object. Unknown auto kinds leave the
            // field unset.
            if (v != null) out = out.with(f.key, JsonPrimitive(v))
        }
        return out
    }

    /** Create a standalone public report, optionally tagged with a site and locality.
     *  It needs no parent. */
    suspend fun createPublicReport(site: String? = null, locality: String? = null): FormRecord = io {
        val id = newId()
        var ans = autoAnswers("PUBLIC_REPORT").with("state", JsonPrimitive("Maharashtra"))
        if (site != null) ans = ans.with("site", JsonPrimitive(site))
        // Site and locality are added only when given, so absent values are missing keys, not
        // nulls.
        if (locality != null) ans = ans.with("locality", JsonPrimitive(locality))
        save(FormRecord(id = id, type = "PUBLIC_REPORT", code = Codes.publicReport(id),
            parentId = null,
            ownerId = account, ownerName = me.name, stage = Stage.DRAFT,
            answers = ans, title = "Sighting report", dirty = true))
    }

    /** Initiate a new site (pre-form). Only those [Access.canCreate] allows may
     *  start one. */
    suspend fun createPreform(): FormRecord = io {
        check(Access.canCreate("PREFORM", actor.role, me.admin)) {
            "Only the Admin or the World Heritage Desk can start a pre-form"
        }
        val id = newId()
        // A pre-form is its own site: rootId is its own id, and its children take that rootId.
        save(FormRecord(id = id, type = "PREFORM", code = "NEW", parentId = null, ownerId = account,
            ownerName = me.name, rootId = id, stage = Stage.DRAFT,
            answers = autoAnswers("PREFORM").with("state", JsonPrimitive("Maharashtra")), title = "New site",
            dirty = true))
    }

    /**
     * Worked numbers: a locality code ending "L003" gives "Locality 3", and with an entry pad of
     * 3, a code ending "0042" gives "<category> 42". Codes without the letter keep the whole code
     * before trimming.
     */
    internal fun defaultTitle(type: String, code: String, a: JsonObject, entryCode: String?): String = when (type) {
        "LOCALITY" -> a.str("localityName") ?: "Locality ${code.substringAfterLast('L').trimStart('0')}"
        "ZONE" -> "Zone ${code.substringAfterLast('Z').trimStart('0')}"
        "ENTRY" -> {
            val cat = forms.entryTypeByCode(entryCode)?.label ?: "Entry"
            val n = code.takeLast(forms.pad("entry"))
            "$cat ${n.trimStart('0')}"
        }
        "ETHNO" -> "Cultural practices and ethno-archaeology"
        "PUBLIC_REPORT" -> listOfNotNull(a.str("placeName"), a.str("village")).joinToString(", ").ifBlank { "Sighting report" }
        "SITE", "PREFORM" -> a.str("siteName") ?: "New site"
        else -> code
    }

    /** Add a capture note to a form. */
    suspend fun addNote(f: FormRecord, text: String, source: String): FormRecord = io {
        // Text is trimmed; an empty note is still stored.
        val clean = text.trim()
        val notes = f.notes + CaptureNote(id = newId(), text = clean, source = source)
        save(f.copy(notes = notes, dirty = true))
    }

    suspend fun removeNote(f: FormRecord, noteId: String): FormRecord = io {
        // An unknown noteId changes nothing, but the form is still saved and marked dirty.
        save(f.copy(notes = f.notes.filterNot { it.id == noteId }, dirty = true))
    }

    /** Attach media to a form. */
    suspend fun addMedia(
        formId: String, kind: String, file: File, mime: String, lat: Double?, lng: Double?,
    ): MediaItem = io {
        // The file is referenced by absolute path, not copied.
        val item = MediaItem(id = newId(), formId = formId, kind = kind, path = file.absolutePath,
            mime = mime, lat = lat, lng = lng)
        // The media row is written before the form is saved, so the photo count inside save
        // already includes the new item.
        db.addMedia(account, item)
        // Mark the form dirty and recompute its completeness.
        db.form(account, formId)?.let { save(it.copy(dirty = true)) }
        // Bumps even when the form is missing and save did not run.
        bump()
        item
    }

    suspend fun removeMedia(m: MediaItem) = io {
        // The row is deleted before the recount, so the removed photo no longer counts.
        db.deleteMedia(m.id)
        File(m.path).delete()
        db.form(account, m.formId)?.let { save(it.copy(dirty = true)) }
        bump()
    }

    // ---------- Completeness ----------
    /** Recompute completeness from the current answers and persist the form. */
    internal fun save(f: FormRecord): FormRecord {
        // Only PHOTO media count towards completeness.
        val media = db.media(account, f.id, kind = "PHOTO").size
        val c = Completeness.compute(forms.form(f.type), f.answers, media)
        val done = f.copy(fillStatus = c.status.name, mandatoryPct = c.mandatoryPct, allPct = c.allPct,
            updatedAt = System.currentTimeMillis())
        // Every save bumps [changes] and stamps updatedAt, even when nothing else changed.
        db.upsertForm(account, done); bump(); return done
    }

    /**
     * Computes without saving.
     */
    suspend fun completeness(f: FormRecord): Completeness.Result = io {
        Completeness.compute(forms.form(f.type), f.answers, db.media(account, f.id, kind = "PHOTO").size)
    }

    // ---------- Actions (each queues an outbox entry) ----------
    internal fun queue(f: FormRecord, action: Action, target: String? = null, note: String? = null) {
        // Queueing does not bump; the save that follows each action does.
        db.addAction(account, PendingAction(id = newId(), formId = f.id, action = action.name,
            target = target, note = note, at = System.currentTimeMillis()))
    }

    suspend fun submit(f: FormRecord): FormRecord = io {
        // Completeness is checked before permission, so an incomplete form reports missing
        // questions first.
        val c = Completeness.compute(forms.form(f.type), f.answers, db.media(account, f.id, "PHOTO").size)
        check(c.canSubmit) { "Fill the mandatory questions first (${c.missingMandatory.size} left)" }
        // Allowed only when SUBMIT is among the actor's actions on this form.
        check(Action.SUBMIT in Access.actions(f.access, actor)) { "You cannot submit this form" }
        queue(f, Action.SUBMIT)
        // The stage moves on per Access.next.
        val record = save(f.copy(stage = Access.next(f.stage, f.type)))
        // Submitting a pre-form creates the site's children beneath it.
        if (f.type == "PREFORM") generateFromPreform(record)
        record
    }

    /**
     * Build the site's children from a submitted pre-form, using the catalog
     * entry whose abbreviation matches the pre-form's. Parents come before
     * their children in the plan, so each child finds its parent's new id by
     * suffix; top-level children hang under the pre-form.
     */
    private fun generateFromPreform(pre: FormRecord) {
        // With no catalog entry matching the abbreviation, the plan is built with null.
        val cat = catalogSites().firstOrNull { it.abbreviation == pre.answers.str("abbreviation") }
        val created = LinkedHashMap<String, String>()        // suffix -> id, for nesting
        PreformPlan.children(
            pre.answers, cat, forms.pad("locality"),
        ).forEach { plan ->
            val id = newId()
            created[plan.suffix] = id
            val code = pre.code + plan.suffix
            // A parent's id is recorded before its own children are planned, so this lookup
            // depends on the plan listing every parent before its children; an unknown parent
            // suffix throws and stops generation partway.
            val parentId = plan.parentSuffix?.let(created::getValue) ?: pre.id
            var answers = plan.answers
            if (plan.type == "ENTRY") forms.entryTypeByCode(plan.entryType)?.let {
                answers = answers.with("category", JsonPrimitive(it.label))
            }
            // A site takes its name from the answers, else the pre-form's code.
            val title = if (plan.type == "SITE") answers.str("siteName") ?: pre.code
                        else plan.title ?: defaultTitle(plan.type, code, answers, plan.entryType)
            // Generated forms start without an owner or owner name; claim sets both.
            save(FormRecord(id = id, type = plan.type, code = code,
                parentId = parentId, rootId = pre.id,
                ownerId = null, ownerName = null, stage = Stage.DRAFT,
                answers = answers, title = title, entryType = plan.entryType, dirty = true))
        }
    }

    /** Add a comment, saved locally. */
    suspend fun comment(f: FormRecord, text: String) = io {
        // addCommentLocal never bumps; forward and sendBack rely on their later save.
        addCommentLocal(f, text); bump()
    }

    internal fun addCommentLocal(f: FormRecord, text: String) {
        db.addComment(account, Comment(id = newId(), formId = f.id, author = me.name,
            role = me.fieldRole, text = text.trim(), at = System.currentTimeMillis(), dirty = true))
    }

    /** Hard-delete any form and all its descendants. Admin only. Deletes on
     *  the server first, then removes the ids it returned plus the local tree,
     *  with their media files. Returns the count removed. */
    suspend fun adminDelete(f: FormRecord, api: Api): Int = io {
        // Checked before the walk and before the server call.
        if (!me.admin) error("Only the Admin can delete forms")
        val ids = mutableListOf(f.id)
        var frontier = listOf(f.id)
        // Breadth-first by parentId: each pass replaces the frontier with the next level down
        // until a level has no children.
        while (frontier.isNotEmpty()) {
            frontier = frontier.flatMap { d -> db.forms(account, "parentId=?", arrayOf(d)).map { it.id } }
            ids += frontier
        }
        // The server delete runs before anything local is removed; if it throws, the local tree
        // and media stay. Server ids and local ids are merged without duplicates.
        val removed = (api.deleteForm(f.id) + ids).distinct()
        removed.forEach { rid ->
            db.media(account, rid).forEach { File(it.path).delete() }
            db.deleteForm(account, rid)
        }
        bump()
        // Includes ids the server reported even if they were not present locally.
        removed.size
    }

    /** Discard a form's sync conflict, keeping its local answers. */
    suspend fun discardConflict(f: FormRecord): FormRecord = io {
        // Also marks the form clean; save still recomputes completeness and bumps.
        save(f.copy(conflict = null, dirty = false))
    }
}
