package com.garlemex.taxi.ui.screens

import com.mapbox.geojson.Point

/** One Mapbox geocoding suggestion (display label + coordinates). */
data class GeocodeSuggestion(val title: String, val subtitle: String?, val point: Point)
