/*
 * Centres the map camera on the first location-indicator position it receives, stores that point
 * in userLocation, then unregisters itself. Out-of-range or exactly (0,0) coordinates are replaced
 * by a fixed point and framed at a wider zoom.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState

import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location

class IndicatorListener(
    private val mapView: MapView,
    private val userLocation: MutableState<Point?>
) : OnIndicatorPositionChangedListener{
    override fun onIndicatorPositionChanged(point: Point) {
        val validLatitude = point.latitude() in -90.0..90.0
        val validLongitude = point.longitude() in -180.0..180.0
        // A point at (0.0, 0.0) fails, and so does one with latitude 95.0; a point needs only one
        // nonzero coordinate to pass.
        val isValidLocation = validLatitude && validLongitude && (point.latitude() != 0.0 || point.longitude() != 0.0)
        // Fall back to a fixed default location when the reported position is invalid
        val effectivePoint = if (isValidLocation) {
            point
        } else {
            Point.fromLngLat(-71.0589, 42.3601)
        }
        mapView.mapboxMap.setCamera(
            CameraOptions.Builder()
                .center(effectivePoint)
                .zoom(if (isValidLocation) 14.0 else 12.0)
                .build()
        )
        userLocation.value = effectivePoint
        // Removing itself inside the callback makes this a one-shot listener.
        mapView.location.removeOnIndicatorPositionChangedListener(this)
    }
}
