/*
 * Converts the route points and the confirmed destination into screen pixel offsets while the map
 * is dragged, so overlays drawn at those offsets follow the map. Both onMove and onMoveEnd
 * recompute from the coordinates held in the shared state, reading them again at each event.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.OnMoveListener

/**
 * Keeps the route and destination screen offsets in sync with the map while it is dragged.
 */
class RouteMoveListener(
    private val routePoints: MutableState<List<Point>>,
    private val mapView: MapView,
    private val routeOffsets: MutableState<List<Offset>>,
    private val confirmedDestination: MutableState<Point?>,
    private val confirmedDestOffset: MutableState<Offset?>
) : OnMoveListener {
    /**
     * There is nothing to compute before the first move event.
     */
    override fun onMoveBegin(detector: MoveGestureDetector) = Unit
    override fun onMove(detector: MoveGestureDetector): Boolean {
        routeOffsets.value = routePoints.value.map { point ->
            val p = mapView.mapboxMap.pixelForCoordinate(point)
            Offset(p.x.toFloat(), p.y.toFloat())
        }
        // With no confirmed destination, the previous offset is left as it is, not cleared.
        confirmedDestination.value?.let { dest ->
            val d = mapView.mapboxMap.pixelForCoordinate(dest)
            confirmedDestOffset.value = Offset(d.x.toFloat(), d.y.toFloat())
        }
        // Returning false leaves the gesture unconsumed, so the map itself keeps panning.
        return false
    }
    /**
     * Runs once more after the drag so the offsets match the final camera position.
     */
    override fun onMoveEnd(detector: MoveGestureDetector) {
        routeOffsets.value = routePoints.value.map { point ->
            val p = mapView.mapboxMap.pixelForCoordinate(point)
            Offset(p.x.toFloat(), p.y.toFloat())
        }
        confirmedDestination.value?.let { dest ->
            val d = mapView.mapboxMap.pixelForCoordinate(dest)
            confirmedDestOffset.value = Offset(d.x.toFloat(), d.y.toFloat())
        }
    }
}
