/*
 * Loads the street map style into the held map view once, then sets up point annotations, asks for
 * location permission, turns on the location puck and places the starting camera. Callers pass
 * shared Compose state holders: this function writes styleLoaded, the annotation manager and
 * userLocation, and reads the permission flag. With permission, the camera follows the device's
 * indicator position; without it, the camera goes to a fixed point and that point becomes
 * userLocation.
 */
package com.garlemex.taxi.ui.screens

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapView
import com.mapbox.maps.extension.style.style
import com.mapbox.maps.plugin.annotation.annotations
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.createPointAnnotationManager
import com.mapbox.maps.plugin.locationcomponent.OnIndicatorPositionChangedListener
import com.mapbox.maps.plugin.locationcomponent.location
import com.mapbox.maps.plugin.scalebar.scalebar

internal fun loadMapStyle(
    mapViewRef: MutableState<MapView?>,
    styleLoaded: MutableState<Boolean>,
    locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    driverAnnotationManager: MutableState<PointAnnotationManager?>,
    hasLocationPermission: MutableState<Boolean>,
    userLocation: MutableState<Point?>
) {
    // Nothing happens until the map view exists, and once the style has loaded it is never loaded
    // again.
    val map = mapViewRef.value ?: return
    if (styleLoaded.value) return

    map.mapboxMap.loadStyle(
        style("mapbox://styles/mapbox/streets-v12") {}
    ) {
        styleLoaded.value = true

        driverAnnotationManager.value =
            map.annotations.createPointAnnotationManager()

        // The launch only opens the permission request; its result arrives later, so the checks
        // below still see the flag as it was before the request.
        if (!hasLocationPermission.value) {
            locationPermissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }

        // The location component is switched on only if permission was already granted at this
        // moment.
        map.location.updateSettings {
            enabled = hasLocationPermission.value
        }
        map.scalebar.enabled = false

        if (hasLocationPermission.value) {
            // On each indicator move, the point is stored and the camera is centred on it; no zoom
            // is set, so the current zoom stays.
            val indicatorListener = object : OnIndicatorPositionChangedListener {
                override fun onIndicatorPositionChanged(point: Point) {
                    userLocation.value = point
                    map.mapboxMap.setCamera(
                        CameraOptions.Builder()
                            .center(point)
                            .build()
                    )
                }
            }
            map.location.addOnIndicatorPositionChangedListener(indicatorListener)
        } else {
            // Without location permission, fall back to a fixed default location.
            val fallbackPoint =
                Point.fromLngLat(-71.0589, 42.3601)

            map.mapboxMap.setCamera(
                CameraOptions.Builder()
                    .center(fallbackPoint)
                    .zoom(12.0)
                    .build()
            )
            userLocation.value = fallbackPoint
        }
    }
}
