package com.jalroro.doa.geoglyphs.field.ui

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.BuildConfig
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.LocalApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.FieldServer

@RunWith(RobolectricTestRunner::class)
class UpdatePromptTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    @get:Rule val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()

    @After fun settle() {
        rule.waitForIdle()
        Backend.server.release = FieldServer.Release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
    }

    private fun waitFor(text: String) = rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun aNewerReleasePromptsLaterHidesItAndUpdateHandsTheDownloadToTheInstaller() {
        Backend.server.release = FieldServer.Release(BuildConfig.VERSION_CODE + 1, "1.0.21", "Faster sync")
        // Until MainActivity joins, the prompt is shown in a plain activity with the app provided.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
            .setContent { CompositionLocalProvider(LocalApp provides app) { FieldTheme { UpdatePrompt() } } }
        rule.waitForIdle()
        assertEquals(BuildConfig.VERSION_CODE + 1, runBlocking { checkFromSettings() }?.versionCode)
        waitFor("Faster sync")
        rule.onNodeWithText("Later").performClick()
        rule.onNodeWithText("Update available").assertDoesNotExist()
        // Asked again from the settings, the version put off with Later shows again.
        runBlocking { checkFromSettings() }
        rule.onNodeWithText("Update now").performClick()
        waitFor("Install")
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertArrayEquals(Backend.server.apk, app.contentResolver.openInputStream(intent.data!!)!!.readBytes())
        Backend.server.release = FieldServer.Release(BuildConfig.VERSION_CODE, BuildConfig.VERSION_NAME)
        assertNull(runBlocking { checkFromSettings() })
        rule.onNodeWithText("Update available").assertDoesNotExist()
    }
}
