package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.Codes
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Persists the form as typed — offline, marked dirty for the next push. */
suspend fun Repository.saveAnswers(f: FormRecord, answers: JsonObject): FormRecord = io {
    // A draft preform's site code is minted here from its abbreviation, numbered after
    // the other preforms the device holds.
    var code = f.code
    var updated = answers
    if (f.type == "PREFORM" && f.stage == Stage.DRAFT) {
        // The abbreviation is upper-cased and stripped to letters, e.g. "ab-1 c" becomes "ABC"; if
        // nothing remains, the code stays unchanged.
        val abbr = str(updated, "abbreviation")?.uppercase()?.filter { it.isLetter() }
        if (!abbr.isNullOrBlank()) {
            // This form's own earlier code is excluded, so saving again does not count it against
            // itself.
            val taken = db.forms(account, "type=? AND id<>?", arrayOf("PREFORM", f.id)).map { it.code }
            code = Codes.site(abbr, Codes.nextSerial(taken, abbr), forms.pad("site"))
            // The cleaned abbreviation replaces the typed one, and the new code is stored as
            // siteCode.
            updated = updated.with("abbreviation", JsonPrimitive(abbr)).with("siteCode", JsonPrimitive(code))
        }
    }
    val title = defaultTitle(f.type, code, updated, f.entryType)
    save(f.copy(code = code, answers = updated, title = title, dirty = true))
}
