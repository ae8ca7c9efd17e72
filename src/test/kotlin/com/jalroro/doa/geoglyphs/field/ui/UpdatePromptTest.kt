/*
 * Covers the update prompt against the release the FieldServer offers. A newer versionCode makes
 * the prompt appear over the sign-in screen, Later hides it, and checking from the settings brings
 * it back. Update now downloads the APK and starts a VIEW intent for the package installer. The
 * @After hook first waits for idle and then sets the offered release back to the build's own
 * version, so later tests see no update.
 */
package com.jalroro.doa.geoglyphs.field.ui

import android.content.Intent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.BuildConfig
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FieldServer

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    @get:Rule val rule = Backend.mainActivityRule()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()

    @After fun settle() {
        rule.waitForIdle()
        Backend.server.release = FieldServer.Release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    }

    /**
     * Polls for up to 10 seconds until any node shows the text, instead of failing on the first
     * look.
     */
    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNewerReleasePromptsLaterHidesItAndUpdateHandsTheDownloadToTheInstaller() {
        // MainActivity's prompt checks once per process; that check (if this is the first start) ends first.
        rule.waitUntil(10_000) { UpdateState.lastChecked.value != 0L && !UpdateState.checking.value }
        Backend.server.release = FieldServer.Release(BuildConfig.VERSION_CODE + 1, "1.0.21", "Faster sync")
        // checkFromSettings returns the offered release when its versionCode is above the build's,
        // here one higher, and returns null when it is not, as the last check shows.
        assertEquals(BuildConfig.VERSION_CODE + 1, runBlocking { checkFromSettings() }?.versionCode)
        waitFor("Faster sync") // over the sign-in screen MainActivity starts on
        // The sign-in screen is still present, so the prompt sits over it instead of replacing it.
        rule.onNodeWithText("New here? Create an account").assertExists()
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("Update available").assertDoesNotExist()
        // Asked again from the settings, the version put off with Later shows again.
        runBlocking { checkFromSettings() }
        rule.onNodeWithText("Update now").performClick()
        waitFor("Install")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The bytes behind the intent's content URI must equal the server's APK, which checks the
        // download end to end.
        assertArrayEquals(Backend.server.apk, app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
        Backend.server.release = FieldServer.Release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        assertNull(runBlocking { checkFromSettings() })
        // With no newer release the prompt stays hidden even after the earlier Later and Update
        // now.
        rule.onNodeWithText("Update available").assertDoesNotExist()
    }
}
