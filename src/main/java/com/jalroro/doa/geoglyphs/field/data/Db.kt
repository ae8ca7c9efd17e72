/*
 * Keeps forms, media attachments, comments and queued actions in one SQLite database, with every
 * row tagged by account and every read filtered by it. A form is written as a whole row. Its
 * answers go in as JSON text, and its edit grants and notes as kotlinx-serialized arrays. Reading
 * a row rebuilds the form and falls back to empty values when any of that JSON cannot be parsed.
 * Media and comments carry an uploaded or dirty flag, and an action is pending simply by having a
 * row. Callers list the pending rows, then mark or remove each once it is sent, and counts sums up
 * all three.
 */
package com.jalroro.doa.geoglyphs.field.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.schema.FormsFile
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonObject

// On-device store for forms, media, comments and pending actions. The answers bundle is
// kept as one JSON blob rather than a column per question.
class Db(context: Context) :
    SQLiteOpenHelper(context, "field.db", null, 1) {

    /**
     * This runs only when the database file is first created. The defaults matter for readers:
     * editGrants and notes default to '[]' so they parse as empty, and provisional defaults to 1.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """CREATE TABLE forms(
                id TEXT PRIMARY KEY, account TEXT NOT NULL, type TEXT NOT NULL, code TEXT NOT NULL,
                parentId TEXT, rootId TEXT, ownerId TEXT, ownerName TEXT, stage TEXT NOT NULL,
                answers TEXT NOT NULL, title TEXT NOT NULL, entryType TEXT, version INTEGER NOT NULL DEFAULT 0,
                dirty INTEGER NOT NULL DEFAULT 0, provisional INTEGER NOT NULL DEFAULT 1, conflict TEXT,
                editGrants TEXT NOT NULL DEFAULT '[]', notes TEXT NOT NULL DEFAULT '[]', skeleton INTEGER NOT NULL DEFAULT 0,
                fillStatus TEXT, mandatoryPct INTEGER NOT NULL DEFAULT 0, allPct INTEGER NOT NULL DEFAULT 0, lastNote TEXT,
                createdAt INTEGER NOT NULL, updatedAt INTEGER NOT NULL)"""
        )
        // These two indexes serve forms() filters on parentId or ownerId, which are always
        // combined with the account condition.
        db.execSQL("CREATE INDEX forms_parent ON forms(account, parentId)")
        db.execSQL("CREATE INDEX forms_owner ON forms(account, ownerId)")
        db.execSQL(
            """CREATE TABLE media(
                id TEXT PRIMARY KEY, account TEXT NOT NULL, formId TEXT NOT NULL, kind TEXT NOT NULL, path TEXT NOT NULL,
                mime TEXT NOT NULL, createdAt INTEGER NOT NULL, uploaded INTEGER NOT NULL DEFAULT 0,
                lat REAL, lng REAL, caption TEXT)"""
        )
        // This index covers formId only; media queries also filter on account, which is checked
        // row by row after the index lookup.
        db.execSQL("CREATE INDEX media_form ON media(formId)")
        db.execSQL(
            """CREATE TABLE comments(
                id TEXT PRIMARY KEY, account TEXT NOT NULL, formId TEXT NOT NULL, author TEXT NOT NULL, role TEXT NOT NULL,
                text TEXT NOT NULL, at INTEGER NOT NULL, dirty INTEGER NOT NULL DEFAULT 0)"""
        )
        // Actions have no status column, so a row stays queued until removeAction deletes it.
        db.execSQL(
            """CREATE TABLE actions(
                id TEXT PRIMARY KEY, account TEXT NOT NULL, formId TEXT NOT NULL, action TEXT NOT NULL, target TEXT,
                note TEXT, at INTEGER NOT NULL)"""
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * This is a getter, so each serialization reads FormsFile.json at the moment of the call.
     */
    private val json get() = FormsFile.json
    /**
     * These serializers turn the editGrants and notes columns into JSON text and back.
     */
    private val strSet: KSerializer<Set<String>> = SetSerializer(String.serializer())
    private val notesSer: KSerializer<List<CaptureNote>> = ListSerializer(CaptureNote.serializer())

    // --- Forms -----------------------------------------------------------------------------

    fun upsertForm(account: String, f: FormRecord) {
        // Every column is set, so the replace below overwrites the entire stored row. A conflict
        // is detected on id alone, so an existing row with that id is replaced whatever its
        // account.
        val cv = ContentValues().apply {
            put("id", f.id); put("account", account); put("type", f.type); put("code", f.code)
            put("parentId", f.parentId); put("rootId", f.rootId); put("ownerId", f.ownerId)
            // Stage is stored by enum name and restored through Stage.of. Answers are stored as
            // the JsonObject's JSON text.
            put("ownerName", f.ownerName); put("stage", f.stage.name); put("answers", f.answers.toString())
            put("title", f.title); put("entryType", f.entryType); put("version", f.version)
            // Booleans are stored as 1 or 0 and read back by comparing with 1.
            put("dirty", if (f.dirty) 1 else 0); put("provisional", if (f.provisional) 1 else 0)
            put("conflict", f.conflict); put("editGrants", json.encodeToString(strSet, f.editGrants))
            put("notes", json.encodeToString(notesSer, f.notes)); put("skeleton", if (f.skeleton) 1 else 0)
            put("fillStatus", f.fillStatus); put("mandatoryPct", f.mandatoryPct); put("allPct", f.allPct)
            put("lastNote", f.lastNote); put("createdAt", f.createdAt); put("updatedAt", f.updatedAt)
        }
        writableDatabase.insertWithOnConflict("forms", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns null when no row matches both the account and the id.
     */
    fun form(account: String, id: String): FormRecord? =
        readableDatabase.query("forms", null, "account=? AND id=?", arrayOf(account, id), null, null, null)
            .use { if (it.moveToFirst()) it.toForm() else null }

    /**
     * The where text is wrapped in parentheses, so an OR inside it still stays under the account
     * filter. Args fill its placeholders after the account. For example, where "parentId=?" with
     * args [p] gives "account=? AND (parentId=?)" bound to [account, p]. The default order is most
     * recently updated first.
     */
    fun forms(account: String, where: String = "1=1", args: Array<String> = emptyArray(), order: String = "updatedAt DESC"): List<FormRecord> =
        readableDatabase.query("forms", null, "account=? AND ($where)", arrayOf(account) + args, null, null, order)
            .use { c -> buildList { while (c.moveToNext()) add(c.toForm()) } }

    /**
     * Media rows for the form are deleted with it, while its comments and actions rows are left in
     * place.
     */
    fun deleteForm(account: String, id: String) {
        writableDatabase.delete("forms", "account=? AND id=?", arrayOf(account, id))
        writableDatabase.delete("media", "account=? AND formId=?", arrayOf(account, id))
    }

    /**
     * SQL NULL comes back as Kotlin null. A column name missing from the cursor throws instead.
     */
    private fun Cursor.ns(n: String): String? {
        val idx = getColumnIndexOrThrow(n)
        return if (isNull(idx)) null else getString(idx)
    }
    private fun Cursor.ni(n: String): Int = getInt(getColumnIndexOrThrow(n))
    private fun Cursor.nl(n: String): Long = getLong(getColumnIndexOrThrow(n))

    /**
     * Each JSON column is parsed inside runCatching. Bad text, a non-object answers value or a
     * failed decode yields an empty object, set or list rather than an exception.
     */
    private fun Cursor.toForm(): FormRecord {
        val ans = runCatching { json.parseToJsonElement(ns("answers")!!) as JsonObject }.getOrElse { JsonObject(emptyMap()) }
        return FormRecord(
            id = ns("id")!!, type = ns("type")!!, code = ns("code")!!, parentId = ns("parentId"),
            rootId = ns("rootId"), ownerId = ns("ownerId"), ownerName = ns("ownerName"),
            stage = Stage.of(ns("stage")), answers = ans, title = ns("title")!!, entryType = ns("entryType"),
            version = ni("version"), dirty = ni("dirty") == 1, provisional = ni("provisional") == 1,
            conflict = ns("conflict"),
            editGrants = runCatching { json.decodeFromString(strSet, ns("editGrants")!!) }.getOrElse { emptySet() },
            notes = runCatching { json.decodeFromString(notesSer, ns("notes")!!) }.getOrElse { emptyList() },
            skeleton = ni("skeleton") == 1, fillStatus = ns("fillStatus"),
            mandatoryPct = ni("mandatoryPct"), allPct = ni("allPct"), lastNote = ns("lastNote"),
            createdAt = nl("createdAt"), updatedAt = nl("updatedAt"),
        )
    }

    // --- Media -----------------------------------------------------------------------------

    fun addMedia(account: String, m: MediaItem) {
        // Lat and lng are only set when present, so missing coordinates stay NULL. Caption is put
        // even when it is null.
        val cv = ContentValues().apply {
            put("id", m.id); put("account", account); put("formId", m.formId); put("kind", m.kind)
            put("path", m.path); put("mime", m.mime); put("createdAt", m.createdAt); put("uploaded", if (m.uploaded) 1 else 0)
            if (m.lat != null) put("lat", m.lat)
            if (m.lng != null) put("lng", m.lng)
            put("caption", m.caption)
        }
        writableDatabase.insertWithOnConflict("media", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * A null kind returns every kind for the form. Results are ordered oldest createdAt first.
     */
    fun media(account: String, formId: String, kind: String? = null): List<MediaItem> {
        val (w, a) = if (kind == null) "account=? AND formId=?" to arrayOf(account, formId)
        else "account=? AND formId=? AND kind=?" to arrayOf(account, formId, kind)
        return readableDatabase.query("media", null, w, a, null, null, "createdAt")
            .use { c -> buildList { while (c.moveToNext()) add(c.toMedia()) } }
    }

    /**
     * Lists the upload queue oldest first. Each item leaves this list once markUploaded sets its
     * flag.
     */
    fun pendingMedia(account: String): List<MediaItem> =
        readableDatabase.query("media", null, "account=? AND uploaded=0", arrayOf(account), null, null, "createdAt")
            .use { c -> buildList { while (c.moveToNext()) add(c.toMedia()) } }

    /**
     * Matches by id alone, without an account condition.
     */
    fun markUploaded(id: String) {
        val cv = ContentValues().apply { put("uploaded", 1) }
        writableDatabase.update("media", cv, "id=?", arrayOf(id))
    }

    fun deleteMedia(id: String) { writableDatabase.delete("media", "id=?", arrayOf(id)) }

    /**
     * Coordinates are null-checked before getDouble, so a missing lat or lng becomes null rather
     * than 0.0.
     */
    private fun Cursor.toMedia() = MediaItem(
        id = ns("id")!!, formId = ns("formId")!!, kind = ns("kind")!!, path = ns("path")!!,
        mime = ns("mime")!!, createdAt = nl("createdAt"), uploaded = ni("uploaded") == 1,
        lat = if (isNull(getColumnIndexOrThrow("lat"))) null else getDouble(getColumnIndexOrThrow("lat")),
        lng = if (isNull(getColumnIndexOrThrow("lng"))) null else getDouble(getColumnIndexOrThrow("lng")),
        caption = ns("caption"),
    )

    // --- Comments / actions ----------------------------------------------------------------

    fun addComment(account: String, c: Comment) {
        // The dirty flag marks a comment still to be sent. A repeated id replaces the earlier row.
        val cv = ContentValues().apply {
            put("id", c.id); put("account", account); put("formId", c.formId); put("author", c.author)
            put("role", c.role); put("text", c.text); put("at", c.at); put("dirty", if (c.dirty) 1 else 0)
        }
        writableDatabase.insertWithOnConflict("comments", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Comments come back in ascending order of their at time.
     */
    fun comments(account: String, formId: String): List<Comment> =
        readableDatabase.query("comments", null, "account=? AND formId=?", arrayOf(account, formId), null, null, "at")
            .use { c -> buildList { while (c.moveToNext()) add(Comment(c.ns("id")!!, c.ns("formId")!!, c.ns("author")!!, c.ns("role")!!, c.ns("text")!!, c.nl("at"), c.ni("dirty") == 1)) } }

    /**
     * Dirty is set to true directly, because the query only returns rows with dirty=1.
     */
    fun dirtyComments(account: String): List<Comment> =
        readableDatabase.query("comments", null, "account=? AND dirty=1", arrayOf(account), null, null, "at")
            .use { c -> buildList { while (c.moveToNext()) add(Comment(c.ns("id")!!, c.ns("formId")!!, c.ns("author")!!, c.ns("role")!!, c.ns("text")!!, c.nl("at"), true)) } }

    /**
     * Clearing dirty drops the comment from dirtyComments while keeping it in comments().
     */
    fun markCommentSynced(id: String) {
        val cv = ContentValues().apply { put("dirty", 0) }
        writableDatabase.update("comments", cv, "id=?", arrayOf(id))
    }

    fun addAction(account: String, a: PendingAction) {
        // This is a plain insert, not a replace, so a duplicate id leaves the existing action
        // unchanged and the new row is not stored.
        val cv = ContentValues().apply {
            put("id", a.id); put("account", account); put("formId", a.formId); put("action", a.action)
            put("target", a.target); put("note", a.note); put("at", a.at)
        }
        writableDatabase.insert("actions", null, cv)
    }

    /**
     * Returns the queued actions in the order they were recorded.
     */
    fun actions(account: String): List<PendingAction> =
        readableDatabase.query("actions", null, "account=?", arrayOf(account), null, null, "at")
            .use { c -> buildList { while (c.moveToNext()) add(PendingAction(c.ns("id")!!, c.ns("formId")!!, c.ns("action")!!, c.ns("target"), c.ns("note"), c.nl("at"))) } }

    /**
     * Deleting the row is what takes an action out of the queue and out of counts.
     */
    fun removeAction(id: String) { writableDatabase.delete("actions", "id=?", arrayOf(id)) }

    // --- Counts: dirty forms, pending media, queued actions ---------------------------------

    fun counts(account: String): Triple<Int, Int, Int> {
        // Each count query binds the account as its only argument and falls back to 0 if no row
        // comes back. The triple holds dirty forms, then media not yet uploaded, then queued
        // actions.
        fun n(sql: String) = readableDatabase.rawQuery(sql, arrayOf(account)).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        return Triple(
            n("SELECT COUNT(*) FROM forms WHERE account=? AND dirty=1"),
            n("SELECT COUNT(*) FROM media WHERE account=? AND uploaded=0"),
            n("SELECT COUNT(*) FROM actions WHERE account=?"),
        )
    }
}
