package com.brirerex.app.ui.screen

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Releases the current media player when the effect leaves the composition.
class PlayerDisposeEffect(
    private val playerState: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        // With no player set, nothing is released; the state keeps its player reference
        // afterwards.
        playerState.value?.release()
    }
}
