/*
 * Checks the FieldApp that Robolectric builds: exactly seven bundled form types, non-empty talukas
 * for Maharashtra and Ratnagiri, an Idle sync state and no installed AI models.
 */
package com.jalroro.doa.geoglyphs.field

import androidx.test.core.app.ApplicationProvider
import com.jalroro.doa.geoglyphs.field.data.SyncEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FieldAppTest {
    @Test
    fun startsAsTheManifestDeclaresWithTheBundledFormsAndGeography() {
        val app = ApplicationProvider.getApplicationContext<FieldApp>()
        // Set equality ignores order but fails if any type is added or dropped.
        val types = setOf("PREFORM", "SITE", "LOCALITY", "ZONE", "ENTRY", "ETHNO", "PUBLIC_REPORT")
        assertEquals(types, app.repo.forms.forms.keys)
        assertTrue(app.repo.geo.talukas("Maharashtra", "Ratnagiri").isNotEmpty())
        assertEquals(SyncEngine.State.Idle, app.sync.state.value)
        assertTrue(app.ai.models.installedModels().isEmpty())
    }
}
