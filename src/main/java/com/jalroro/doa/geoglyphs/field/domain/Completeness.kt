package com.jalroro.doa.geoglyphs.field.domain

import com.jalroro.doa.geoglyphs.field.schema.FieldDef
import com.jalroro.doa.geoglyphs.field.schema.FormDef
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlin.math.roundToInt

/**
 * Client-side completeness of a form's answers: fill percentages, the
 * can-submit gate and the overall fill status.
 */
object Completeness {

    data class Result(
        val mandatoryFilled: Int,
        val mandatoryTotal: Int,
        val allFilled: Int,
        val allTotal: Int,
        val missingMandatory: List<FieldDef>,
        val status: FillStatus,
    ) {
        /**
         * An empty total counts as 100%. Example: 2 of 3 filled is 66.67, rounded to 67.
         */
        val mandatoryPct: Int get() = if (mandatoryTotal == 0) 100 else (mandatoryFilled * 100.0 / mandatoryTotal).roundToInt()
        val allPct: Int get() = if (allTotal == 0) 100 else (allFilled * 100.0 / allTotal).roundToInt()
        val canSubmit: Boolean get() = missingMandatory.isEmpty() // optional gaps don't block
    }

    fun visible(f: FieldDef, answers: JsonObject): Boolean {
        val cond = f.showIf ?: return true
        val v = answers.str(cond.key)
        // When inList is set it alone decides and notIn is not checked; either condition hides the
        // field while the controlling answer is absent.
        cond.inList?.let { return v != null && it.contains(v) }
        cond.notIn?.let { return v != null && v !in it }
        return true
    }

    /** Filled-check for a single field; recurses into repeat rows. */
    fun isFilled(f: FieldDef, answers: JsonObject, photoCount: Int): Boolean = when (f.type) {
        "photos" -> photoCount > 0
        "coords" -> answers.obj(f.key)?.let { o ->
            val lat = o["lat"]?.jsonPrimitive?.doubleOrNull
            lat != null && o["lng"]?.jsonPrimitive?.doubleOrNull != null
        } ?: false
        "number" -> answers.num(f.key) != null
        "multiselect" -> answers.list(f.key).isNotEmpty()
        "repeat" -> {
            val rows = answers.rows(f.key)
            // The count comes from another number field, truncated by toInt (2.7 becomes 2). Rows
            // beyond it are ignored; sub-fields get photo count 0, so a photo field inside a row
            // never counts as filled.
            val expected = f.countFrom?.let { answers.num(it)?.toInt() }
            if (expected != null) {
                // Structured collection: the expected number of items is recorded
                // AND each item's own fields are complete.
                expected > 0 && rows.size >= expected &&
                    rows.take(expected).all { row -> f.fields.all { isFilled(it, row, 0) } }
            } else {
                // Uncounted (narrative) collection: any non-empty sub-answer counts.
                rows.any { row -> row.values.any { (it as? JsonPrimitive)?.content?.isNotBlank() == true } }
            }
        }
        "route" -> Route.read(answers, f.key).size >= 2
        else -> answers.str(f.key) != null
    }

    /**
     * @param photoCount number of attached photos (the photo count isn't in
     * the answers themselves but gates photo fields).
     */
    fun compute(def: FormDef, answers: JsonObject, photoCount: Int): Result {
        // Only visible input fields count toward completeness.
        val vis = def.fields.filter { it.isInput && visible(it, answers) }
        var mf = 0; var mt = 0; var af = 0; var at = 0
        var started = false
        val missing = mutableListOf<FieldDef>()
        for (f in vis) {
            val filled = isFilled(f, answers, photoCount)
            // Any filled visible input, optional or not, moves the form out of NOT_STARTED.
            if (filled) started = true
            at++; if (filled) af++
            if (f.required) {
                mt++
                if (filled) mf++ else missing.add(f)
            }
            // multiselect + distanceFor → a distance per selection counts toward
            // enrichment (optional) but never gates
            if (f.type == "multiselect" && f.distanceFor) {
                // Distances are keyed by selection value and add only to the overall totals, never
                // to the required ones.
                val dist = answers.obj(f.key + "Distance")
                answers.list(f.key).forEach { s ->
                    at++
                    if (dist?.str(s) != null) af++
                }
            }
        }
        // NOT_STARTED is checked first. With required fields, only they decide completion; with
        // none, every counted item, distances included, must be filled.
        val status = when {
            !started -> FillStatus.NOT_STARTED
            mt > 0 && mf == mt -> FillStatus.COMPLETE
            mt == 0 && af == at -> FillStatus.COMPLETE
            else -> FillStatus.IN_PROGRESS
        }
        return Result(mf, mt, af, at, missing, status)
    }
}
