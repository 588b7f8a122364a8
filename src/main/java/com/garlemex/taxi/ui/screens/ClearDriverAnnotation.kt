package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager

/**
 * Removes the driver marker when there is no active ride or no driver location.
 */
internal fun clearDriverAnnotation(
    activeRide: MutableState<ActiveRide?>,
    driverLocation: MutableState<GeoPoint?>,
    driverAnnotationManager: MutableState<PointAnnotationManager?>,
    driverAnnotation: MutableState<PointAnnotation?>,
) {
    if (activeRide.value == null || driverLocation.value == null) {
        // Clean up active-ride marker if it exists
        val pam = driverAnnotationManager.value
        // There is nothing to delete unless both a manager and a marker exist.
        if (pam != null && driverAnnotation.value != null) {
            // Deletion errors are swallowed and the reference is cleared anyway, so a failed
            // delete is never retried.
            try { pam.delete(driverAnnotation.value!!) } catch (_: Exception) {}
            driverAnnotation.value = null
        }
    }
}
