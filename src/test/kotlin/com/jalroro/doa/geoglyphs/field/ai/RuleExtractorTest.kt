/*
 * Runs RuleExtractor, built with null, over a Devanagari sentence against the ENTRY form from the
 * app's forms.json and checks the threats answer picked from it.
 */
package com.jalroro.doa.geoglyphs.field.ai

import com.jalroro.doa.geoglyphs.field.schema.FormsFile
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class RuleExtractorTest {
    /**
     * The relative path resolves only when tests run from the module directory.
     */
    private val entry = FormsFile.parse(File("src/main/assets/forms.json").readText()).form("ENTRY")

    @Test
    fun devanagariOptionWordsWithVowelSignsPickTheirOptions() {
        val out = RuleExtractor(null).extractSync(ExtractRequest("ENTRY", entry, "जवळ खदान आहे आणि धूप दिसते"))
        // JsonArray equality is ordered, so Quarrying must come before Erosion.
        assertEquals(JsonArray(listOf(JsonPrimitive("Quarrying"), JsonPrimitive("Erosion"))), out["threats"])
    }
}
