/*
 * Robolectric Compose tests that drive the home screen end to end against the test backend. Each
 * test signs a user in through Backend and seeds records with app.repo. Where another account must
 * see those records, the test pushes them with app.sync before switching accounts. It then opens
 * "home", clicks visible texts and polls until the expected screen appears. The helpers share the
 * activity rule and the FieldApp instance, and created() pairs with mine(): take the ids first,
 * act, then find the one new record.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.addChild
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.jsonOf
import com.jalroro.doa.geoglyphs.field.domain.str
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Robolectric runs every test here on a 411 by 1400 dp screen, as the qualifiers on the next line
 * set.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class HomeScreenTest {
    companion object {
        /**
         * Reads Backend.server once, before any test and before the rule builds the activity.
         */
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    @get:Rule val rule = Backend.mainActivityRule()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    /**
     * A getter, so each use reads app.repo at that moment instead of keeping the object seen when
     * the test instance was built.
     */
    private val repo get() = app.repo

    /**
     * Lets pending Compose work settle after each test.
     */
    @After fun idle() = rule.waitForIdle()

    /** Home, as AppNav shows it to the signed-in user. */
    private fun home() {
        // Needs a signed-in user: the !! on the next line fails the test with a
        // NullPointerException otherwise, and the user's name showing is what counts as home being
        // up.
        rule.activity.navigateForTest("home")
        shown(app.session.user.value!!.name)
    }
    /**
     * Presses system back through the activity's dispatcher rather than an on-screen button.
     */
    private fun back() = rule.activity.onBackPressedDispatcher.onBackPressed()

    // Lists load off the main thread, which the rule does not wait for.
    private fun shown(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Waits on a substring match but clicks the last node whose text equals text exactly, so a
     * label that appears more than once is clicked at its last occurrence in the semantics tree.
     */
    private fun click(text: String) = shown(text).also { rule.onAllNodesWithText(text).onLast().performClick() }
    /**
     * Runs one sync on the test thread and fails unless the engine ends in State.Done.
     */
    private fun sync() = assertTrue(runBlocking { app.sync.syncNow() } is SyncEngine.State.Done)

    /** Waits until home (its footer) has given way to a screen showing each of [texts]. */
    private fun opens(vararg texts: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText("Settings").fetchSemanticsNodes().isEmpty() &&
            texts.all { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
    }
    /**
     * The form screen and the capture screen both show the form header; only capture shows
     * "Recordings", so its absence tells them apart.
     */
    private fun opensForm(f: FormRecord) = opens(f.title, Backend.formHeader(app, f)).also { rule.onNodeWithText("Recordings").assertDoesNotExist() }
    private fun opensCapture(f: FormRecord) = opens("Capture with AI", Backend.formHeader(app, f), "Recordings")
    /**
     * A submitted site opens as a tree, recognised by the record's title and code.
     */
    private fun opensTree(f: FormRecord) = opens(f.title, f.code)
    /**
     * Snapshot of my form ids, taken before an action so created() can ignore records that already
     * existed.
     */
    private fun mine() = runBlocking { repo.myForms() }.map { it.id }.toSet()
    /** The record of [type] that home has just created, not among [before]. */
    private fun created(type: String, before: Set<String>): FormRecord {
        rule.waitUntil(5_000) { runBlocking { repo.myForms() }.any { it.type == type && it.id !in before } }
        // single() fails the test if home made more than one new record of that type, not only if
        // it made none.
        return runBlocking { repo.myForms() }.single { it.type == type && it.id !in before }
    }

    /** As an admin director: a submitted pre-form with its site and locality, a zone in that, synced. */
    private fun siteWithZone(name: String, abbreviation: String) = runBlocking {
        // Signs in as an admin DIRECTOR, then creates, fills and submits a pre-form with one
        // locality.
        Backend.signIn(app, Backend.user("DIRECTOR", admin = true))
        val pre = repo.submit(repo.saveAnswers(repo.createPreform(), jsonOf("siteName" to name, "abbreviation" to abbreviation,
            "localityCount" to 1, "state" to "Maharashtra", "district" to "Ratnagiri")))
        // Submitting leaves one SITE under the pre-form; single() fails if there is not exactly
        // one.
        val site = repo.children(pre.id).single { it.type == "SITE" }
        // The site's only child is the locality later clicked as Locality 1; the ZONE added under
        // it is what the entry picker later shows as Zone 1.
        repo.addChild(repo.children(site.id).single(), "ZONE")
        // Pushes everything so that an account signed in afterwards can pull the site.
        sync()
    }

    @Test
    fun myDraftReportOffersContinueAndAddNotes() {
        Backend.signIn(app, Backend.user())
        val f = runBlocking { repo.createPublicReport() }
        home()
        // A draft report of my own offers both Continue, which opens the plain form, and Add
        // notes, which opens capture.
        click("Continue")
        opensForm(f)
        back()
        click("Add notes")
        opensCapture(f)
    }

    @Test
    fun aContributorsReportAsksWhereItBelongsThenOpensCapture() {
        siteWithZone("Hatis Rock", "HR")
        // Switches to a plain user, who syncs to pull the director's site before home lists it.
        app.session.signOut()
        Backend.signIn(app, Backend.user())
        sync()
        home()
        click("Report a geoglyph")
        // No report exists yet: home asks for the site, then the locality, and only Start the
        // report creates the PUBLIC_REPORT.
        rule.onNodeWithText("New report").assertDoesNotExist()
        rule.onNodeWithText("Pick the site first.").assertExists()
        click("Hatis Rock")
        click("Locality 1")
        click("Start the report")
        // No PUBLIC_REPORT existed before, so an empty set is enough for created().
        val f = created("PUBLIC_REPORT", emptySet())
        opensCapture(f)
        // Only the prefix is checked: each answer begins with the picked name followed by an
        // opening bracket.
        assertTrue(f.answers.str("site")!!.startsWith("Hatis Rock ("))
        assertTrue(f.answers.str("locality")!!.startsWith("Locality 1 ("))
    }

    @Test
    fun aDirectorStartsAPreformOrAnEntryInAZone() {
        siteWithZone("Kasheli Sheet", "KS")
        home()
        // Taken after siteWithZone, so the pre-form made there is not mistaken for the new one.
        val before = mine()
        click("Report a geoglyph")
        click("New site (pre-form)")
        val pre = created("PREFORM", before)
        assertEquals(Stage.DRAFT, pre.stage)
        opensForm(pre)

        back()
        click("Report a geoglyph")
        click("New geoglyph entry")
        for (row in listOf("Kasheli Sheet", "Locality 1")) {
            // Opens each level by tapping the "›" node that shares a parent with the row's text;
            // the unmerged tree is searched so the text is found as its own node.
            rule.onAllNodesWithText(row, useUnmergedTree = true).onLast().onParent().onChildren().filterToOne(hasText("›")).performClick()
        }
        click("Zone 1")
        // The chosen path shows as a breadcrumb joined by " › ".
        rule.onNodeWithText("Kasheli Sheet › Locality 1 › Zone 1").assertExists()
        // Whichever entry type comes first is picked, and its code must end up as the record's
        // entryType.
        val type = repo.forms.entryTypes.first()
        click(type.label)
        click("Start the entry")
        val entry = created("ENTRY", before)
        opensForm(entry)
        assertEquals(type.code, entry.entryType)
        assertEquals("ZONE", runBlocking { repo.get(entry.parentId!!)!!.type })
    }

    @Test
    fun myDraftSiteOpensTheFormAndASubmittedOneItsTree() {
        Backend.signIn(app, Backend.user("DIRECTOR"))
        // One pre-form stays a draft with no answers; the other is submitted with no localities.
        val (draft, done) = runBlocking {
            repo.createPreform() to repo.submit(repo.saveAnswers(repo.createPreform(), jsonOf("siteName" to "Ukshi",
                "abbreviation" to "UK", "localityCount" to 0, "state" to "Maharashtra", "district" to "Ratnagiri")))
        }
        home()
        // Under Sites the unnamed draft is listed as New site and opens the form, while the
        // submitted one is listed by name and opens its tree.
        click("Sites")
        click("New site")
        opensForm(draft)
        back()
        // Waits for the submitted site's "code · district" line before clicking its name.
        shown("${done.code} · Ratnagiri")
        click("Ukshi")
        opensTree(done)
    }

    @Test
    fun theReviewTabListsAReportSubmittedFromAnotherAccount() {
        Backend.signIn(app, Backend.user(name = "Meera Kadam"))
        val f = runBlocking {
            val r = repo.createPublicReport()
            // A one-byte file under filesDir is attached as the report's PHOTO.
            repo.addMedia(r.id, "PHOTO", File(app.filesDir, "p.jpg").apply { writeBytes(byteArrayOf(1)) }, "image/jpeg", null, null)
            // Re-reads the report after addMedia and merges location and description over its
            // answers before submitting.
            repo.submit(repo.saveAnswers(repo.get(r.id)!!, JsonObject(r.answers + jsonOf(
                "location" to mapOf("lat" to 16.6, "lng" to 73.5), "description" to "A carved elephant"))))
        }
        // Pushed under the first account, then pulled by a REVIEWER after switching accounts.
        sync()
        app.session.signOut()
        Backend.signIn(app, Backend.user("REVIEWER"))
        sync()
        home()
        click("Review")
        shown("Meera Kadam")
        // The row is clicked by the author's name as part of its text.
        rule.onNodeWithText("Meera Kadam", substring = true).performClick()
        // Reads the record again after the reviewer's sync, so opensForm works from the copy this
        // account now holds.
        opensForm(runBlocking { repo.get(f.id)!! })
    }

    @Test
    fun settingsSetTheAiModeAndSignOutWarnsOfUnsyncedChanges() {
        Backend.signIn(app, Backend.user())
        // This unsynced draft is what makes sign-out warn later.
        runBlocking { repo.createPublicReport() }
        home()
        click("Settings")
        rule.onNodeWithText("Offline rules only (no AI model)").performClick()
        // Choosing the offline option stores aiMode as "rules".
        assertEquals("rules", app.session.aiMode)
        // A plain user gets no People and roles entry in settings.
        rule.onNodeWithText("People and roles", substring = true).assertDoesNotExist()
        rule.onNodeWithText("Check for updates").performClick()
        shown("You have the latest version")
        rule.onNodeWithText("Sign out").performClick()
        shown("Some changes are not synced yet")
        // Confirms through the dialog's own Sign out button; click() takes the last match.
        click("Sign out")
        // The sign-in screen is back and no user remains in the session.
        shown("New here? Create an account")
        assertNull(app.session.user.value)
    }
}
