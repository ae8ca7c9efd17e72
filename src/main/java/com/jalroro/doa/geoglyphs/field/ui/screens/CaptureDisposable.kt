/*
 * Stops dictation and then the WAV recorder when the owning Compose effect is disposed, so neither
 * keeps capturing after the screen leaves composition.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.jalroro.doa.geoglyphs.field.capture.Dictation
import com.jalroro.doa.geoglyphs.field.capture.WavRecorder

class CaptureDisposable(
    private val dictation: Dictation,
    private val recorder: WavRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        dictation.stop()
        recorder.stop()
    }
}
