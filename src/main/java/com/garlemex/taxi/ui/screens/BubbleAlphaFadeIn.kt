/*
 * Wraps a caller-owned Animatable so that invoking this object fades it to full opacity.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal class BubbleAlphaFadeIn(
    private val bubbleAlpha: Animatable<Float, AnimationVector1D>
) {
    suspend operator fun invoke() {
        // Suspends the caller until the 1000 ms tween finishes.
        bubbleAlpha.animateTo(1f, tween(1000, easing = FastOutSlowInEasing))
    }
}
