/*
 * Runs a 0-to-1 progress animation that repeats only while one of two ride options is selected;
 * for any other option it resets to 0.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

suspend fun animatePhase(
    phaseAnim: Animatable<Float, AnimationVector1D>,
    selectedRideOptionName: MutableState<String>
) {
    if (selectedRideOptionName.value != "espera y ahorra" &&
        selectedRideOptionName.value != "Intu Colectivo"
    ) {
        // No loop starts here, so the value stays at 0.
        phaseAnim.snapTo(0f)
        return
    }
    // Loops until the coroutine is cancelled; the duration is re-read on every pass.
    while (true) {
        // The first option gets 2400 ms per pass and the other gets 3200 ms.
        val phaseDurationMillis = if (selectedRideOptionName.value == "espera y ahorra") 2400 else 3200
        phaseAnim.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = phaseDurationMillis, easing = LinearEasing)
        )
        // Snapping back to 0 makes each pass start from the beginning.
        phaseAnim.snapTo(0f)
    }
}
