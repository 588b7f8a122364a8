// Stand-in for the Mapbox Maps SDK camera animation plugin: the camera move is applied at once.
package com.mapbox.maps.plugin.animation

import com.mapbox.maps.CameraOptions
import com.mapbox.maps.MapboxMap

class MapAnimationOptions(val duration: Long) {
    class Builder {
        private var duration = 300L
        fun duration(duration: Long) = apply { this.duration = duration }
        fun build() = MapAnimationOptions(duration)
    }
}

/**
 * Ignores animationOptions; Mapbox eases over its duration.
 */
fun MapboxMap.easeTo(cameraOptions: CameraOptions, animationOptions: MapAnimationOptions? = null) = setCamera(cameraOptions)
