/*
 * Wraps a caller-owned Animatable so that invoking this object slides its value back to zero
 * offset.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal class BubbleOffsetSlideIn(
    private val bubbleOffset: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        // Suspends for 1200 ms, starting from the Animatable's current value.
        bubbleOffset.animateTo(0f, tween(1200, easing = FastOutSlowInEasing))
    }
}
