/*
 * Keeps a map pin's coordinate and address label in step with the map while pin-picking mode is
 * on. Each call to run reads isSelectingPin. When it is set, run hides the bottom bar, turns the
 * map centre into the coordinate under the pin's tip, stores that in selectedPin and starts an
 * address lookup that fills pinSearchQuery. It then attaches a move listener that repeats this
 * work while the map is dragged. The listener is kept in moveListenerRef so that the next call can
 * detach it before doing anything else.
 */
package com.garlemex.taxi.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.geojson.Point
import com.mapbox.maps.MapView
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.gestures

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

internal class PinSelectionHandler(
    private val mapView: MapView,
    private val onBottomBarVisibilityChanged: (Boolean) -> Unit,
    private val density: Density,
    private val scope: CoroutineScope,
    private val moveListenerRef: MutableState<OnMoveListener?>,
    private val isSelectingPin: MutableState<Boolean>,
    private val pinSizeDp: Float,
    private val selectedPin: MutableState<Point?>,
    private val context: Context,
    private val httpClient: OkHttpClient,
    private val mapboxToken: String,
    private val pinSearchQuery: MutableState<String>
) {
    /**
     * The flag is read once per call, so a later change takes effect only when run is called
     * again.
     */
    fun run() {
        val gestures = mapView.gestures
        // Detaching first means repeated calls leave at most one listener attached; otherwise each
        // stacked listener would write selectedPin and launch its own lookup.
        moveListenerRef.value?.let { gestures.removeOnMoveListener(it) }

        if (isSelectingPin.value) {
            onBottomBarVisibilityChanged(false)
            val center = mapView.mapboxMap.cameraState.center
            val screenPoint = mapView.mapboxMap.pixelForCoordinate(center)
            // The pin's tip sits half the pin height below the map center.
            val offsetY = with(density) { (pinSizeDp / 2).dp.toPx() }
            // With pinSizeDp 48 at density 2.0, offsetY is 24 dp = 48 px, so a centre at pixel
            // (540, 960) is read at (540, 1008).
            val adjusted = ScreenCoordinate(screenPoint.x, screenPoint.y + offsetY)
            selectedPin.value = mapView.mapboxMap.coordinateForPixel(adjusted)
            // The lookup is asynchronous. A null address falls back to the generic label; an
            // answer for a point the pin has since left is dropped.
            scope.launch {
                val point = selectedPin.value
                val address = point?.let { readableAddress(context, httpClient, mapboxToken, it) }
                if (point == selectedPin.value) pinSearchQuery.value = address ?: "Ubicación seleccionada"
            }
            val moveListener = object : OnMoveListener {
                override fun onMoveBegin(detector: MoveGestureDetector) {}
                // The coordinate is refreshed on every move step, but no lookup is started here,
                // so one drag does not fire a request per frame; returning false leaves the move
                // unconsumed so the map keeps panning.
                override fun onMove(detector: MoveGestureDetector): Boolean {
                    val updateCenter = mapView.mapboxMap.cameraState.center
                    val updateScreenPoint = mapView.mapboxMap.pixelForCoordinate(updateCenter)
                    val updateOffsetY = with(density) { (pinSizeDp / 2).dp.toPx() }
                    val updateAdjusted = ScreenCoordinate(updateScreenPoint.x, updateScreenPoint.y + updateOffsetY)
                    selectedPin.value = mapView.mapboxMap.coordinateForPixel(updateAdjusted)
                    return false
                }

                // The whole projection is repeated once the drag stops, and a single address
                // lookup is started for the final resting point.
                override fun onMoveEnd(detector: MoveGestureDetector) {
                    val updateCenter = mapView.mapboxMap.cameraState.center
                    val updateScreenPoint = mapView.mapboxMap.pixelForCoordinate(updateCenter)
                    val updateOffsetY = with(density) { (pinSizeDp / 2).dp.toPx() }
                    val updateAdjusted = ScreenCoordinate(updateScreenPoint.x, updateScreenPoint.y + updateOffsetY)
                    selectedPin.value = mapView.mapboxMap.coordinateForPixel(updateAdjusted)
                    scope.launch {
                        // This reads the point when the coroutine runs, which may be newer than
                        // when it was launched; the address is kept only if the pin is still there.
                        val point = selectedPin.value
                        val address = point?.let { readableAddress(context, httpClient, mapboxToken, it) }
                        if (point == selectedPin.value) pinSearchQuery.value = address ?: "Ubicación seleccionada"
                    }
                }
            }
            gestures.addOnMoveListener(moveListener)
            // Storing the listener lets the next call remove it.
            moveListenerRef.value = moveListener
        } else {
            onBottomBarVisibilityChanged(true)
            // The listener was already detached at the top, so clearing the reference only stops a
            // later call from removing it a second time.
            moveListenerRef.value = null
        }
    }
}
