/*
 * Moves a swipe card by one drag delta, adding it to each axis's current offset.
 */
package com.brirerex.app.ui.screen

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.geometry.Offset

internal suspend fun dragSwipeCard(
    offsetX: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>,
    drag: Offset,
    offsetY: Animatable<Float, androidx.compose.animation.core.AnimationVector1D>
) {
    offsetX.animateTo(offsetX.value + drag.x)
    // Starts only after the X animation finishes, because animateTo suspends until it completes.
    offsetY.animateTo(offsetY.value + drag.y)
}
