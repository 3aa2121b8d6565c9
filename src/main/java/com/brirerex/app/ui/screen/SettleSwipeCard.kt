package com.brirerex.app.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

// Past the threshold the card is liked or passed; otherwise it springs back to the center.
internal suspend fun settleSwipeCard(
    offsetX: Animatable<Float, AnimationVector1D>,
    dismissThreshold: Float,
    onLike: () -> Unit,
    onPass: () -> Unit,
    offsetY: Animatable<Float, AnimationVector1D>
) {
    when {
        offsetX.value > dismissThreshold -> onLike()
        // Both checks use one threshold: with 100, above 100 likes and below -100 passes.
        offsetX.value < -dismissThreshold -> onPass()
        else -> {
            // At exactly ±threshold the card springs back. X finishes before Y starts, so this
            // takes 400 ms.
            offsetX.animateTo(0f, tween(200))
            offsetY.animateTo(0f, tween(200))
        }
    }
}
