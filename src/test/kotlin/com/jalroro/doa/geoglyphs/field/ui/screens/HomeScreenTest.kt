package com.jalroro.doa.geoglyphs.field.ui.screens

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.LocalApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.addChild
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.jsonOf
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.ui.FieldTheme
import com.jalroro.doa.geoglyphs.field.ui.UpdatePrompt
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.RobolectricTestRunner

// Hosts HomeScreen as AppNav's home route does; the callbacks record the routes they would open.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h800dp")
class HomeScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    private val rule = createAndroidComposeRule<ComponentActivity>()
    // Until MainActivity joins, a bare ComponentActivity hosts the screen; it is not in the manifest.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        val host = ComponentName(ApplicationProvider.getApplicationContext(), ComponentActivity::class.java)
        shadowOf(ApplicationProvider.getApplicationContext<FieldApp>().packageManager).apply {
            addActivityIfNotPresent(host)
            addIntentFilterForActivity(host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        base
    }.around(rule)
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    private val repo get() = app.repo
    private val routes = mutableListOf<String>()

    private fun show() = rule.setContent {
        CompositionLocalProvider(LocalApp provides app) {
            FieldTheme {
                HomeScreen(
                    onNewSite = { routes += "form/$it" }, onResume = { id, _ -> routes += "capture/$id" },
                    onManage = { routes += "tree/$it" }, onSync = { routes += "sync" }, onModels = { routes += "models" },
                    onAdmin = { routes += "admin" }, onLogout = { routes += "login" },
                )
                UpdatePrompt()
            }
        }
    }

    // Lists load off the main thread, which the rule does not wait for.
    private fun shown(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    private fun click(text: String) = shown(text).also { rule.onAllNodesWithText(text).onLast().performClick() }
    /** The record the [n]th route opened, once it has. */
    private fun opened(n: Int): FormRecord {
        rule.waitUntil(5_000) { routes.size >= n }
        return runBlocking { repo.get(routes[n - 1].substringAfter('/'))!! }
    }
    private fun sync() = assertTrue(runBlocking { app.sync.syncNow() } is SyncEngine.State.Done)

    /** As an admin director: a submitted pre-form with its site and locality, a zone in that, synced. */
    private fun siteWithZone(name: String, abbreviation: String) = runBlocking {
        Backend.signIn(app, Backend.user("DIRECTOR", admin = true))
        val pre = repo.submit(repo.saveAnswers(repo.createPreform(), jsonOf("siteName" to name, "abbreviation" to abbreviation,
            "localityCount" to 1, "state" to "Maharashtra", "district" to "Ratnagiri")))
        val site = repo.children(pre.id).single { it.type == "SITE" }
        repo.addChild(repo.children(site.id).single(), "ZONE")
        sync()
    }

    @Test
    fun myDraftReportOffersContinueAndAddNotes() {
        Backend.signIn(app, Backend.user())
        val f = runBlocking { repo.createPublicReport() }
        show()
        click("Continue")
        click("Add notes")
        assertEquals(listOf("form/${f.id}", "capture/${f.id}"), routes)
    }

    @Test
    fun aContributorsReportAsksWhereItBelongsThenOpensCapture() {
        siteWithZone("Hatis Rock", "HR")
        app.session.signOut()
        Backend.signIn(app, Backend.user())
        sync()
        show()
        click("Report a geoglyph")
        rule.onNodeWithText("New report").assertDoesNotExist()
        rule.onNodeWithText("Pick the site first.").assertExists()
        click("Hatis Rock")
        click("Locality 1")
        click("Start the report")
        val f = opened(1)
        assertEquals("capture/${f.id}" to "PUBLIC_REPORT", routes.last() to f.type)
        assertTrue(f.answers.str("site")!!.startsWith("Hatis Rock ("))
        assertTrue(f.answers.str("locality")!!.startsWith("Locality 1 ("))
    }

    @Test
    fun aDirectorStartsAPreformOrAnEntryInAZone() {
        siteWithZone("Kasheli Sheet", "KS")
        show()
        click("Report a geoglyph")
        click("New site (pre-form)")
        assertEquals("PREFORM" to Stage.DRAFT, opened(1).let { it.type to it.stage })

        click("Report a geoglyph")
        click("New geoglyph entry")
        for (row in listOf("Kasheli Sheet", "Locality 1")) {
            rule.onAllNodesWithText(row, useUnmergedTree = true).onLast().onParent().onChildren().filterToOne(hasText("›")).performClick()
        }
        click("Zone 1")
        val type = repo.forms.entryTypes.first()
        click(type.label)
        click("Start the entry")
        val entry = opened(2)
        assertEquals("ENTRY" to type.code, entry.type to entry.entryType)
        assertEquals("ZONE", runBlocking { repo.get(entry.parentId!!)!!.type })
    }

    @Test
    fun myDraftSiteOpensTheFormAndASubmittedOneItsTree() {
        Backend.signIn(app, Backend.user("DIRECTOR"))
        val (draft, done) = runBlocking {
            repo.createPreform() to repo.submit(repo.saveAnswers(repo.createPreform(), jsonOf("siteName" to "Ukshi",
                "abbreviation" to "UK", "localityCount" to 0, "state" to "Maharashtra", "district" to "Ratnagiri")))
        }
        show()
        click("Sites")
        click("New site")
        click("Ukshi")
        assertEquals(listOf("form/${draft.id}", "tree/${done.id}"), routes)
    }

    @Test
    fun theReviewTabListsAReportSubmittedFromAnotherAccount() {
        Backend.signIn(app, Backend.user(name = "Meera Kadam"))
        val f = runBlocking {
            val r = repo.createPublicReport()
            repo.addMedia(r.id, "PHOTO", File(app.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(1)) }, "image/jpeg", null, null)
            repo.submit(repo.saveAnswers(repo.get(r.id)!!, JsonObject(r.answers + jsonOf(
                "location" to mapOf("lat" to 16.6, "lng" to 73.5), "description" to "A carved elephant"))))
        }
        sync()
        app.session.signOut()
        Backend.signIn(app, Backend.user("REVIEWER"))
        sync()
        show()
        click("Review")
        shown("Meera Kadam")
        rule.onNodeWithText("Meera Kadam", substring = true).performClick()
        assertEquals("form/${f.id}", routes.last())
    }

    @Test
    fun settingsSetTheAiModeAndSignOutWarnsOfUnsyncedChanges() {
        Backend.signIn(app, Backend.user())
        runBlocking { repo.createPublicReport() }
        show()
        click("Settings")
        rule.onNodeWithText("Offline rules only (no AI model)").performScrollTo().performClick()
        assertEquals("rules", app.session.aiMode)
        rule.onNodeWithText("People and roles", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Check for updates").performScrollTo().performClick()
        shown("You have the latest version")
        rule.onNodeWithText("Sign out").performScrollTo().performClick()
        shown("Some changes are not synced yet")
        click("Sign out")
        rule.waitUntil(5_000) { routes.lastOrNull() == "login" }
        assertNull(app.session.user.value)
    }
}
