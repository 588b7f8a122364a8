package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.garlemex.taxi.models.ActiveRide
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView

/**
 * Frames the whole route with the current bearing and pitch, kept below the pickup button and above
 * the ride-options panel.
 * Runs only while the panel shows or a driver search runs without an active ride.
 */
internal fun fitCameraToRoute(
    density: Density,
    mapView: MapView,
    isRideOptionsVisible: MutableState<Boolean>,
    isSearchingDriver: MutableState<Boolean>,
    activeRide: MutableState<ActiveRide?>,
    routePoints: MutableState<List<Point>>,
    rideOptionsPanelHeightPx: MutableState<Int>,
    pickupButtonHeightPx: MutableState<Int>
) {
    val shouldFit =
        isRideOptionsVisible.value ||
            (isSearchingDriver.value && activeRide.value == null)
    // With no route the camera stays where it is.
    if (!shouldFit || routePoints.value.isEmpty()) {
        return
    }

    // Keep the route clear of the pickup button at the top
    val topPadding = with(density) { 16.dp.toPx() }.toDouble() + pickupButtonHeightPx.value
    val leftPadding = with(density) { 16.dp.toPx() }.toDouble()
    val rightPadding = with(density) { 16.dp.toPx() }.toDouble()
    // Keep the route clear of the ride options panel at the bottom
    val bottomPadding = with(density) { 40.dp.toPx() }.toDouble() + rideOptionsPanelHeightPx.value
    // Added to every side, e.g. left inset is 16dp + 60dp = 76dp.
    val extraPadding = with(density) { 60.dp.toPx() }.toDouble()

    val mapboxMap = mapView.mapboxMap
    val currentCameraState = mapboxMap.cameraState
    val cameraOptions = mapboxMap.cameraForCoordinates(
        routePoints.value,
        CameraOptions.Builder()
            .bearing(currentCameraState.bearing)
            .pitch(currentCameraState.pitch)
            .build(),
        EdgeInsets(topPadding + extraPadding, leftPadding + extraPadding, bottomPadding + extraPadding, rightPadding + extraPadding),
        null,
        null
    )

    // shouldFit can be true through isRideOptionsVisible even with an active ride, so this check
    // keeps the camera unmoved during a ride.
    if (activeRide.value == null) {
        mapboxMap.setCamera(cameraOptions)
    }
}
