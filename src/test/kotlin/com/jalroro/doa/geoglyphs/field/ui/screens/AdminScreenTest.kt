/*
 * Tests the admin screen for people, roles and pre-documented sites through MainActivity on a
 * fixed screen size. Before each test a fresh admin signs in and opens the screen from Settings.
 * The role tests create users with unusual surnames, filter the list by surname, tap chips and
 * read the saved roles back through app.api.adminUsers. The sites test answers the system file
 * picker with registered content streams: it exports the Excel sheet, appends a row with Apache
 * POI, imports it, then blanks that row's name to get a rejection report.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.Backend
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.MainActivity
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AdminScreenTest {
    companion object {
        @BeforeClass @JvmStatic fun server() { Backend.server }
    }

    @get:Rule val compose = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<FieldApp>()
    /**
     * Waits for pending UI work after each test so none of it carries into the next.
     */
    @After fun idle() = compose.waitForIdle()

    // The screen loads and saves off the main thread, which the rule does not wait for.
    private fun until(done: () -> Boolean) = compose.waitUntil(8000, done)
    /**
     * fetchSemanticsNodes does not assert, so shown returns false instead of failing when nothing
     * matches.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * single() expects the name filter to match exactly one user, which is why each test uses a
     * surname no other user has.
     */
    private fun roles(name: String) = runBlocking { app.api.adminUsers(name) }.single().fieldRoles

    // An admin opens the screen from home's Settings tab.
    @Before fun open() {
        Backend.signIn(app, Backend.user(name = "Desk Admin", admin = true))
        until { shown("Settings") }
        compose.onNodeWithText("Settings").performClick()
        // performScrollTo brings the entry into view before the click.
        compose.onNodeWithText("People and roles · Pre-documented sites").performScrollTo().performClick()
    }

    // Waits for the filtered list: the unfiltered first load also holds the rows, and more.
    private fun search(q: String, vararg rows: String) {
        compose.onNode(hasSetTextAction()).performTextInput(q)
        // The count of toggleable nodes must equal the number of rows given, for example two for
        // the Qorv search, which the longer unfiltered list does not meet.
        until { rows.all(::shown) && compose.onAllNodes(isToggleable()).fetchSemanticsNodes().size == rows.size }
    }

    @Test
    fun aRoleTapReplacesContributorAndContributorStandsAlone() {
        Backend.user(name = "Ravi Zedka")
        search("Zedka", "Ravi Zedka")
        compose.onNodeWithText("Reviewer").performClick()
        // until polls the server for the saved roles, and REVIEWER replaces CONTRIBUTOR instead of
        // joining it.
        until { roles("Zedka") == listOf("REVIEWER") }
        compose.onNodeWithText("Contributor").performClick()
        // Picking Contributor afterwards leaves it as the only role.
        until { roles("Zedka") == listOf("CONTRIBUTOR") }
    }

    @Test
    fun aBulkAddChangesThePickedAndNamesWhoWasSkippedAndWhy() {
        Backend.user(name = "Meena Qorv")
        Backend.user("COLLECTOR", "Anil Qorv")
        search("Qorv", "Anil Qorv", "Meena Qorv")
        compose.onNodeWithText("Select all").performClick()
        // The bar's chip sits above the rows' own "Collector" chips, whatever order the tree holds them in.
        val chips = compose.onAllNodesWithText("Collector")
        // withIndex keeps each node's place in the fetched list, so the topmost chip's index can
        // be used to click it.
        chips[chips.fetchSemanticsNodes().withIndex().minBy { it.value.boundsInRoot.top }.index].performClick()
        compose.onNodeWithText("Add roles").performClick()
        // Anil already holds COLLECTOR, so only Meena counts toward the one added.
        until { shown("Roles added: 1 · Skipped: Anil Qorv (Already has these roles)") }
        // Meena's CONTRIBUTOR is replaced, leaving COLLECTOR alone.
        assertEquals(listOf("COLLECTOR"), roles("Meena Qorv"))
    }

    @Test
    fun theSitesSheetIsExportedToAChosenFileAndImportedBackWithItsReport() {
        compose.onNodeWithText("Pre-documented sites").performClick()
        // The chosen document, as the system's file picker would hand it over.
        val doc = Uri.parse("content://documents/sites.xlsx")
        val written = ByteArrayOutputStream()
        var upload = ByteArray(0)
        shadowOf(app.contentResolver).registerOutputStream(doc, written)
        // The supplier runs on each open, so every import reads whatever upload holds at that
        // moment, and writes from the export collect in written.
        shadowOf(app.contentResolver).registerInputStreamSupplier(doc) { ByteArrayInputStream(upload) }
        fun choose(button: String) {
            // The buttons stay off while a snackbar from the last run is still up.
            until { compose.onAllNodes(hasText(button) and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(button).performClick()
            val asked = shadowOf(compose.activity).nextStartedActivityForResult
            // The picker request is answered with RESULT_OK and the chosen URI, as if the user had
            // picked the file.
            shadowOf(compose.activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(doc))
        }
        choose("Export Excel")
        until { shown("Export Excel ✓") }
        val book = XSSFWorkbook(ByteArrayInputStream(written.toByteArray()))
        val sheet = book.getSheet("Sites")
        // lastRowNum is zero-based, so with one header row it equals the number of exported sites.
        // For example, with three sites the new row goes at index 4 and four sites are expected
        // after the import.
        val exported = sheet.lastRowNum
        sheet.createRow(exported + 1).apply {
            // Cell 1 holds the name that catalogSites() reports after the import and that the next
            // upload blanks.
            listOf("ZRG", "Zorgaon", "Maharashtra", "Ratnagiri", "Rajapur", "Zorgaon").forEachIndexed { i, v -> createCell(i).setCellValue(v) }
            createCell(6).setCellValue(16.7); createCell(7).setCellValue(73.4)
        }
        // The whole workbook goes up, old rows included, and the unchanged rows count neither as
        // added nor as updated, so the report reads 1 added, 0 updated.
        upload = ByteArrayOutputStream().also(book::write).toByteArray()

        choose("Import Excel")
        until { shown("Imported: 1 added, 0 updated") }
        until { shown("${exported + 1} sites on this phone") }
        assertEquals("Zorgaon", app.repo.catalogSites().last().name)

        sheet.getRow(exported + 1).getCell(1).setCellValue("")
        // The first site row gets a changed cell 5 in the same upload as the nameless row.
        sheet.getRow(1).createCell(5).setCellValue("Nowhere")
        upload = ByteArrayOutputStream().also(book::write).toByteArray()
        choose("Import Excel")
        // Sheet row index exported + 1 is reported as row exported + 2 because the report counts
        // rows from one.
        until { shown("• row ${exported + 2}: name is missing") }
        // A rejected row keeps the server's catalogue as it was, as the phone keeps its own.
        assertFalse("Nowhere" in runBlocking { app.api.catalog() })
    }
}
