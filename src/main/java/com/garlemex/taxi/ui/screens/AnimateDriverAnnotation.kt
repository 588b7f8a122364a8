/*
 * Places or moves the driver's map marker so it matches the driver location held in Compose state.
 * The function returns without acting until the annotation manager, the map view and the style are
 * all ready. An invalid location removes the marker. The first valid location creates the marker.
 * Later locations slide the existing marker in a straight line over about 1800 ms, one step per
 * frame. The slide stops early if the marker in state is replaced or an update fails.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameMillis
import com.google.firebase.firestore.GeoPoint
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationOptions

internal suspend fun animateDriverAnnotation(
    context: Context,
    driverAnnotationManager: MutableState<PointAnnotationManager?>,
    mapViewRef: MutableState<MapView?>,
    isStyleLoaded: MutableState<Boolean>,
    driverLocation: MutableState<GeoPoint?>,
    driverAnnotation: MutableState<PointAnnotation?>
) {
    // Any missing precondition returns silently and leaves the current marker as it is.
    val manager = driverAnnotationManager.value ?: return
    mapViewRef.value ?: return
    if (!isStyleLoaded.value) return
    val geoPoint = driverLocation.value
    if (!isValidGeoPoint(geoPoint)) {
        driverAnnotation.value?.also { current ->
            runCatching { manager.delete(current) }
        }
        driverAnnotation.value = null
        return
    }
    val geo = requireNotNull(geoPoint)
    // GeoJSON points take longitude first, then latitude.
    val target = Point.fromLngLat(geo.longitude, geo.latitude)
    val current = driverAnnotation.value
    if (current == null) {
        val created = manager.create(
            PointAnnotationOptions()
                .withPoint(target)
                .withIconImage(createDriverIcon(context))
                .withIconSize(1.0)
        )
        // A new marker appears directly at the target, with no animation.
        driverAnnotation.value = created
        return
    }

    // Move the existing marker towards the new location, one step per frame.
    val from = current.point
    val fromLat = from.latitude()
    val fromLng = from.longitude()
    val toLat = target.latitude()
    val toLng = target.longitude()
    val durationMs = 1800f
    // The start time comes from the frame clock, so elapsed time is measured in frame timestamps.
    val startedAt = withFrameMillis { it }
    while (true) {
        val frameMs = withFrameMillis { it }
        // Fraction of 1800 ms elapsed. For example, at 900 ms fraction is 0.5, which puts the
        // marker halfway between the old and new coordinates.
        val fraction = ((frameMs - startedAt) / durationMs).coerceIn(0f, 1f)
        // An identity check: if another call cleared or replaced the marker, this loop stops and
        // no longer moves the old one.
        if (driverAnnotation.value !== current) break
        current.point = Point.fromLngLat(
            fromLng + (toLng - fromLng) * fraction,
            fromLat + (toLat - fromLat) * fraction
        )
        val updateResult = runCatching { manager.update(current) }
        // The fraction is clamped to 1, so the last pass sets exactly the target point before the
        // loop ends.
        if (updateResult.isFailure || fraction >= 1f) break
    }
}
