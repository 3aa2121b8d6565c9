/*
 * On dispose, releases the held MediaPlayer and then clears the state, so later reads see null
 * rather than a released player.
 */
package com.brirerex.app.ui.screen

import android.media.MediaPlayer
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

private class VoicePlayerDisposable(
    private val voicePlayer: MutableState<MediaPlayer?>
) : DisposableEffectResult {
    override fun dispose() {
        voicePlayer.value?.release()
        voicePlayer.value = null
    }
}
