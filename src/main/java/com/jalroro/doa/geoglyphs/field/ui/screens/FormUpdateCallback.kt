/*
 * Bundles fixed screen dependencies into an object usable as a (JsonObject) -> Unit callback, so
 * each call runs update with the same context plus the new answers. The answers and saveJob
 * holders are shared references, so writes made through them are visible to every other holder.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.jalroro.doa.geoglyphs.field.FieldApp
import com.jalroro.doa.geoglyphs.field.data.FormRecord
import com.jalroro.doa.geoglyphs.field.schema.FormDef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonObject

internal class FormUpdateCallback(
    private val aiKeys: Set<String>,
    private val coordsKey: String?,
    private val answers: MutableState<JsonObject>,
    private val scope: CoroutineScope,
    private val saveJob: MutableState<Job?>,
    private val app: FieldApp,
    private val record: FormRecord,
    private val def: FormDef,
    private val snack: SnackbarHostState,
    private val msgPlaceEstimated: String,
    private val msgPlace: String
) : (JsonObject) -> Unit {
    /**
     * Only newAnswers differs per call; all other arguments are fixed when this object is built.
     */
    override fun invoke(newAnswers: JsonObject) {
        // Arguments must stay in update's parameter order, with newAnswers last.
        update(aiKeys, coordsKey, answers, scope, saveJob, app, record, def, snack, msgPlaceEstimated, msgPlace, newAnswers)
    }
}
