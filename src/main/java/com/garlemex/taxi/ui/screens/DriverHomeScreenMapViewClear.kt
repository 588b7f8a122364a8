package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.mapbox.maps.MapView

internal suspend fun DriverHomeScreenMapViewClear(
    mapViewRef: MutableState<MapView?>
) {
    // Only reads the current map view reference
    mapViewRef.value
}
