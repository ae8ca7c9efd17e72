/*
 * Drives app.repo, the sync engine and app.api against the FieldServer from Backend, switching
 * accounts on one app instance to stand for different users. Each test signs in, builds data
 * through the repository, calls sync(), which insists on SyncEngine.State.Done, and then signs in
 * again under another role to see what the server passed on. report() creates a public report,
 * attaches a four-byte photo and saves its location and description.
 */
package com.jalroro.doa.geoglyphs.field.data

import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.jsonOf
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    /**
     * A getter, so each use reads app.repo again instead of holding the first instance.
     */
    private val repo get() = app.repo

    /**
     * The assertion message is the returned state's toString, so a failed sync shows the state it
     * ended in.
     */
    private fun sync() = runBlocking { app.sync.syncNow() }.also { assertTrue("$it", it is SyncEngine.State.Done) }

    /** A sighting report with every mandatory answer and one photo, saved as its owner would. */
    private fun report(): FormRecord = runBlocking {
        val f = repo.createPublicReport()
        val photo = File(app.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        repo.addMedia(f.id, "PHOTO", photo, "image/jpeg", null, null)
        // Map plus keeps the created report's answers, and location and description are added over
        // them.
        repo.saveAnswers(repo.get(f.id)!!, JsonObject(f.answers + jsonOf("location" to mapOf("lat" to 16.6, "lng" to 73.5),
            "description" to "Carved fish on the rock sheet")))
    }

    @Test
    fun signInReadsTheUserAndAWrongPinShowsTheServersMessage() = runBlocking {
        val phone = Backend.user(name = "Asha")
        Backend.signIn(app, phone)
        assertEquals("Asha", app.api.me().name)
        val wrong = runCatching { app.api.login(phone, "9999") }.exceptionOrNull()!!
        assertEquals("Wrong phone number or PIN", Api.message(wrong))
        // Nothing is expected to listen on port 1 of the loopback address, so the call cannot
        // connect and Api.message turns that failure into the offline text.
        val offline = runCatching { Api(app.session, "http://127.0.0.1:1").login(phone, "1234") }.exceptionOrNull()!!
        assertEquals("No connection to the server", Api.message(offline))
    }

    @Test
    fun aSubmittedReportWithItsPhotoReachesTheReviewerOnAnotherAccount() {
        Backend.signIn(app, Backend.user())
        val f = runBlocking { repo.submit(report()) }
        sync()
        val sent = runBlocking { repo.get(f.id)!! }
        assertEquals(Stage.REVIEW, sent.stage)
        assertTrue(sent.code.startsWith("PUB-"))
        // Once the submitted report has synced, the three numbers from counts() must add up to
        // zero.
        assertEquals(0, runBlocking { repo.counts() }.let { it.first + it.second + it.third })

        app.session.signOut()
        Backend.signIn(app, Backend.user("REVIEWER"))
        sync()
        // single with a predicate fails if the report is missing from the queue or appears twice.
        val queued = runBlocking { repo.reviewQueue() }.single { it.id == f.id }
        // toString on a JSON string keeps its quotes, hence trim.
        assertEquals("Carved fish on the rock sheet", queued.answers["description"].toString().trim('"'))
        val photo = runBlocking { repo.media(f.id, "PHOTO") }.single()
        assertArrayEquals(byteArrayOf(1, 2, 3, 4), File(photo.path).readBytes())
    }

    // One phone keeps one row per form id, so the other account acts here without pulling.
    @Test
    fun anEditMadeOnAStaleCopyIsFlaggedAsAConflict() {
        val owner = Backend.user()
        Backend.signIn(app, owner)
        val f = report()
        sync()
        app.session.signOut()
        Backend.signIn(app, Backend.user("DIRECTOR"))
        // The edit goes straight through the API with baseVersion 1, so the server's copy moves
        // past the owner's local row.
        val edit = mapOf("id" to f.id, "type" to f.type, "baseVersion" to 1, "answers" to mapOf("description" to "Director's edit"))
        runBlocking { app.api.sync(jsonOf("forms" to listOf(edit))) }

        app.session.signOut()
        Backend.signIn(app, owner)
        runBlocking { repo.saveAnswers(repo.get(f.id)!!, jsonOf("description" to "Owner's edit")) }
        sync()
        // single() requires exactly one conflict, and it must be this form.
        assertEquals(f.id, runBlocking { repo.conflicts() }.single().id)
    }

    @Test
    fun anAdminDeleteRemovesTheFormFromOtherPhonesAtTheirNextPull() {
        val owner = Backend.user()
        Backend.signIn(app, owner)
        val f = report()
        sync()
        val synced = runBlocking { repo.get(f.id)!! }
        app.session.signOut()
        Backend.signIn(app, Backend.user("DIRECTOR", admin = true))
        assertEquals(1, runBlocking { repo.adminDelete(synced, app.api) })

        app.session.signOut()
        Backend.signIn(app, owner)
        // Before the owner syncs, the local row is still there, so only the pull removes it.
        assertNotNull(runBlocking { repo.get(f.id) })
        sync()
        assertNull(runBlocking { repo.get(f.id) })
    }
}
