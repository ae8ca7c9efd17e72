/*
 * Keeps the device's local form store and the server in step through one suspending call that
 * callers can also watch through a state flow. The call takes a mutex and checks the session's
 * user and token. It then runs the push, media and pull phases on the IO dispatcher and publishes
 * Done or Failed. The session holds the shared clocks: lastPull bounds what the next pull asks
 * for, and lastSync records the last successful finish. The companion enqueues background work for
 * a worker class, periodic and one-off, under a network constraint.
 */
package com.jalroro.doa.geoglyphs.field.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.toJson
import com.jalroro.doa.geoglyphs.field.schema.FormsFile
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The sync engine. It runs one pass: push everything that is dirty, upload
 * pending media, then pull everything that moved on the server since the last
 * pass.
 *
 *   PUSH  — forms edited on this device go up in one batch together with their
 *           lifecycle actions and comments; the server answers each item.
 *   MEDIA — pending media of forms that are neither provisional nor in conflict
 *           go up after the forms.
 *   PULL  — everything changed on the server since the stored server clock.
 *
 * Conflict rule: a record with unsynced local edits is never overwritten.
 * If the server's copy has a newer version, the local copy is kept and marked
 * conflicted.
 */
class SyncEngine(
    private val repo: Repository,
    private val api: Api,
) {
    /**
     * Both getters read through repo on every access instead of capturing the values at
     * construction.
     */
    private val db get() = repo.db
    private val session get() = repo.session

    /**
     * If a second caller arrives during a pass, it suspends until the first pass returns and then
     * runs a pass of its own.
     */
    private val lock = Mutex()
    private val json = FormsFile.json

    /**
     * Only syncNow writes this: Running before a pass, then Done or Failed after it.
     */
    private val _state = MutableStateFlow<State>(State.Idle)
    val state: StateFlow<State> = _state

    /**
     * In Done, sent counts accepted forms plus uploaded media, and received counts pulled forms
     * that were stored, skeletons included.
     */
    sealed interface State {
        data object Idle : State
        data object Running : State
        data class Done(val at: Long, val sent: Int, val received: Int) : State
        data class Failed(val message: String) : State
    }

    /** One full pass. Passes never overlap: they run under [lock]. */
    suspend fun syncNow(): State {
        lock.withLock {
            // These early returns happen before Running is published, so a refused pass leaves the
            // state untouched and skips repo.bump.
            val me = session.user.value ?: return State.Failed("Not signed in")
            if (session.token == null) return State.Failed("Sign in again to sync")

            _state.value = State.Running
            // Any throwable from any phase becomes Failed. Database writes made before the throw
            // stay in place.
            val result = try {
                val (sent, received) = withContext(Dispatchers.IO) { run(me.id) }
                State.Done(System.currentTimeMillis(), sent, received)
            } catch (t: Throwable) {
                State.Failed(Api.message(t))
            }
            // lastSync moves only on success, but bump is called after either outcome.
            if (result is State.Done) session.lastSync = result.at
            _state.value = result
            repo.bump()
            return result
        }
    }

    /**
     * The phases run in this order so that forms accepted in the push already have provisional and
     * conflict cleared when the media phase checks them.
     */
    private suspend fun run(me: String): Pair<Int, Int> {
        var sent = 0
        var received = 0

        // ---- 1. PUSH -------------------------------------------------------------
        val dirty = db.forms(me, "dirty=1 AND skeleton=0")
        val actions = db.actions(me)
        val comments = db.dirtyComments(me)
        // Holds each pushed form's updatedAt for comparison after the response. Example: the
        // snapshot is 1000, the user saves again during the request so updatedAt becomes 1200, and
        // the server says ok; dirty stays true and the newer edit goes up on the next pass.
        val baseVersions = dirty.associate { it.id to it.updatedAt }

        // When all three queues are empty, no request is sent, but media and pull still run.
        if (dirty.isNotEmpty() || actions.isNotEmpty() || comments.isNotEmpty()) {
            val response = api.sync(buildJsonObject {
                put("forms", JsonArray(dirty.map { formDto(me, it) }))
                put("actions", JsonArray(actions.map { a ->
                    buildJsonObject {
                        put("id", JsonPrimitive(a.id))
                        put("formId", JsonPrimitive(a.formId))
                        put("action", JsonPrimitive(a.action))
                        a.target?.let { put("target", JsonPrimitive(it)) }
                        a.note?.let { put("note", JsonPrimitive(it)) }
                        put("at", JsonPrimitive(a.at))
                    }
                }))
                put("comments", JsonArray(comments.map { c ->
                    buildJsonObject {
                        put("id", JsonPrimitive(c.id))
                        put("formId", JsonPrimitive(c.formId))
                        put("text", JsonPrimitive(c.text))
                        put("at", JsonPrimitive(c.at))
                    }
                }))
            })

            // Answers are matched by id, not by position. Items with no id, or whose local form is
            // gone, are ignored.
            response["forms"]?.jsonArray?.forEach { el ->
                val o = el.jsonObject
                val id = o.str("id") ?: return@forEach
                val local = db.form(me, id) ?: return@forEach
                // An accepted form takes the server's code, version and stage when they are
                // present, and loses its provisional flag and any conflict.
                if (o.bool("ok") == true) {
                    sent += 1
                    // If the form was not edited again while the push was in flight,
                    // it is no longer dirty.
                    val unchanged = baseVersions[id] == local.updatedAt
                    db.upsertForm(me, local.copy(
                        dirty = !unchanged,
                        code = o.str("code") ?: local.code,
                        version = o.int("version") ?: local.version,
                        stage = o.str("stage")?.let(Stage::of) ?: local.stage,
                        provisional = false,
                        conflict = null,
                    ))
                } else {
                    // A refused form keeps its content and dirty flag. The conflict it now carries
                    // also holds back its media in the next phase.
                    db.upsertForm(me, local.copy(
                        conflict = o.str("message") ?: "The server did not accept this form",
                    ))
                }
            }
            // Each answered action leaves the queue, whether it was accepted or refused. A refusal
            // becomes a conflict on the form named by the action sent this pass. Actions the
            // response does not mention stay queued.
            response["actions"]?.jsonArray?.forEach { el ->
                val o = el.jsonObject
                val id = o.str("id") ?: return@forEach
                db.removeAction(id)
                if (o.bool("ok") != true) {
                    actions.firstOrNull { it.id == id }?.formId?.let { fid ->
                        db.form(me, fid)?.let {
                            db.upsertForm(me, it.copy(conflict = o.str("message") ?: "A review step was refused"))
                        }
                    }
                }
            }
            // Only comments echoed back by id are marked synced; the others stay as they were.
            response["comments"]?.jsonArray?.forEach { el ->
                db.markCommentSynced(el.jsonObject.str("id") ?: return@forEach)
            }
        }

        // ---- 2. MEDIA ------------------------------------------------------------
        for (m in db.pendingMedia(me)) {
            val form = db.form(me, m.formId) ?: continue
            if (form.provisional) continue           // nothing goes up under a provisional id
            if (form.conflict != null) continue      // unresolved conflict: hold everything
            val file = File(m.path)
            // A missing file is skipped without being marked, so the item stays pending.
            if (!file.exists()) continue
            // If the upload throws, the pass fails and later items wait; markUploaded runs only
            // after the upload returns.
            api.uploadMedia(m)
            db.markUploaded(m.id)
            sent += 1
        }

        // ---- 3. PULL -------------------------------------------------------------
        val pulled = api.pull(session.lastPull)
        pulled["forms"]?.jsonArray?.forEach { el ->
            val o = el.jsonObject
            val remote = fromDto(o)
            val local = db.form(me, remote.id)
            // Example: a dirty local copy at version 4 against remote 5 gets a conflict. Against
            // remote 4 nothing changes, and the local edit goes up on the next push.
            if (local != null && local.dirty) {
                // Unsynced local edits are never overwritten; flag a conflict
                // when the server's version has moved on.
                if (remote.version > local.version) {
                    db.upsertForm(me, local.copy(
                        conflict = "Changed on the server since your copy was made",
                    ))
                }
            } else {
                // Clean or absent local copies are replaced wholesale by the server record, which
                // fromDto builds with dirty and provisional false.
                db.upsertForm(me, remote.copy(
                    // A skeleton is stored without notes.
                    notes = if (remote.skeleton) emptyList() else remote.notes,
                ))
                received += 1
                if (!remote.skeleton) fetchPhotos(me, remote.id, o["media"])
            }
        }
        // Removals delete the form even when it has unsynced local edits.
        pulled["removed"]?.jsonArray?.forEach { el ->
            el.jsonPrimitive.contentOrNull?.let { db.deleteForm(me, it) }
        }
        // A comment that lacks id or formId throws at the !! and fails the pass, before lastPull
        // is saved.
        pulled["comments"]?.jsonArray?.forEach { el ->
            val c = el.jsonObject
            db.addComment(me, Comment(
                id = c.str("id")!!,
                formId = c.str("formId")!!,
                author = c.str("author") ?: "",
                role = c.str("role") ?: "",
                text = c.str("text") ?: "",
                at = c.long("at") ?: 0,
            ))
        }
        pulled.long("serverTime")?.let { session.lastPull = it }

        // Reference data and the signed-in user, refreshed alongside; failures are ignored.
        runCatching { api.catalog() }.onSuccess { repo.saveCatalog(it) }
        runCatching { api.hierarchy() }.onSuccess { repo.saveHierarchy(it) }
        // updateUser is called only when the fetched user is not equal to the current one.
        runCatching { api.me() }.onSuccess { if (it != session.user.value) session.updateUser(it) }

        return sent to received
    }

    /** Download photos attached to a form we just received (at most 40). */
    private suspend fun fetchPhotos(me: String, formId: String, media: JsonElement?) {
        // Ids already stored for this form are skipped, so pulling the same form again does not
        // download its photos again.
        val have = db.media(me, formId).map { it.id }.toSet()
        // The 40-entry cap applies before the kind filter, so non-photo entries among the first 40
        // reduce how many photos are fetched.
        media?.jsonArray?.take(40)?.forEach { el ->
            val m = el.jsonObject
            val id = m.str("id") ?: return@forEach
            if (id in have) return@forEach
            // An entry with no kind counts as a photo; any other kind is skipped.
            val kind = m.str("kind") ?: "PHOTO"
            if (kind != "PHOTO") return@forEach
            val name = "$id.jpg"
            // If the id carries a path separator, File(name).name differs from name and the entry
            // is skipped, which keeps writes inside the media directory.
            if (File(name).name != name) return@forEach
            val file = File(repo.mediaDir(), name)
            // A failed download is swallowed and no media row is added, so the photo is tried
            // again the next time this form is pulled.
            runCatching { api.downloadMedia(id, file) }.onSuccess {
                db.addMedia(me, MediaItem(
                    id = id, formId = formId, kind = kind, path = file.absolutePath,
                    mime = m.str("mime") ?: "image/jpeg", uploaded = true,
                ))
            }
        }
    }

    // ---- DTO mapping -----------------------------------------------------------

    private fun formDto(me: String, f: FormRecord): JsonObject =
        buildJsonObject {
            // Builds the push shape of a form. ownerId, ownerName, editGrants, skeleton, lastNote,
            // dirty and provisional are not sent.
            put("id", f.id)
            put("type", f.type)
            put("code", f.code)
            // When toJson yields null, the key is still written, with an explicit JsonNull.
            put("parentId", f.parentId.toJson() ?: JsonNull)
            put("rootId", f.rootId.toJson() ?: JsonNull)
            put("stage", f.stage.name)
            put("answers", f.answers)
            put("title", f.title)
            put("entryType", f.entryType.toJson() ?: JsonNull)
            // The version the local edit was based on.
            put("baseVersion", f.version)
            put("notes", json.encodeToJsonElement(ListSerializer(CaptureNote.serializer()), f.notes))
            // A missing fillStatus is sent as NOT_STARTED.
            put("fillStatus", f.fillStatus ?: "NOT_STARTED")
            put("mandatoryPct", f.mandatoryPct)
            put("allPct", f.allPct)
            put("createdAt", f.createdAt)
            put("updatedAt", f.updatedAt)
            // Counted from local media rows of kind PHOTO at the moment the request is built.
            put("photoCount", db.media(me, f.id, "PHOTO").size)
        }

    /**
     * id, type and code are required, and a missing one throws. title falls back to code, and
     * missing numbers become 0. Notes that fail to decode become an empty list, whereas an
     * editGrants array holding non-strings throws.
     */
    private fun fromDto(o: JsonObject): FormRecord =
        FormRecord(
            id = o.str("id")!!,
            type = o.str("type")!!,
            code = o.str("code")!!,
            parentId = o.str("parentId"),
            rootId = o.str("rootId"),
            ownerId = o.str("ownerId"),
            ownerName = o.str("ownerName"),
            stage = Stage.of(o.str("stage")),
            answers = o["answers"] as? JsonObject ?: JsonObject(emptyMap()),
            title = o.str("title") ?: o.str("code")!!,
            entryType = o.str("entryType"),
            version = o.int("version") ?: 0,
            dirty = false,
            provisional = false,
            editGrants = (o["editGrants"] as? JsonArray)?.let {
                json.decodeFromJsonElement(SetSerializer(String.serializer()), it)
            } ?: emptySet(),
            notes = (o["notes"] as? JsonArray)?.let {
                runCatching { json.decodeFromJsonElement(ListSerializer(CaptureNote.serializer()), it) }.getOrNull()
            } ?: emptyList(),
            skeleton = o.bool("skeleton") == true,
            fillStatus = o.str("fillStatus"),
            mandatoryPct = o.int("mandatoryPct") ?: 0,
            allPct = o.int("allPct") ?: 0,
            lastNote = o.str("lastNote"),
            createdAt = o.long("createdAt") ?: 0,
            updatedAt = o.long("updatedAt") ?: 0,
        )

    /**
     * Each helper returns null when the key is absent, when the value is an object or array, when
     * it is JSON null, or when it cannot be read as the asked type, as with int on "abc".
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.int(k: String) = (this[k] as? JsonPrimitive)?.intOrNull
    private fun JsonObject.long(k: String) = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull

    companion object {
        private const val PERIODIC = "field-sync-periodic"
        private const val ONCE = "field-sync-once"

        /**
         * Both requests share this constraint, so the work waits until a network is connected.
         */
        private val online = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()

        /** Periodic sync every 30 minutes while online. */
        fun schedule(context: Context) {
            // KEEP leaves an existing periodic schedule untouched, so calling schedule on every
            // start does not reset its timer.
            val request = PeriodicWorkRequestBuilder<SyncWorker>(30, TimeUnit.MINUTES)
                .setConstraints(online)
                .build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request,
            )
        }

        /** One-off sync 5 seconds from now while online, replacing any pending one. */
        fun kick(context: Context) {
            val request = OneTimeWorkRequestBuilder<SyncWorker>()
                .setConstraints(online)
                .setInitialDelay(5, TimeUnit.SECONDS)
                .build()
            // With REPLACE, several kicks within the 5-second delay collapse into one run, 5
            // seconds after the last kick.
            WorkManager.getInstance(context).enqueueUniqueWork(
                ONCE, ExistingWorkPolicy.REPLACE, request,
            )
        }
    }
}
