/*
 * Robolectric Compose tests of the site tree screen. Each test signs in a REVIEWER, puts records
 * straight into app.repo, opens "tree/<id>" through Backend.openFromHome and taps rows of the
 * tree. It then checks what the tree did to the local store: who owns a record, which child
 * records exist and which codes they got. The helpers poll with a 5 s limit, and click scrolls to
 * a row first because the 891 dp tall screen may not show every row.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.addChild
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class SiteTreeScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    @get:Rule val rule = Backend.mainActivityRule()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    @After fun idle() = rule.waitForIdle()

    // The tree and the forms load off the main thread, which the rule does not wait for.
    private fun until(done: () -> Boolean) = rule.waitUntil(5000, done)
    /**
     * Exact text match, unlike the substring wait on the home screen.
     */
    private fun shown(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /** Waits for the form screen AppNav opens for [f]. */
    private fun formOpened(f: FormRecord) = shown(Backend.formHeader(app, f))
    /**
     * Taps the on-screen Back button by its content description, not system back.
     */
    private fun back() = rule.onNodeWithContentDescription("Back").performClick()
    /** Clicks [text] once the (re)loaded tree shows it. */
    private fun click(text: String) = shown(text).also { rule.onNodeWithText(text).performScrollTo().performClick() }
    /** The one child of [type] under [parent], once it has been added. */
    private fun child(parent: FormRecord, type: String): FormRecord {
        until { runBlocking { app.repo.children(parent.id) }.any { it.type == type } }
        // single() fails the test when more than one child of that type exists.
        return runBlocking { app.repo.children(parent.id) }.single { it.type == type }
    }

    @Test
    fun aDepartmentWorkerClaimsAnOpenSiteAndAddsALocalityUnderIt() {
        Backend.signIn(app, Backend.user("REVIEWER", "Kavya"))
        val root = runBlocking { app.repo.createPreform() }
        // The site has no ownerId, so it is open to claim; its parent and root are the new
        // pre-form.
        val site = app.repo.save(FormRecord(id = "site-1", type = "SITE", code = "KA01", parentId = root.id, rootId = root.id, title = "Kasheli"))
        Backend.openFromHome(rule, "tree/${root.id}")

        click("Kasheli")
        // Starting to fill the open site claims it: afterwards the stored ownerId is the signed-in
        // user's id.
        rule.onNodeWithText("Start filling this form").performClick()
        formOpened(site)
        assertEquals(app.session.user.value!!.id, runBlocking { app.repo.get(site.id) }!!.ownerId)

        back()
        click("Add locality")
        val kid = child(site, "LOCALITY")
        formOpened(kid)
        // The locality's code is the site's code KA01 followed by L01.
        assertEquals("KA01L01", kid.code)
    }

    @Test
    fun anEntryAsksForItsTypeAndASiteKeepsOneCulturalPracticesForm() {
        Backend.signIn(app, Backend.user("REVIEWER", "Omkar"))
        val site = app.repo.save(FormRecord(id = "site-2", type = "SITE", code = "DV01", ownerId = app.session.user.value!!.id, title = "Devihasol"))
        // Builds a LOCALITY under the site and a ZONE under that; the entry added from the tree
        // lands under this zone.
        val zone = runBlocking { app.repo.addChild(app.repo.addChild(site, "LOCALITY"), "ZONE") }
        Backend.openFromHome(rule, "tree/${site.id}")

        click("Add entry")
        rule.onNodeWithText("Type of entry").assertExists()
        // The label is matched as it stands, double space included.
        rule.onNodeWithText("Figure  (F)").performClick()
        val entry = child(zone, "ENTRY")
        formOpened(entry)
        // DV01, then L01, then Z01, then F01, with F taken from the chosen type.
        assertEquals("DV01L01Z01F01", entry.code)

        back()
        click("Add cultural practices form")
        formOpened(child(site, "ETHNO"))
        back()
        shown("Add entry")
        // Once one ETHNO exists under the site, the row that adds it is gone.
        rule.onNodeWithText("Add cultural practices form").assertDoesNotExist()
    }
}
