/*
 * Releases whatever MediaPlayer the shared state currently holds when the effect is disposed; a
 * null value releases nothing.
 */
package com.jalroro.doa.geoglyphs.field.ui.screens

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class PlayerDisposable(
    private val playerState: MutableState<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        playerState.value?.release()
    }
}
