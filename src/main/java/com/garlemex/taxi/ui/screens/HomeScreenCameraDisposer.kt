/*
 * Disposal hook that unregisters a camera-change listener from the map; it needs the same lambda
 * instance that was registered.
 */
package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.mapbox.maps.MapboxMap

/** [DisposableEffectResult] that detaches the camera-change listener on dispose. */
class HomeScreenCameraDisposer(
    private val map: MapboxMap,
    private val cameraListener: (Any?) -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        map.removeOnCameraChangeListener(cameraListener)
    }
}
