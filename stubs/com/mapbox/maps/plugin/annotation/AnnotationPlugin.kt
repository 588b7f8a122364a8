// Stand-in for the Mapbox Maps SDK annotation plugin: hands out annotation managers.
package com.mapbox.maps.plugin.annotation

import com.mapbox.maps.plugin.delegates.MapPluginProviderDelegate

class AnnotationPlugin

/**
 * New plugin per call; Mapbox returns one.
 */
val MapPluginProviderDelegate.annotations: AnnotationPlugin get() = AnnotationPlugin()
