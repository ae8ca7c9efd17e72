package com.jalroro.doa.geoglyphs.field.ui.screens

import com.jalroro.doa.geoglyphs.field.FieldApp

/** Creates a new preform and opens it. */
internal suspend fun openNewPreform(open: (String) -> Unit, app: FieldApp) {
    // open runs only after createPreform returns; if it throws, nothing opens.
    open(app.repo.createPreform().id)
}
