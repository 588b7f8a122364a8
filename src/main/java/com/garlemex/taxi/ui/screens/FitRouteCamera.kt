/*
 * Frames the map camera around an open ride. It gathers the driver position, the client pickup and
 * every route point, then drops invalid coordinates. It asks Mapbox for a camera that fits those
 * points inside padding that keeps clear of the top and the ride card, then eases there over 900
 * ms. The private helpers validate points and convert Dp values to pixel doubles for EdgeInsets.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.google.firebase.firestore.GeoPoint
import com.garlemex.taxi.models.ActiveRide
import com.garlemex.taxi.repositories.OPEN_RIDE_STATUSES
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.EdgeInsets
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.animation.MapAnimationOptions
import com.mapbox.maps.plugin.animation.easeTo

internal fun fitRouteCamera(
    mapView: MapView,
    padding: PaddingValues,
    activeRide: MutableState<ActiveRide?>,
    isStyleLoaded: MutableState<Boolean>,
    lastUserGestureMs: MutableState<Long>,
    driverLocation: MutableState<GeoPoint?>,
    routePoints: MutableState<List<Point>>,
    rideCardHeightPx: MutableState<Int>,
    density: Density
) {
    val ride = activeRide.value ?: return
    if (!isStyleLoaded.value) return
    if (ride.status !in OPEN_RIDE_STATUSES) return
    // Leave the camera alone for a while after the user moved the map
    if (System.currentTimeMillis() - lastUserGestureMs.value < 8_000L) return
    val mapboxMap = mapView.mapboxMap
    val coords = mutableListOf<Point>()
    val driver = driverLocation.value
    if (driver != null && isValidGeoPoint(driver)) {
        coords += Point.fromLngLat(driver.longitude, driver.latitude)
    }
    ride.clientLocation?.let { coords += Point.fromLngLat(it.longitude, it.latitude) }
    coords += routePoints.value
    val cleanCoords = coords.filter { isValidPoint(it) }
    if (cleanCoords.isEmpty()) return
    // A view with zero height, such as one not yet laid out, aborts here, because the 60% cap
    // below would then be zero.
    val height = mapView.height.toDouble().takeIf { it > 0 } ?: return
    val topPadding = 110.dp.toPx(density)
    // The padding is the card height plus the bottom inset plus 40 dp, capped at 60% of the map
    // height. For example, a 900 px card plus 60 px of inset and margin on a 1500 px map gives
    // 960, which is capped to 900.
    val bottomPadding = (rideCardHeightPx.value.toDouble() + (padding.calculateBottomPadding() + 40.dp).toPx(density)).coerceAtMost(height * 0.60)
    val stablePadding = EdgeInsets(topPadding, 56.dp.toPx(density), bottomPadding, 56.dp.toPx(density))
    // The max zoom of 16.0 stops a single point or a very short route from zooming in too far.
    val targetCamera = mapboxMap.cameraForCoordinates(
        cleanCoords,
        CameraOptions.Builder().build(),
        stablePadding,
        16.0,
        null
    )
    val center = targetCamera.center ?: return
    mapboxMap.easeTo(
        CameraOptions.Builder()
            .center(center)
            .zoom(((targetCamera.zoom ?: 15.0) - 0.4).coerceAtLeast(3.0))
            .bearing(0.0)
            .pitch(0.0)
            .build(),
        MapAnimationOptions.Builder().duration(900L).build()
    )
}

private fun isValidPoint(point: Point): Boolean {
    val lat = point.latitude()
    val lng = point.longitude()
    // This rejects out-of-range values and the exact 0,0 coordinate, so a point at the origin is
    // never framed.
    return lat in -90.0..90.0 && lng in -180.0..180.0 && !(lat == 0.0 && lng == 0.0)
}

private fun Dp.toPx(density: Density): Double {
    return with(density) { this@toPx.toPx().toDouble() }
}
