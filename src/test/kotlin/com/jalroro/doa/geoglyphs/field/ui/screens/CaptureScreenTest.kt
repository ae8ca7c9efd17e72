/*
 * Robolectric tests of the capture screen, where a signed-in contributor adds photos, recordings,
 * notes and AI suggestions to a new sighting report. Each test signs in a fresh user, creates the
 * report through the repository, navigates to its capture route and waits for the AI button as
 * proof the screen is up. Results are read back from the repository rather than the screen, since
 * media and notes are stored asynchronously. Permissions, location and the gallery picker's result
 * are simulated through Robolectric shadows before the matching buttons are pressed.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.str
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class CaptureScreenTest {
    /**
     * Touching Backend.server once before the tests makes its first access happen before any
     * activity is launched.
     */
    companion object {
        @BeforeClass @JvmStatic fun start() { Backend.server }
    }

    @get:Rule val rule = Backend.mainActivityRule()
    @After fun idle() = rule.waitForIdle()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    /**
     * A getter, so each use reads the rule's current activity.
     */
    private val activity get() = rule.activity

    /**
     * Polls for up to 10 000 ms until some node shows exactly this text.
     */
    private fun shown(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    // Signs a contributor in, starts a sighting report and, once AppNav has gone home, opens its capture screen.
    private fun open(): String {
        // A new user for each test keeps reports from different tests apart on the shared server.
        Backend.signIn(app, Backend.user())
        val id = runBlocking { app.repo.createPublicReport().id }
        Backend.openFromHome(rule, "capture/$id")
        shown("Fill the form with AI")
        return id
    }

    /**
     * Blocking read of the report's stored media of one kind, such as "PHOTO" or "AUDIO".
     */
    private fun media(id: String, kind: String) = runBlocking { app.repo.media(id, kind) }

    @Test
    fun galleryPhotoIsStoredShrunkAndGeotaggedThenARecordingAndANote() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION)
        // Sets a GPS fix before the screen opens, so the stored photo can be tagged with latitude
        // 16.99.
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 16.99; longitude = 73.31; time = System.currentTimeMillis() })
        val id = open()
        val picked = File(app.cacheDir, "picked.jpg").apply {
            // A 3000 by 2000 JPEG, larger than the stored width the test expects.
            outputStream().use { Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }

        rule.onNodeWithText("Gallery").performClick()
        // Drains the intents the activity started, stopping at the photo picker; first throws if
        // the queue runs out before one is found.
        val started = generateSequence { shadowOf(activity).nextStartedActivityForResult }.first { it.intent.action == MediaStore.ACTION_PICK_IMAGES }
        // Hands the picked file back to the screen as the picker's successful result.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        // The photo is copied and shrunk in the background, so the test waits for its row to
        // appear.
        rule.waitUntil(5_000) { media(id, "PHOTO").isNotEmpty() }
        val photo = media(id, "PHOTO").single()
        // The stored copy lives under the repository's media folder, not at the picked path.
        assertTrue(photo.path.startsWith(app.repo.mediaDir().path))
        assertEquals(16.99, photo.lat!!, 1e-6)
        // Decoding bounds only reads the size without loading pixels: the 3000-pixel-wide source
        // is stored 1600 pixels wide.
        assertEquals(1600, BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeFile(photo.path, it) }.outWidth)

        rule.onNodeWithText("Record").performScrollTo().performClick()
        rule.waitUntil(10_000) { media(id, "AUDIO").isNotEmpty() }
        // The recording is accepted only once its file on disk is larger than 16044 bytes.
        assertTrue(File(media(id, "AUDIO").single().path).length() > 16044)

        rule.onNodeWithText("Type what you see", substring = true).performScrollTo().performTextInput("Two carved fish")
        rule.onNodeWithText("Add note").performScrollTo().performClick()
        // The note is saved asynchronously; the loop ends when the report's notes are exactly the
        // one typed.
        rule.waitUntil(5_000) { runBlocking { app.repo.get(id)!!.notes.map { it.text } } == listOf("Two carved fish") }
    }

    @Test
    fun fillWithCloudAiAppliesTheSuggestionsOnceAndOpensTheForm() {
        // Selects the cloud AI mode before the screen opens.
        app.session.aiMode = "cloud"
        val id = open()
        rule.onNodeWithText("Type what you see", substring = true).performScrollTo().performTextInput("Carved elephant at 16.9902, 73.3120 near the well.")
        rule.onNodeWithText("Fill the form with AI").performScrollTo().performClick()
        // The suggestions list, with its Apply selected button, appears once the AI call returns.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Apply selected").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Location").assertExists()
        rule.onNodeWithText("Apply selected").performClick()
        // The form screen opens in its place.
        shown(Backend.formHeader(app, runBlocking { app.repo.get(id)!! }))
        // The applied answers are read back from the repository after the form screen has replaced
        // the capture screen.
        val answers = runBlocking { app.repo.get(id)!!.answers }
        assertNotNull(answers["location"])
        assertEquals("Carved elephant at 16.9902, 73.3120 near the well.", answers.str("description"))
        // Keys filled by the AI are recorded in the "_ai" list of the answers.
        assertTrue("location" in answers.list("_ai"))
    }
}
