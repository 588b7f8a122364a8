// Stand-in for the Mapbox Maps SDK gestures plugin: a one-finger drag pans the camera and reaches the move listeners.
package com.mapbox.maps.plugin.gestures

import com.mapbox.android.gestures.MoveGestureDetector
import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap
import com.mapbox.maps.ScreenCoordinate
import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate

interface OnMoveListener {
    fun onMoveBegin(detector: MoveGestureDetector)
    fun onMove(detector: MoveGestureDetector): Boolean
    fun onMoveEnd(detector: MoveGestureDetector)
}

class GesturesPlugin(private val map: MapboxMap) : MoveGestureDetector.OnMoveGestureListener {
    private val listeners = mutableListOf<OnMoveListener>()

    fun addOnMoveListener(listener: OnMoveListener) {
        listeners += listener
    }

    fun removeOnMoveListener(listener: OnMoveListener) {
        listeners -= listener
    }

    override fun onMoveBegin(detector: MoveGestureDetector): Boolean {
        listeners.toList().forEach { it.onMoveBegin(detector) }
        return true
    }

    // A listener returning true takes the move; otherwise the centre follows the finger.
    override fun onMove(detector: MoveGestureDetector, distanceX: Float, distanceY: Float): Boolean {
        if (listeners.toList().any { it.onMove(detector) }) return true
        val c = map.pixelForCoordinate(map.cameraState.center)
        map.setCamera(
            CameraOptions.Builder().center(map.coordinateForPixel(ScreenCoordinate(c.x + distanceX, c.y + distanceY))).build()
        )
        return true
    }

    override fun onMoveEnd(detector: MoveGestureDetector, velocityX: Float, velocityY: Float) {
        listeners.toList().forEach { it.onMoveEnd(detector) }
    }
}

val MapPluginProviderDelegate.gestures: GesturesPlugin get() = gesturesPlugin
