package com.jalroro.doa.geoglyphs.field.ui.screens

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.ai.LocalModel
import com.jalroro.doa.geoglyphs.field.ai.ModelManager

/** Download a model and bump the tick so the screen refreshes. */
suspend fun downloadAndBump(manager: ModelManager, model: LocalModel, tick: MutableState<Int>) {
    manager.download(model)
    // Runs only after download returns; if it throws, the tick is not bumped and the screen does
    // not refresh.
    tick.value = tick.value + 1
}

/** Import a model from a URI and bump the tick so the screen refreshes. */
suspend fun importAndBump(manager: ModelManager, model: LocalModel, uri: Uri, tick: MutableState<Int>) {
    manager.import(model, uri)
    // Same rule: a failed import leaves the tick unchanged.
    tick.value = tick.value + 1
}
