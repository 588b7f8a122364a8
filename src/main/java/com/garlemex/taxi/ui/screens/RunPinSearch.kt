package com.garlemex.taxi.ui.screens

import androidx.compose.runtime.MutableState
import com.mapbox.geojson.Point
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

internal suspend fun CoroutineScope.runPinSearch(
    mapboxToken: String,
    isSelectingPin: MutableState<Boolean>,
    pinSearchQuery: MutableState<String>,
    userLocation: MutableState<Point?>,
    httpClient: OkHttpClient,
    pinSuggestions: MutableState<List<GeocodeSuggestion>>
) {
    // Too-short queries (under 2 characters after trimming) or not selecting a pin clear
    // the list and send no request.
    if (!isSelectingPin.value || pinSearchQuery.value.trim().length < 2) {
        pinSuggestions.value = emptyList()
        return
    }
    // Debounce typing before querying the geocoder
    delay(300)
    // Without a known location no request is made and earlier suggestions stay.
    val loc = userLocation.value ?: return
    val bbox = computeBBoxMiles(loc, 15.0)
    val url = buildGeocodingUrl(mapboxToken, pinSearchQuery.value.trim(), loc, bbox)
    // Runs in this effect, so a newer query cancels it before an older answer is written.
    withContext(Dispatchers.IO) {
        fetchPinSuggestions(url, httpClient, pinSuggestions)
    }
}
