package com.jalroro.doa.geoglyphs.field.data

import com.jalroro.doa.geoglyphs.field.domain.Access
import com.jalroro.doa.geoglyphs.field.domain.Codes
import com.jalroro.doa.geoglyphs.field.domain.Stage
import com.jalroro.doa.geoglyphs.field.domain.str
import com.jalroro.doa.geoglyphs.field.domain.with
import kotlinx.serialization.json.JsonPrimitive

/** Adds a locality/zone/entry/ethno under a parent — Admin and the World Heritage Desk
 *  only; the next child number is read off what the device already holds for that parent. */
internal suspend fun Repository.addChild(parent: FormRecord, type: String, entryCode: String? = null): FormRecord = io {
    // Both checks run before any read or write, so a refused add leaves nothing behind.
    if (!Access.canCreate(type, actor.role, me.admin)) error("Only the Admin or the World Heritage Desk adds sites, localities and zones")
    // The child type must be listed under the parent's type; a parent type with no list accepts no
    // children.
    if (!(forms.children[parent.type] ?: emptyList()).contains(type)) error("A ${forms.form(type).title} cannot be added here")

    // Serials are counted per prefix, so a parent's localities ("L"), zones ("Z") and each entry
    // code number independently.
    val siblingCodes = db.forms(account, "parentId=?", arrayOf(parent.id)).map { it.code }
    val code = when (type) {
        "LOCALITY" -> Codes.locality(parent.code, Codes.nextSerial(siblingCodes, parent.code + "L"), forms.pad("locality"))
        "ZONE" -> Codes.zone(parent.code, Codes.nextSerial(siblingCodes, parent.code + "Z"), forms.pad("zone"))
        "ENTRY" -> Codes.entry(parent.code, requireNotNull(entryCode), Codes.nextSerial(siblingCodes, parent.code + entryCode), forms.pad("entry"))
        "ETHNO" -> Codes.ethno(parent.code)
        else -> error("Unsupported")
    }
    var answers = autoAnswers(type)
    // A child inherits its parent's classification; a locality directly
    // under a pre-form starts as CAT.
    if (type == "LOCALITY" && parent.type == "PREFORM")
        // The pre-form case is checked first, so a locality directly under a pre-form gets CAT
        // even when the pre-form has its own structureType.
        answers = answers.with("structureType", JsonPrimitive("CAT"))
    else parent.answers.str("structureType")?.let { classified ->
        answers = answers.with("structureType", JsonPrimitive(classified))
    }
    if (type == "ENTRY") {
        // An entry code the forms don't define throws here.
        val et = forms.entryTypeByCode(entryCode)!!
        answers = answers.with("category", JsonPrimitive(et.label))
    }
    val f = FormRecord(
        id = newId(), type = type, code = code,
        parentId = parent.id, rootId = parent.rootId ?: parent.id,
        ownerId = account, ownerName = me.name,
        stage = Stage.DRAFT, answers = answers,
        title = defaultTitle(type, code, answers, entryCode),
        entryType = entryCode, dirty = true,
    )
    save(f)
}
