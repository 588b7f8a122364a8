/*
 * Disposal hook that removes the driver marker from the annotation manager captured at
 * construction and clears the shared state. Any exception from deletion is swallowed, so dispose
 * does not throw.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

/** [DisposableEffectResult] that deletes the driver annotation on dispose. */
class HomeScreenAnnotationDisposer(
    private val pam: PointAnnotationManager?,
    private val driverAnnotation: MutableState<PointAnnotation?>,
) : DisposableEffectResult {
    override fun dispose() {
        // Delete annotation directly
        try {
            if (pam != null && driverAnnotation.value != null) {
                pam.delete(driverAnnotation.value!!)
                // Clearing the state lets clearDriverAnnotation see no marker, so it does not
                // delete the marker a second time.
                driverAnnotation.value = null
            }
        } catch (_: Exception) {}
    }
}
