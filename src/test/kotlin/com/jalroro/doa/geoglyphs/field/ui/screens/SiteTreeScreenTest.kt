package com.jalroro.doa.geoglyphs.field.ui.screens

import android.content.ComponentName
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.addChild
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SiteTreeScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }).around(compose)

    // The screen's coroutines resume on the main looper, which Robolectric runs only when asked.
    private fun until(done: () -> Boolean) = compose.waitUntil(5000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    @Test
    fun aDepartmentWorkerClaimsAnOpenSiteAndAddsALocalityUnderIt() {
        Backend.signIn(app, Backend.user("REVIEWER", "Kavya"))
        val root = runBlocking { app.repo.createPreform() }
        val site = app.repo.save(FormRecord(id = "site-1", type = "SITE", code = "KA01", parentId = root.id, rootId = root.id, title = "Kasheli"))
        val opened = mutableListOf<String>()
        compose.setContent { CompositionLocalProvider(LocalApp provides app) { SiteTreeScreen(root.id, {}, { opened += it }) } }

        until { compose.onAllNodesWithText("Kasheli").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Kasheli").performClick()
        compose.onNodeWithText("Start filling this form").performClick()
        until { opened.isNotEmpty() }
        assertEquals(listOf(site.id), opened)
        assertEquals(app.session.user.value!!.id, runBlocking { app.repo.get(site.id) }!!.ownerId)

        compose.onNodeWithText("Add locality").performScrollTo().performClick()
        until { opened.size == 2 }
        val kid = runBlocking { app.repo.get(opened[1]) }!!
        assertEquals("LOCALITY" to site.id, kid.type to kid.parentId)
        assertEquals("KA01L01", kid.code)
    }

    @Test
    fun anEntryAsksForItsTypeAndASiteKeepsOneCulturalPracticesForm() {
        Backend.signIn(app, Backend.user("REVIEWER", "Omkar"))
        val site = app.repo.save(FormRecord(id = "site-2", type = "SITE", code = "DV01", ownerId = app.session.user.value!!.id, title = "Devihasol"))
        val zone = runBlocking { app.repo.addChild(app.repo.addChild(site, "LOCALITY"), "ZONE") }
        val opened = mutableListOf<String>()
        compose.setContent { CompositionLocalProvider(LocalApp provides app) { SiteTreeScreen(site.id, {}, { opened += it }) } }

        until { compose.onAllNodesWithText("Add entry").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Add entry").performScrollTo().performClick()
        compose.onNodeWithText("Type of entry").assertExists()
        compose.onNodeWithText("Figure  (F)").performClick()
        until { opened.size == 1 }
        assertEquals("DV01L01Z01F01" to zone.id, runBlocking { app.repo.get(opened[0]) }!!.let { it.code to it.parentId })

        compose.onNodeWithText("Add cultural practices form").performScrollTo().performClick()
        until { opened.size == 2 && compose.onAllNodesWithText("Add cultural practices form").fetchSemanticsNodes().isEmpty() }
    }
}
