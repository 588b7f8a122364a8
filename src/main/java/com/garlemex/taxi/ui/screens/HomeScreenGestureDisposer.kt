/*
 * Disposal hook that removes a move listener from the map view's gestures plugin, so the listener
 * stops receiving pan events after the effect is disposed.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.mapbox.maps.MapView
import com.mapbox.maps.plugin.gestures.OnMoveListener
import com.mapbox.maps.plugin.gestures.gestures

/** [DisposableEffectResult] that detaches the gesture move listener on dispose. */
class HomeScreenGestureDisposer(
    private val mapView: MapView,
    private val gestureListener: OnMoveListener,
) : DisposableEffectResult {
    override fun dispose() {
        mapView.gestures.removeOnMoveListener(gestureListener)
    }
}
