/*
 * Robolectric tests of three background paths against the test backend. One resumes a model
 * download from a .part file. One resolves a sync conflict by discarding the local copy. The third
 * has a network reconnect run the sync worker through WorkManager. Each test seeds state directly
 * (files, the repository or a raw HTTP call to the server), opens a screen or fires a callback,
 * then polls with a 10 s limit until the app's state shows the result. The models URL is set as a
 * system property before any test, so downloads hit the backend's /models route.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.MainActivity
import com.jalroro.doa.geoglyphs.field.ai.ModelCatalog
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import java.io.File
import java.time.Duration
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SyncAndModelsTest {
    companion object {
        @BeforeClass @JvmStatic fun start() { System.setProperty("field.models.url", Backend.server.url + "/models") }
    }
    private val server = Backend.server

    /**
     * A plain rule on MainActivity, where the other screen tests take Backend.mainActivityRule().
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    @After fun idle() = rule.waitForIdle()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()

    @Test
    fun modelDownloadResumesFromThePartFile() {
        val m = ModelCatalog.byId("qwen3-1.7b")!!
        // Random(7) yields the same 3,000,000 bytes on every run.
        val remote = Random(7).nextBytes(3_000_000)
        server.files[m.file] = remote
        // The bytes already on the phone stay; only the rest is fetched.
        val have = ByteArray(1_000_000) { 1 }
        // All ones, so a download that restarted from zero would not match: the expected file is
        // these 1,000,000 bytes followed by remote bytes 1,000,000 through 2,999,999.
        File(app.filesDir, "models/${m.file}.part").writeBytes(have)
        Backend.signIn(app, Backend.user())
        Backend.openFromHome(rule, "models")
        // Relies on the second Download button in the list belonging to m.
        rule.onAllNodesWithText("Download")[1].performScrollTo().performClick()
        rule.waitUntil(10_000) { app.ai.models.progress.value?.finished == true }
        assertArrayEquals(have + remote.copyOfRange(have.size, remote.size), app.ai.models.file(m).readBytes())
    }

    @Test
    fun discardingMyConflictedCopyTakesTheServersCopy() {
        Backend.signIn(app, Backend.user())
        // Kept so the raw request below is made as this same account.
        val token = app.session.token
        // After this sync the server holds the report at version 1.
        val r = runBlocking { app.repo.createPublicReport().also { syncNowFor(app) } }
        // Another phone edits the same report first.
        val other = """{"forms":[{"id":"${r.id}","type":"PUBLIC_REPORT","baseVersion":1,"answers":{"placeName":"Other phone"}}]}"""
        // Sent straight to the server's sync endpoint; baseVersion 1 is not below the server's
        // version 1, so the edit is taken and the server's version becomes 2.
        OkHttpClient().newCall(Request.Builder().url(server.url + "/api/field/sync").header("Authorization", "Bearer $token")
            .post(other.toRequestBody("application/json".toMediaType())).build()).execute().close()
        runBlocking {
            // The local edit still rests on version 1 while the server is at 2, and the test
            // expects the next sync to leave the report listed as a conflict.
            app.repo.saveAnswers(app.repo.get(r.id)!!, r.answers.with("placeName", JsonPrimitive("Mine")))
            syncNowFor(app)
        }
        assertEquals(listOf(r.id), runBlocking { app.repo.conflicts() }.map { it.id })

        Backend.openFromHome(rule, "sync")
        rule.onNodeWithText("Discard my copy").performScrollTo().performClick()
        // Discarding replaces the local answers with the server's, so placeName turns back to the
        // other phone's value.
        rule.waitUntil(10_000) { runBlocking { app.repo.get(r.id)!!.answers.str("placeName") } == "Other phone" }
        // The screen shows "Sync now" again once the sync after the discard has finished.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Sync now").fetchSemanticsNodes().isNotEmpty() }
        assertTrue(runBlocking { app.repo.conflicts() }.isEmpty())
    }

    @Test
    fun aReconnectKicksTheSyncWorkerThroughWorkManagerAndItPushesADirtyForm() {
        // WorkManager is one per JVM, made for the app of an earlier test: this test's app gets its own.
        val config = app.workManagerConfiguration
        WorkManagerImpl.setDelegate(WorkManagerImpl(app, config, WorkManagerTaskExecutor(config.taskExecutor)))
        Backend.signIn(app, Backend.user())
        val r = runBlocking { app.repo.createPublicReport() }
        // The network comes back, validated as WorkManager's "connected" asks; MainActivity's callback kicks.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm.getNetworkCapabilities(cm.activeNetwork)).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        // The kick's 5 s delay runs on the main looper's clock; then WorkManager runs SyncWorker, whose sync
        // leaves the report clean only once the server has taken it.
        rule.waitUntil(10_000) {
            // Each poll advances the main looper by 1 s, so the 5 s delay has passed after about
            // five polls, well inside the 10 s limit.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            // The report stays dirty until the worker's sync has been accepted by the server.
            !runBlocking { app.repo.get(r.id) }!!.dirty
        }
    }
}
