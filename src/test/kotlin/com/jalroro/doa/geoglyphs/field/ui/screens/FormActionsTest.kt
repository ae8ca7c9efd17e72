package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.Person
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.jsonOf
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.str
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The form screen's actions, each through its helper, the real Repository and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class FormActionsTest {
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    private val repo get() = app.repo

    private fun signIn(phone: String) = Backend.signIn(app, phone)

    private fun synced() = runBlocking { assertTrue(app.sync.syncNow() is SyncEngine.State.Done) }

    /** Runs [block] with a snackbar and returns the message it showed, or null. */
    private fun shown(block: suspend (SnackbarHostState) -> Unit): String? = runBlocking {
        val snack = SnackbarHostState()
        val job = launch(Dispatchers.IO) { block(snack) }
        withTimeout(15_000) { while (job.isActive && snack.currentSnackbarData == null) delay(20) }
        snack.currentSnackbarData?.visuals?.message.also { job.cancel() }
    }

    private fun report(): FormRecord = runBlocking {
        val f = repo.createPublicReport()
        val photo = File(repo.mediaDir(), "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        repo.addMedia(f.id, "PHOTO", photo, "image/jpeg", null, null)
        repo.get(f.id)!!
    }

    private val place = jsonOf("location" to mapOf("lat" to 16.66, "lng" to 73.51))

    @Test
    fun submitIsRefusedWhileAMandatoryAnswerIsMissingAndAPreformBuildsItsSiteTree() {
        signIn(LEAD)
        val pre = runBlocking { repo.createPreform() }
        var left = false
        val answers = mutableStateOf(JsonObject(pre.answers + jsonOf("abbreviation" to "ZZ", "localityCount" to 2)))
        val refused = shown { saveAndSubmit(app, pre, mutableStateOf<Job?>(null), answers, { left = true }, it) }
        assertTrue(refused!!.startsWith("Fill the mandatory questions first"))
        assertEquals(Stage.DRAFT, runBlocking { repo.get(pre.id) }!!.stage)

        answers.value = JsonObject(answers.value + jsonOf("siteName" to "Test Hill", "district" to "Ratnagiri"))
        assertNull(shown { saveAndSubmit(app, pre, mutableStateOf<Job?>(null), answers, { left = true }, it) })
        runBlocking {
            assertEquals(Stage.APPROVED, repo.get(pre.id)!!.stage)
            val site = repo.children(pre.id).single()
            assertEquals("SITE" to "ZZ01", site.type to site.code)
            assertEquals(listOf("ZZ01L01", "ZZ01L02"), repo.children(site.id).map { it.code }.sorted())
        }
        // A submitted pre-form stays on screen.
        assertTrue(!left)
        synced()
    }

    @Test
    fun commentForwardGrantAndSendBackReachTheCollector() {
        signIn(COLLECTOR)
        val f = report()
        runBlocking { repo.submit(repo.saveAnswers(f, JsonObject(f.answers + place + jsonOf("description" to "A fish")))) }
        synced()

        signIn(LEAD)
        synced()
        var r = runBlocking { repo.get(f.id)!! }
        runBlocking { commentOnRecord(app, r, "Looks right") }
        assertNull(shown { forwardAndReport(app, r, "On to editing", it) })
        r = runBlocking { repo.get(f.id)!! }
        assertEquals(Stage.EDITING, r.stage)
        val collector = Person(f.ownerId!!, "Collector", "COLLECTOR")
        assertEquals("Collector: ✓", shown { grantEditAccess(app, r, collector, it) })
        r = runBlocking { repo.get(f.id)!! }
        var left = false
        assertNull(shown { sendBackAndReport(app, r, Stage.REVIEW, mutableStateOf("Photo is blurred"), { left = true }, it) })
        assertTrue(left)
        synced()

        signIn(COLLECTOR)
        synced()
        runBlocking {
            val back = repo.get(f.id)!!
            assertEquals(Stage.REVIEW to "Photo is blurred", back.stage to back.lastNote)
            assertTrue(f.ownerId in back.editGrants)
            val said = repo.comments(f.id).map { it.text }
            assertTrue(said.containsAll(listOf("Looks right", "On to editing", "Sent back: Photo is blurred")))
        }
    }

    @Test
    fun ownDraftIsDeletedWithItsPhotoAndTheScreenCloses() {
        signIn(COLLECTOR)
        val draft = report()
        val photo = File(runBlocking { repo.media(draft.id) }.single().path)
        var left = false
        runBlocking { deleteDraftAndBack(app, draft, { left = true }) }
        assertTrue(left)
        assertNull(runBlocking { repo.get(draft.id) })
        assertTrue(!photo.exists())
    }

    @Test
    fun coordinatesFillThePlaceFromTheServerOrEstimateItFromTheNearestTaluka() {
        signIn(LEAD)
        val def = repo.forms.form("PREFORM")
        val scope = CoroutineScope(Dispatchers.IO + Job())
        val saveJob = mutableStateOf<Job?>(null)
        fun edit(f: FormRecord, answers: MutableState<JsonObject>, snack: SnackbarHostState, to: JsonObject) =
            update(answers.value.list("_ai").toSet(), "location", answers, scope, saveJob, app, f, def, snack, "estimated", "from server", to)
        fun fill(): Triple<FormRecord, MutableState<JsonObject>, String?> {
            val f = runBlocking { repo.createPreform() }
            val answers = mutableStateOf(f.answers)
            val msg = shown { edit(f, answers, it, JsonObject(f.answers + place)); delay(Long.MAX_VALUE) }
            runBlocking { saveJob.value!!.join() }
            // The autosave wrote what the screen holds.
            assertEquals(answers.value, runBlocking { repo.get(f.id) }!!.answers)
            return Triple(f, answers, msg)
        }
        val (f, online, said) = fill()
        assertEquals("from server", said)
        assertEquals(listOf("Ratnagiri", "Example Wadi"), listOf(online.value.str("district"), online.value.str("village")))
        // An edit drops its key from the auto-filled list.
        edit(f, online, SnackbarHostState(), JsonObject(online.value + jsonOf("taluka" to "Ratnagiri")))
        assertEquals(listOf("district", "village"), online.value.list("_ai"))

        // Without a session the server refuses the lookup, as when it can't be reached.
        app.session.token = null
        val (_, offline, estimated) = fill()
        assertEquals("estimated", estimated)
        assertEquals(listOf("Rajapur", null), listOf(offline.value.str("taluka"), offline.value.str("village")))
        scope.cancel()
    }

    companion object {
        private lateinit var COLLECTOR: String
        private lateinit var LEAD: String

        @BeforeClass @JvmStatic
        fun start() {
            COLLECTOR = Backend.user("COLLECTOR")
            LEAD = Backend.user("DIRECTOR", "Lead")
        }
    }
}
