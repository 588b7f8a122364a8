package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

internal suspend fun kotlinx.coroutines.CoroutineScope.runPinSearch(
    mapboxToken: String,
    scope: CoroutineScope,
    isSelectingDestination: MutableState<Boolean>,
    pinSearchQuery: MutableState<String>,
    userLocation: MutableState<Point?>,
    httpClient: OkHttpClient,
    pinSuggestions: MutableState<List<GeocodeSuggestion>>
) {
    // Too-short queries (under 2 characters after trimming) or not selecting a destination clear
    // the list and send no request.
    if (!isSelectingDestination.value || pinSearchQuery.value.trim().length < 2) {
        pinSuggestions.value = emptyList()
        return
    }
    // Debounce typing before querying the geocoder
    delay(300)
    // Without a known location no request is made and earlier suggestions stay.
    val loc = userLocation.value ?: return
    val bbox = computeBBoxMiles(loc, 15.0)
    val url = buildGeocodingUrl(mapboxToken, pinSearchQuery.value.trim(), loc, bbox)
    scope.launch(Dispatchers.IO) {
        fetchPinSuggestions(url, httpClient, pinSuggestions)
    }
}
