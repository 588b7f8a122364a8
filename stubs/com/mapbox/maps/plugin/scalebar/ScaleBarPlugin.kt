// Stand-in for the Mapbox Maps SDK scale bar plugin: only its on/off flag.
package com.mapbox.maps.plugin.scalebar

import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate

class ScaleBarPlugin {
    var enabled = true
}

val MapPluginProviderDelegate.scalebar: ScaleBarPlugin get() = scaleBarPlugin
