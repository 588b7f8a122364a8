/*
 * Replaces the map's route drag listener with one that fits the current ride state. Any previous
 * listener is removed first, so at most one listener registered through this reference stays
 * attached. The reference keeps the new listener so the next call can detach it.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.garlemex.taxi.models.ActiveRide
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.gestures

suspend fun updateRouteMoveListener(
    mapView: MapView,
    routeMoveListenerRef: MutableState<OnMoveListener?>,
    isRideOptionsVisible: MutableState<Boolean>,
    isSearchingDriver: MutableState<Boolean>,
    activeRide: MutableState<ActiveRide?>,
    routePoints: MutableState<List<Point>>,
    routeOffsets: MutableState<List<Offset>>,
    confirmedDestination: MutableState<Point?>,
    confirmedDestOffset: MutableState<Offset?>
) {
    val gestures = mapView.gestures
    routeMoveListenerRef.value?.let { gestures.removeOnMoveListener(it) }
    // No listener is needed when ride options are hidden, no driver is being searched and there is
    // no active ride, or when the route has no points.
    if ((!isRideOptionsVisible.value && !isSearchingDriver.value && activeRide.value == null) || routePoints.value.isEmpty()
    ) {
        routeMoveListenerRef.value = null
        return
    }

    val listener: OnMoveListener = RouteMoveListener(
        routePoints,
        mapView,
        routeOffsets,
        confirmedDestination,
        confirmedDestOffset
    )
    gestures.addOnMoveListener(listener)
    routeMoveListenerRef.value = listener
}
