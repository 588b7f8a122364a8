/*
 * Records whether either location permission is granted, then shows the header and, 300 ms later,
 * the content.
 */
package com.garlemex.taxi.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import kotlinx.coroutines.delay

@Suppress("NestedBlockDepth")
internal suspend fun permissionCheckEffect(
    context: Context,
    hasLocationPermission: MutableState<Boolean>,
    headerVisible: MutableState<Boolean>,
    contentVisible: MutableState<Boolean>,
) {
    // Either fine or coarse access is enough, so both are checked against PERMISSION_GRANTED.
    val hasFine = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_FINE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    val hasCoarse = ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    ) == PackageManager.PERMISSION_GRANTED
    hasLocationPermission.value = hasFine || hasCoarse
    headerVisible.value = true
    // The delay makes the content appear after the header instead of at the same moment.
    delay(300L)
    contentVisible.value = true
}
