// Stand-in for the Mapbox Maps SDK plugin provider: the plugins a MapView holds.
package com.mapbox.maps.plugin.delegates

import com.mapbox.maps.plugin.gestures.GesturesPlugin
import com.mapbox.maps.plugin.locationcomponent.LocationComponentPlugin
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin

interface MapPluginProviderDelegate {
    val gesturesPlugin: GesturesPlugin
    val locationPlugin: LocationComponentPlugin
    val scaleBarPlugin: ScaleBarPlugin
}
