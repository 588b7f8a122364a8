/*
 * Checks whether either location permission is granted and stores the result. It then shows the
 * header and, after a pause, the content, so it must run in a coroutine.
 */
package com.garlemex.taxi.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

suspend fun checkLocationPermission(
    context: Context,
    hasLocationPermission: MutableState<Boolean>,
    headerVisible: MutableState<Boolean>,
    contentVisible: MutableState<Boolean>
) {
    val hasFineLocation = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    val hasCoarseLocation = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION
    ) == PackageManager.PERMISSION_GRANTED

    // Approximate location alone is enough; fine location is not required.
    hasLocationPermission.value = hasFineLocation || hasCoarseLocation
    headerVisible.value = true
    // Staggers the reveal by 300 ms; if the coroutine is cancelled here, the content stays hidden.
    delay(300)
    contentVisible.value = true
}
