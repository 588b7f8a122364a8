// Stand-in for the Mapbox Maps SDK style extension: names the style a map loads.
package com.mapbox.maps.extension.style

class StyleExtension(val styleUri: String)

fun style(styleUri: String, block: StyleExtension.() -> Unit) = StyleExtension(styleUri).apply(block)
