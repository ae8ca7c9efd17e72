/*
 * Robolectric tests of the form screen's actions, run against the real repository, sync engine and
 * test server. Each test signs a user in and waits for home, builds records through the
 * repository, navigates to the form route and waits for its header. It then taps questions,
 * buttons and dialogs found through semantics matchers and checks the result through repository
 * reads or sync. Nodes are located by their vertical position below a question label, because
 * every question sits in one scrolled column and options repeat between questions. The three users
 * are created once per class and reused, so later sign-ins switch between them within a test.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.MainActivity
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.data.Person
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import com.jalroro.doa.geoglyphs.field.data.addChild
import com.jalroro.doa.geoglyphs.field.data.saveAnswers
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.jsonOf
import com.jalroro.doa.geoglyphs.field.domain.list
import com.jalroro.doa.geoglyphs.field.domain.str
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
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

/** The form screen's actions, from MainActivity through FormScreen's buttons and dialogs, the real Repository and the backend replacement. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class FormActionsTest {
    /**
     * The Compose rule whose activity hosts every screen these tests navigate.
     */
    @get:Rule val rule = Backend.mainActivityRule()
    /**
     * Lets pending work from the last action settle before the next test starts.
     */
    @After fun idle() = rule.waitForIdle()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    private val repo get() = app.repo

    /** Signs in and waits for home, so AppNav's switch from login to home can't undo a later route. */
    private fun signIn(phone: String) { Backend.signIn(app, phone); home() }
    /**
     * Home is recognised by its Sync button.
     */
    private fun home() = until { rule.onAllNodes(hasContentDescription("Sync")).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Runs a full sync on the calling thread and fails unless it ends in the Done state.
     */
    private fun synced() = runBlocking { assertTrue(app.sync.syncNow() is SyncEngine.State.Done) }
    /**
     * Navigation must run on the UI thread; the wait for the record's header confirms the form is
     * showing.
     */
    private fun open(id: String) { rule.runOnUiThread { rule.activity.navigateForTest("form/$id") }; shows(Backend.formHeader(app, runBlocking { repo.get(id)!! })) }
    /** The header's toggle from one question at a time to all questions; later screens keep it. */
    private fun allQuestions() = rule.onNodeWithContentDescription("All questions").performClick()
    /**
     * Returns null once the record has been deleted.
     */
    private fun saved(f: FormRecord) = runBlocking { repo.get(f.id) }
    /**
     * Every wait in this class polls for up to 15 000 ms.
     */
    private fun until(ok: () -> Boolean) = rule.waitUntil(15_000, ok)
    private fun shows(text: String) = until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
    /**
     * With substring set, any node containing the text keeps the wait going.
     */
    private fun gone(text: String, substring: Boolean = false) =
        until { rule.onAllNodes(hasText(text, substring)).fetchSemanticsNodes().isEmpty() }

    /**
     * The first node matching [m] below the question labelled [label]: the screen lays every question
     * out in one scrolled column, so an option that two questions share is told apart by position.
     */
    private fun below(label: String, m: SemanticsMatcher): SemanticsNodeInteraction {
        // Clickable nodes are left out so the label is not confused with the clickable list entry
        // of the same name shown for missing answers.
        val top = rule.onAllNodes(hasText(label) and !hasClickAction()).onFirst().fetchSemanticsNode().positionInRoot.y
        // Picks the nearest matching node below the label; minBy throws if nothing matches below
        // it.
        val node = rule.onAllNodes(m).fetchSemanticsNodes().filter { it.positionInRoot.y > top }.minBy { it.positionInRoot.y }
        // Rebuilds a matcher for that exact node by its id, so later actions and assertions act on
        // it alone.
        return rule.onNode(SemanticsMatcher("node ${node.id}") { it.id == node.id })
    }
    /** The text box of the question labelled [label]. */
    private fun input(label: String) = below(label, hasSetTextAction())
    /** Option [opt] of the question labelled [label] (a radio row or a village chip). */
    private fun option(label: String, opt: String) = below(label, hasText(opt) and hasClickAction())
    /**
     * Text fields are excluded, so a box labelled "Comment" is not taken for the Comment button.
     */
    private fun button(text: String) = rule.onNode(hasText(text) and hasClickAction() and !hasSetTextAction())
    /** Clicks through the node's own click action, wherever the scrolled column has it (a touch needs it on screen). */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Only clickable nodes inside a dialog match, which tells a confirm button apart from the
     * screen button of the same name.
     */
    private fun inDialog(text: String) = rule.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * A new public report with one small photo attached, read back so the returned record includes
     * its media.
     */
    private fun report(): FormRecord = runBlocking {
        val f = repo.createPublicReport()
        val photo = File(repo.mediaDir(), "p.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        repo.addMedia(f.id, "PHOTO", photo, "image/jpeg", null, null)
        repo.get(f.id)!!
    }

    /**
     * Saves the place and a description onto the report, submits it and syncs it to the server.
     */
    private fun submittedReport(): FormRecord = report().also { f ->
        runBlocking { repo.submit(repo.saveAnswers(f, JsonObject(f.answers + place + jsonOf("description" to "A fish")))) }
        synced()
    }

    private val place = jsonOf("location" to mapOf("lat" to 16.66, "lng" to 73.51))

    @Test
    fun submitIsRefusedWhileAMandatoryAnswerIsMissingAndAPreformBuildsItsSiteTree() {
        signIn(LEAD)
        // Abbreviation "ZZ" and two localities determine the site tree the submit builds.
        val pre = runBlocking { repo.createPreform().let { repo.saveAnswers(it, JsonObject(it.answers + jsonOf("abbreviation" to "ZZ", "localityCount" to 2))) } }
        open(pre.id)
        allQuestions()
        // Submit stays disabled while a mandatory answer is missing, and the record stays a draft.
        button("Submit").assertIsNotEnabled()
        rule.onNode(hasText("Site name") and hasClickAction()).assertExists()  // listed as still missing
        assertEquals(Stage.DRAFT, saved(pre)!!.stage)

        input("Site name").performTextInput("Test Hill")
        option("District", "Ratnagiri").tap()
        button("Submit").assertIsEnabled().tap()
        inDialog("Submit").performClick()
        // Waits until the pre-form has one child whose own children number two, which is the built
        // tree.
        until { runBlocking { repo.children(pre.id).singleOrNull()?.let { repo.children(it.id).size } } == 2 }
        runBlocking {
            assertEquals(Stage.APPROVED, repo.get(pre.id)!!.stage)
            assertEquals("Test Hill", repo.get(pre.id)!!.answers.str("siteName"))
            val site = repo.children(pre.id).single()
            // The site code joins the abbreviation and a two-digit number: "ZZ" gives "ZZ01", and
            // its two localities become "ZZ01L01" and "ZZ01L02".
            assertEquals("SITE" to "ZZ01", site.type to site.code)
            assertEquals(listOf("ZZ01L01", "ZZ01L02"), repo.children(site.id).map { it.code }.sorted())
        }
        // A submitted pre-form stays on screen.
        rule.onNodeWithText("Site pre-form", substring = true).assertExists()
        synced()
    }

    @Test
    fun fillingThroughTheInputsCascadesThePlaceShowsFollowUpQuestionsAndCountsCompleteness() {
        signIn(LEAD)
        val pre = runBlocking { repo.createPreform() }
        // Builds a chain pre-form, locality, zone and an entry of kind "F", whose form is opened
        // later.
        val entry = runBlocking { repo.addChild(repo.addChild(repo.addChild(pre, "LOCALITY"), "ZONE"), "ENTRY", "F") }

        // State → district → taluka → village; a new district clears what lay below it.
        open(pre.id)
        allQuestions()
        // The all-questions view is in place once the "Question 1 of" counter has gone.
        gone("Question 1 of", substring = true)
        option("District", "Sindhudurg").tap()
        option("Taluka", "Devgad").tap()
        option("Village", "Test Budruk").tap()
        until { saved(pre)!!.answers.str("village") == "Test Budruk" }
        // Picking another district clears the taluka and village below it; the state is kept.
        option("District", "Ratnagiri").tap()
        option("Taluka", "Rajapur").assertExists()
        until { saved(pre)!!.answers.str("district") == "Ratnagiri" }
        assertEquals(listOf("Maharashtra", null, null), saved(pre)!!.answers.let { a -> listOf("state", "taluka", "village").map(a::str) })
        // A number typed key by key past its max keeps its text and shows the range.
        input("Number of localities").performTextInput("6")
        until { saved(pre)!!.answers.str("localityCount") == "6" }
        // Typing "0" after "6" makes "60", which is above the range, so the stored value becomes
        // null while the box keeps the text.
        input("Number of localities").performTextInput("0")
        until { saved(pre)!!.answers.str("localityCount") == null }
        input("Number of localities").assert(hasText("60"))
        rule.onNodeWithText("min 0, max 50").assertExists()

        // A number, and answers that bring up their follow-up questions (showIf) and take them away.
        open(entry.id)
        input("Number of figures").performTextInput("3")
        option("Condition", "Fair").tap()
        input("Damage seen").performTextInput("Cracked edge")
        option("Needs urgent repair?", "Yes").tap()
        shows("What repair?")
        // Before the change: two of four mandatory answers and four of eleven questions are
        // answered.
        rule.onNodeWithText("2/4").assertExists()   // mandatory: date, figures, condition, photos
        rule.onNodeWithText("4/11").assertExists()  // all questions, both follow-ups among them
        option("Condition", "Good").tap()
        gone("Damage seen")
        // "Good" hides the damage question, leaving three of ten questions answered.
        rule.onNodeWithText("3/10").assertExists()
        until { saved(entry)!!.answers.str("condition") == "Good" }
        val e = saved(entry)!!
        assertEquals(listOf("3", "Good", "Yes"), listOf("figureCount", "condition", "repairNeeded").map(e.answers::str))
        // The stored percentages follow the counts: 2 of 4 mandatory gives 50, 3 of 10 in all
        // gives 30.
        assertEquals(50 to 30, e.mandatoryPct to e.allPct)

        // The header's capture action opens the capture screen.
        rule.onNodeWithContentDescription("Capture with AI").performClick()
        shows("Fill the form with AI")
    }

    @Test
    fun commentForwardGrantAndSendBackReachTheCollector() {
        signIn(COLLECTOR)
        val f = submittedReport()

        signIn(LEAD)
        synced()
        open(f.id)
        allQuestions()
        // The text box labelled Comment, as opposed to the button found by button("Comment").
        rule.onNode(hasSetTextAction() and hasText("Comment")).performTextInput("Looks right")
        button("Comment").tap()
        until { runBlocking { repo.comments(f.id) }.any { it.text == "Looks right" } }
        rule.onNode(hasSetTextAction() and hasText("Comment")).performTextInput("On to editing")
        button("Forward").tap()
        // Forwarding with a comment moves the record to the editing stage.
        until { saved(f)!!.stage == Stage.EDITING }

        // Under Robolectric, Compose never goes idle while a dialog with a text box is up (the people
        // picker, the send-back dialog), so what their buttons start is run here, through the same helpers.
        val granting = CoroutineScope(Dispatchers.IO).launch {
            // Grants edit access to the report's owner, the collector, through the same helper the
            // people picker uses.
            grantEditAccess(app, saved(f)!!, Person(f.ownerId!!, COLLECTOR_NAME, "COLLECTOR"), SnackbarHostState())
        }
        until { f.ownerId in saved(f)!!.editGrants }
        // The grant has been seen in the stored record, so the job is cancelled instead of
        // awaited.
        granting.cancel()

        var left = false
        // Sends the record back to the review stage with a note; the callback records that the
        // screen would be left.
        runBlocking { sendBackAndReport(app, saved(f)!!, Stage.REVIEW, mutableStateOf("Photo is blurred"), { left = true }, SnackbarHostState()) }
        assertTrue(left)
        assertEquals(Stage.REVIEW, saved(f)!!.stage)
        synced()

        // Only data is checked after this sign-in, so the test does not wait for home.
        Backend.signIn(app, COLLECTOR)
        synced()
        runBlocking {
            val back = repo.get(f.id)!!
            // After syncing, the collector's copy carries the review stage, the send-back note and
            // the edit grant.
            assertEquals(Stage.REVIEW to "Photo is blurred", back.stage to back.lastNote)
            assertTrue(f.ownerId in back.editGrants)
            val said = repo.comments(f.id).map { it.text }
            // The send-back itself appears as a comment prefixed "Sent back: ".
            assertTrue(said.containsAll(listOf("Looks right", "On to editing", "Sent back: Photo is blurred")))
        }
    }

    @Test
    fun ownDraftIsDeletedWithItsPhotoAndTheScreenCloses() {
        signIn(COLLECTOR)
        val draft = report()
        // The report from report() has exactly one photo, whose file must be removed with the
        // draft.
        val photo = File(runBlocking { repo.media(draft.id) }.single().path)
        open(draft.id)
        // The first node described as Delete is taken, since more than one can match.
        rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        inDialog("Delete").performClick()
        home()
        // A deleted draft is gone from the local store, and the screen returns home.
        assertNull(saved(draft))
        assertTrue(!photo.exists())
    }

    @Test
    fun adminDeletesASyncedFormThroughTheConfirmation() {
        signIn(COLLECTOR)
        val f = submittedReport()

        signIn(ADMIN)
        synced()
        open(f.id)
        rule.onAllNodesWithContentDescription("Delete").onFirst().performClick()
        // The admin's delete needs the acknowledgement ticked before the confirm button, labelled
        // with the count, can be used.
        inDialog("I understand this cannot be undone").performClick()
        inDialog("Delete 1").performClick()
        home()
        assertNull(saved(f))
        // Asking the server to preview deleting the form fails after the deletion.
        assertTrue(runBlocking { runCatching { app.api.deletePreview(f.id) } }.isFailure)
    }

    @Test
    fun coordinatesFillThePlaceFromTheServerOrEstimateItFromTheNearestTaluka() {
        signIn(LEAD)
        fun fill(): FormRecord = runBlocking { repo.createPreform() }.also {
            open(it.id)
            // Types coordinates into the location box, found by its hint text.
            rule.onNodeWithText("e.g. 16.6431", substring = true).performTextInput("16.66, 73.51")
        }
        // Shows all questions from the start instead of tapping the header toggle.
        app.session.oneQuestionAtATime = false
        val f = fill()
        shows("Place names filled from GPS. Please check.")
        until { saved(f)!!.answers.str("village") == "Example Wadi" }
        assertEquals(listOf("Ratnagiri", "Example Wadi"), saved(f)!!.answers.let { listOf(it.str("district"), it.str("village")) })
        input("Village").assert(hasText("Example Wadi"))
        // An edit drops its key from the auto-filled list.
        option("Taluka", "Ratnagiri").tap()
        until { saved(f)!!.answers.str("taluka") == "Ratnagiri" }
        // Of the auto-filled place keys, only district and village remain after the taluka was
        // picked by hand.
        assertEquals(listOf("district", "village"), saved(f)!!.answers.list("_ai"))

        // Without a session the server refuses the lookup, as when it can't be reached.
        val token = app.session.token
        // The session token is removed so the lookup fails, and restored at the end for the
        // following tests.
        app.session.token = null
        val g = fill()
        shows("No network: district and taluka estimated from GPS. Please check.")
        until { saved(g)!!.answers.str("taluka") != null }
        // Without the server only district and taluka are estimated; the village stays empty.
        assertEquals(listOf("Rajapur", null), saved(g)!!.answers.let { listOf(it.str("taluka"), it.str("village")) })
        gone("No network: district and taluka estimated from GPS. Please check.")
        app.session.token = token
    }

    /**
     * Three users are created once per class and their phone numbers reused by every test; two
     * share the "DIRECTOR" role, and one of them is also an admin.
     */
    companion object {
        private const val COLLECTOR_NAME = "Asha Collector"
        private lateinit var COLLECTOR: String
        private lateinit var LEAD: String
        private lateinit var ADMIN: String

        @BeforeClass @JvmStatic
        fun start() {
            COLLECTOR = Backend.user("COLLECTOR", COLLECTOR_NAME)
            LEAD = Backend.user("DIRECTOR", "Lead")
            ADMIN = Backend.user("DIRECTOR", "Desk Admin", admin = true)
        }
    }
}
